/*
 * Drives Camera2 from three pieces of state set by separate calls. They are the open device
 * (switchCamera, then onOpened), the preview surface (from the surface view) and the previewWanted
 * flag (startPreview and stopPreview). Every path ends in createSession, which builds a session
 * only when all three are present and none exists yet, then starts a repeating preview request.
 * Closing runs the other way, session before device. Camera callbacks arrive on the main-looper
 * handler, so the fields stay on the main thread as long as the public methods are also called
 * there.
 */
package com.selnolix.utils.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.util.Collections;

/**
 * Opens one Camera2 device at a time and shows its preview in a surface. Callbacks run on the main
 * thread. The preview starts once the camera is open, the surface exists and startPreview was
 * called, in whatever order those happen.
 */
public class Camera2Proxy {
    private static final String TAG = "Camera2Proxy";
    private final CameraManager cameraManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The id last requested; onOpened compares against it to drop a camera that is no longer
     * wanted.
     */
    private String cameraId;
    private CameraDevice cameraDevice;
    /**
     * Non-null only while a configured session exists; while it is set, createSession will not
     * start another.
     */
    private CameraCaptureSession captureSession;
    private Surface previewSurface;
    private boolean previewWanted;

    public Camera2Proxy(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * @return the camera ids, empty when the camera service cannot be reached
     */
    public String[] getCameraNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            android.util.Log.d(TAG, "getCameraIdList failed: " + e.getMessage());
            return new String[0];
        }
    }

    /**
     * Closes the open camera, if any, and opens the camera with this id.
     */
    public void switchCamera(String id) {
        // Session first, then device, with both fields cleared, so a leftover session cannot block
        // createSession for the new camera.
        closeSession();
        closeDevice();
        cameraId = id;
        try {
            // Opening is asynchronous: the device arrives in onOpened, which then tries to start
            // the preview. A failed open is only logged and leaves no device.
            cameraManager.openCamera(id, stateCallback, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            android.util.Log.d(TAG, "openCamera " + id + " failed: " + e.getMessage());
        }
    }

    public void startPreview() {
        previewWanted = true;
        createSession();
    }

    public void stopPreview() {
        previewWanted = false;
        closeSession();
    }

    public void releaseCamera() {
        previewWanted = false;
        closeSession();
        closeDevice();
        cameraId = null;
    }

    void setPreviewSurface(Surface surface) {
        // On surface loss the session is closed, because it targets the old surface. A new surface
        // then starts a session if the preview is wanted.
        if (surface == null) closeSession();
        previewSurface = surface;
        createSession();
    }

    private void createSession() {
        if (!previewWanted || cameraDevice == null || previewSurface == null || captureSession != null) {
            return;
        }
        // Captured so the callback can tell whether the device it configured is still the current
        // one.
        final CameraDevice device = cameraDevice;
        try {
            device.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera may have been switched or closed while the session was made.
                    if (device != cameraDevice || !previewWanted || previewSurface == null) {
                        session.close();
                        return;
                    }
                    // Stored before the request is sent, so closeSession can still close it if
                    // setRepeatingRequest fails.
                    captureSession = session;
                    try {
                        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(previewSurface);
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        android.util.Log.d(TAG, "preview request failed: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // captureSession stays null here, so a later startPreview or surface change
                    // will try again.
                    android.util.Log.d(TAG, "preview session of camera " + cameraId + " failed");
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            android.util.Log.d(TAG, "createCaptureSession failed: " + e.getMessage());
        }
    }

    private void closeSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private void closeDevice() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // For example, switchCamera("0") then switchCamera("1") before "0" has opened: "0"
            // arrives here while cameraId is "1" and is closed.
            if (!camera.getId().equals(cameraId)) {
                // Another camera was chosen while this one opened.
                camera.close();
                return;
            }
            cameraDevice = camera;
            createSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            // The fields are cleared only for the current device, so a late disconnect of a
            // replaced camera leaves the new one alone. The session is dropped without closing
            // because its device is already closed.
            if (camera == cameraDevice) {
                captureSession = null;
                cameraDevice = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            android.util.Log.d(TAG, "camera " + camera.getId() + " error " + error);
            // Errors are handled as disconnects. The device is closed and, if it is current,
            // forgotten; previewing again needs another switchCamera.
            onDisconnected(camera);
        }
    };
}
