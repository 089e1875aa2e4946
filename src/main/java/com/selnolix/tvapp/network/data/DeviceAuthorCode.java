/*
 * Result codes for the device auth reply; DeviceLoginRequest reads the token only when the code is
 * not DEVICE_NOTAUTHOR.
 */
package com.selnolix.tvapp.network.data;

public class DeviceAuthorCode {

    /**
     * 已授权
     */
    public static final int DEVICE_AUTHOROKO = 0;
    /**
     * 未授权
     */
    public static final int DEVICE_NOTAUTHOR = 400001;
}
