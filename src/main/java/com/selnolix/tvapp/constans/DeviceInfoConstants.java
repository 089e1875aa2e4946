/*
 * Lazily created process-wide holder for the device info, the target camera id and the current
 * camera list. Setters store the references they are given, and getters hand the same references
 * back.
 */
package com.selnolix.tvapp.constans;

import com.selnolix.tvapp.network.data.DeviceInfo;

public class DeviceInfoConstants {
    private static DeviceInfoConstants deviceInfoConstants;
    public DeviceInfo deviceInfo;

    /**
     * Starts as an empty string, so getTargetCameraId returns null only if null was passed to the
     * setter.
     */
    private String targetCameraId = "";

    /**
     * Null until setCurrCameras runs, so callers of getCurrCameras must handle null.
     */
    private String[] currCameras = null;

    public static DeviceInfoConstants get() {
        if (deviceInfoConstants == null) {
            deviceInfoConstants = new DeviceInfoConstants();
        }
        return deviceInfoConstants;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setTargetCameraId(String targetCameraId) {
        this.targetCameraId = targetCameraId;
    }

    public String getTargetCameraId() {
        return targetCameraId;
    }

    public void setCurrCameras(String[] cameralist) {
        currCameras = cameralist;
    }

    public String[] getCurrCameras() {
        return currCameras;
    }
}
