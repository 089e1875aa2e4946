/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Captures nothing: it only reports whether a MediaProjection permission result was given. */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private CapturerObserver capturerObserver;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Reports success exactly when permission data was given, but no projection starts and no
        // frames are sent, unlike the real capturer.
        capturerObserver.onCapturerStarted(mediaProjectionPermissionResultData != null);
    }

    @Override
    public void stopCapture() {
        capturerObserver.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
