/*
 * Local media stream whose video comes from a device camera. The constructor clamps the requested
 * size and rate. The base init then calls createVideoCapture, which builds the capturer through a
 * lazily created Camera2 enumerator. Camera events reach an optional CameraStateCallback through
 * the inner handler, which maps several events onto three states.
 */
package com.selnolix.webrtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;

public class WebRTCCameraLocalMediaStream extends WebRTCLocalMediaStream {
    private static final String TAG = WebRTCCameraLocalMediaStream.class.getName();

    /**
     * Upper bounds on capture size; each side is clamped on its own, so the aspect ratio can
     * change.
     */
    private static int MAX_VIDEO_WIDTH = 640;
    private static int MAX_VIDEO_HEIGHT = 480;

    private String cameraId;
    /**
     * Created on the first createVideoCapture call; until then cameraCanSwitch reports false.
     */
    private CameraEnumerator camera1Enumerator;
    private CameraStateCallback cameraStateCallback;
    private Context applicationContext;

    public WebRTCCameraLocalMediaStream(boolean isVideoEnable,
                                        boolean iAudioEnable,
                                        PeerConnectionFactory peerConnectionFactory,
                                        int videoWidth,
                                        int videoHeight,
                                        int videoFrameRate,
                                        String cameraId,
                                        Context applicationContext) {
        super(isVideoEnable, iAudioEnable, peerConnectionFactory);
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // Example: 1280x720 becomes 640x480, while 800x300 becomes 640x300.
        if (this.videoWidth > MAX_VIDEO_WIDTH) {
            this.videoWidth = MAX_VIDEO_WIDTH;
        }
        if (this.videoHeight > MAX_VIDEO_HEIGHT) {
            this.videoHeight = MAX_VIDEO_HEIGHT;
        }

        // No size or rate requested (no videoParams, P2P 0x0): the caps and 20 fps are used.
        if (this.videoWidth <= 0 || this.videoHeight <= 0) {
            this.videoWidth = MAX_VIDEO_WIDTH;
            this.videoHeight = MAX_VIDEO_HEIGHT;
        }
        this.videoFrameRate = videoFrameRate > 0 ? videoFrameRate : 20;
        this.cameraId = cameraId;
        this.applicationContext = applicationContext;
    }

    public void switchCamera() {
        // Only camera capturers can switch; the null handler means the outcome of the switch is
        // not reported.
        if (videoCapturer != null && (videoCapturer instanceof CameraVideoCapturer)) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }

    public boolean cameraCanSwitch() {
        if (camera1Enumerator != null) {
            // Switching needs at least two camera device names.
            return camera1Enumerator.getDeviceNames().length >= 2;
        }
        return false;
    }

    @Override
    protected VideoCapturer createVideoCapture() {
        if (camera1Enumerator == null) {
            camera1Enumerator = new Camera2Enumerator(applicationContext);
        }
        // The id is passed straight through, so it must be one of the enumerator's device names.
        return camera1Enumerator.createCapturer(cameraId, new WebRTCLocalCameraEventHandler());
    }


    /**
     * Maps capturer events to the callback: error and freeze both become onCameraError, disconnect
     * becomes onCameraClosed, and opening becomes onCameraOpened. First frame and close only log.
     * The callback field is read on each event.
     */
    private class WebRTCLocalCameraEventHandler implements CameraVideoCapturer.CameraEventsHandler {

        @Override
        public void onCameraError(String s) {
            Log.e(TAG, "onCameraError:::::::::");
            if (cameraStateCallback != null) {
                cameraStateCallback.onCameraError();
            }
        }

        @Override
        public void onCameraDisconnected() {
            Log.e(TAG, "onCameraDisconnected:::::::::");
            if (cameraStateCallback != null) {
                cameraStateCallback.onCameraClosed();
            }
        }

        @Override
        public void onCameraFreezed(String s) {
            Log.e(TAG, "onCameraFreezed:::::::::" + s);
            if (cameraStateCallback != null) {
                cameraStateCallback.onCameraError();
            }
        }

        @Override
        public void onCameraOpening(String s) {
            Log.e(TAG, "onCameraOpening:::::::::");
            if (cameraStateCallback != null) {
                cameraStateCallback.onCameraOpened();
            }
        }

        @Override
        public void onFirstFrameAvailable() {
            Log.e(TAG, "onFirstFrameAvailable:::::::::");
        }

        @Override
        public void onCameraClosed() {
            Log.e(TAG, "onFirstFrameAvailable:::::::::");

        }
    }

    /**
     * Receives camera state changes; it is called on whatever thread the capturer raises events.
     */
    public interface CameraStateCallback {
        void onCameraOpened();

        void onCameraClosed();

        void onCameraError();
    }

    /**
     * May be set or replaced at any time, because each event reads the field anew; null stops
     * notifications.
     */
    public void setCameraStateCallback(CameraStateCallback cameraStateCallback) {
        this.cameraStateCallback = cameraStateCallback;
    }
}
