/*
 * Logs each WebRTC camera capturer event at error level under one tag; it forwards nothing, and
 * the first-frame event is left silent.
 */
package com.selnolix.webrtc;

import android.util.Log;

import org.webrtc.CameraVideoCapturer;

public class CameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler {
    private static final String TAG = "CameraEventsHandler";

    @Override
    public void onCameraError(String s) {
        Log.e(TAG, "onCameraError::::::" + s);
    }

    @Override
    public void onCameraDisconnected() {
        Log.e(TAG, "onCameraDisconnected::::::");
    }

    @Override
    public void onCameraFreezed(String s) {
        Log.e(TAG, "onCameraFreezed::::::");

    }

    @Override
    public void onCameraOpening(String s) {
        Log.e(TAG, "onCameraOpening::::::" + s);
    }

    /**
     * Left empty, so first frames produce no log line.
     */
    @Override
    public void onFirstFrameAvailable() {

    }

    @Override
    public void onCameraClosed() {
        Log.e(TAG, "onCameraClosed::::::");
    }
}
