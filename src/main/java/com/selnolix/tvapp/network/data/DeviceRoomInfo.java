/*
 * Room details that DeviceRoomInfoRequest builds from the reply's nested data object; getString
 * overwrites the empty-string defaults, and it may return null.
 */
package com.selnolix.tvapp.network.data;

import java.io.Serializable;

public class DeviceRoomInfo implements Serializable {

    public String roomNumber = "";
    public String userId = "";
    public String userAccount = "";
    public int roomStatus;
    public int maxPoint;
    public String userName = "";
    public long createTime;
    public long expireTime;
    public int policyType;
}
