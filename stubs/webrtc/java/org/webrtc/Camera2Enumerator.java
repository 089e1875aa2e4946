/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

/** Lists the camera2 ids of the CameraManager; its capturers open no camera and deliver no frames. */
public class Camera2Enumerator implements CameraEnumerator {
    private final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(deviceName, eventsHandler);
    }

    private class Camera2Capturer implements CameraVideoCapturer {
        private String cameraName;
        private final CameraEventsHandler eventsHandler;
        private CapturerObserver capturerObserver;
        private boolean capturing;

        Camera2Capturer(String cameraName, CameraEventsHandler eventsHandler) {
            this.cameraName = cameraName;
            this.eventsHandler = eventsHandler;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
            this.capturerObserver = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            // Unlike the library's capturer, which throws IllegalArgumentException from its
            // constructor for an unknown camera name, this stub checks the name only here and
            // reports it through both callbacks.
            if (!Arrays.asList(getDeviceNames()).contains(cameraName)) {
                capturerObserver.onCapturerStarted(false);
                eventsHandler.onCameraError("Camera name " + cameraName + " does not match any known camera device.");
                return;
            }
            capturing = true;
            eventsHandler.onCameraOpening(cameraName);
            capturerObserver.onCapturerStarted(true);
            eventsHandler.onFirstFrameAvailable();
        }

        @Override
        public void stopCapture() {
            if (capturing) {
                capturing = false;
                capturerObserver.onCapturerStopped();
                eventsHandler.onCameraClosed();
            }
        }

        /**
         * Empty here, while the library restarts capture in the new format.
         */
        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        /** Moves to the next camera of the list. */
        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            String[] names = getDeviceNames();
            // With fewer than two cameras this returns silently, while the library reports a
            // switch error to the handler.
            if (names.length < 2) {
                return;
            }
            cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
            if (capturing) {
                eventsHandler.onCameraOpening(cameraName);
            }
        }
    }
}
