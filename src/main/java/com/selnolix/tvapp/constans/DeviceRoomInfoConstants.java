/*
 * Lazily created process-wide holder whose public deviceRoomInfo field is read directly by
 * callers.
 */
package com.selnolix.tvapp.constans;

import com.selnolix.tvapp.network.data.DeviceRoomInfo;

public class DeviceRoomInfoConstants {
    private static DeviceRoomInfoConstants deviceRoomInfoConstants;

    /**
     * Stays null until setDeviceRoomInfo is called; readers must check for null.
     */
    public DeviceRoomInfo deviceRoomInfo = null;

    public static DeviceRoomInfoConstants get() {
        if (deviceRoomInfoConstants == null) {
            deviceRoomInfoConstants = new DeviceRoomInfoConstants();
        }
        return deviceRoomInfoConstants;
    }

    public void setDeviceRoomInfo(DeviceRoomInfo _deviceRoomInfo) {
        deviceRoomInfo = _deviceRoomInfo;
    }


}
