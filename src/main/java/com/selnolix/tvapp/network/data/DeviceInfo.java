/*
 * Device record that fastjson fills from the "info" object of the auth reply, which
 * DeviceLoginRequest then stores in DeviceInfoConstants; fields are filled by matching JSON keys
 * to their names, so renaming a field stops it being filled.
 */
package com.selnolix.tvapp.network.data;

import java.io.Serializable;

public class DeviceInfo implements Serializable {


    public int maxPoints;
    public String xpirationTime;
    public String ownerAccount;

    public String lastAuthorizeTime;

    public String lastAuthorizeIp;

    public String userId;

    public String deviceName;

    public String serialNumber;

    public String activationTime;

    public String activationIp;

    public String id;
    public String deviceCode;
}
