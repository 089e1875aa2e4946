/*
 * Holds tempUserId, key and sign as read from the activationInfo reply by
 * DeviceRequestActiveRequest.
 */
package com.selnolix.tvapp.network.data;

public class DeviceRequestActiveData {

    public String tempUserId;
    public String key;
    public String sign;
}
