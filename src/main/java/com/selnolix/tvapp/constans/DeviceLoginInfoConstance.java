/*
 * Lazily created process-wide holder for the device authorisation data obtained at login.
 */
package com.selnolix.tvapp.constans;

import com.selnolix.tvapp.network.data.DeviceAuthorData;

public class DeviceLoginInfoConstance {
    private DeviceAuthorData deviceAuthorData;

    public static DeviceLoginInfoConstance instance;

    public static DeviceLoginInfoConstance get() {
        if (instance == null) {
            instance = new DeviceLoginInfoConstance();
        }
        return instance;
    }

    public void setDeviceAuthorData(DeviceAuthorData data) {
        deviceAuthorData = data;
    }


    /**
     * Returns null until setDeviceAuthorData runs; HeartBeastInstance reads the token from it
     * without a null check.
     */
    public DeviceAuthorData getDeviceAuthorData() {
        return deviceAuthorData;
    }
}
