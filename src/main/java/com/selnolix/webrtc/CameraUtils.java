/*
 * Lists the device's cameras as strings, with two ways of getting them. From API 21 the names come
 * from the Camera2 service as its camera id strings. Below API 21, and always in the no-argument
 * overload, they are labels built from the legacy Camera API. The facing word in those labels is
 * what isFrontCamera looks for.
 */
package com.selnolix.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;

public class CameraUtils {

    /**
     * 获取Android中的摄像头列表
     */
    public static String[] getCameraNames(Context context) {
        // From API 21 the result is the raw Camera2 id list, not the descriptive labels built in
        // the other branch.
        if (Build.VERSION.SDK_INT >= 21) {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                return cm.getCameraIdList();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                // The caller gets null rather than an empty array when the camera service refuses
                // access.
                return null;
            }
        } else {
            List<String> cameraNames = new ArrayList<>();
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                try {
                    Camera.getCameraInfo(i, info);
                } catch (Exception e) {
                    Logging.e("Camera1Enumerator", "getCameraInfo failed on index " + i, e);
                    // Stops at the first index whose info cannot be read, so only the cameras
                    // before it are returned.
                    break;
                }

                if (info != null) {
                    // A facing value of 1 is the legacy front-facing constant; any other value is
                    // labelled back. Example: index 1, front, orientation 270 gives "Camera 1,
                    // Facing front, Orientation 270".
                    String temp = "Camera " + i + ", Facing " + (info.facing == 1 ? "front" : "back") + ", Orientation "
                            + info.orientation;
                    cameraNames.add(temp);
                }
            }
            return cameraNames.toArray(new String[cameraNames.size()]);

        }

    }

    /**
     * 获取Android中的摄像头列表
     */
    public static String[] getCameraNames() {
        // Always uses the legacy API whatever the API level, so it yields the same labels as the
        // pre-21 branch above.
        List<String> cameraNames = new ArrayList<>();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(i, info);
            } catch (Exception e) {
                Logging.e("Camera1Enumerator", "getCameraInfo failed on index " + i, e);
                break;
            }

            if (info != null) {
                String temp = "Camera " + i + ", Facing " + (info.facing == 1 ? "front" : "back") + ", Orientation "
                        + info.orientation;
                cameraNames.add(temp);
            }
        }
        return cameraNames.toArray(new String[cameraNames.size()]);
    }

    /**
     * Plain substring test, so it only works for labels that contain "front", such as the legacy
     * ones built here.
     */
    public boolean isFrontCamera(String cameraName) {
        if (cameraName.contains("front")) {
            return true;
        }
        return false;
    }
}
