/*
 * Holds the details returned when a room is opened: identity, access token, socket address, role,
 * file server and related flags. The role is compared against the admin constant, and the socket
 * URL is built from the fields by string concatenation. openedRecordId starts at -1.
 */
package com.selnolix.whiteboard.data;

import android.net.Uri;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.data.PrivateRoomData;

public class OpenRoomData {
    public String id;
    public String nickName;
    public String cid;
    public String accessToken;
    public String wsUrl;
    public String roomCode;
    public String roomName;
    public boolean selfRoom = false;
    public boolean isCollected = false;
    /**
     * Values the role field may hold; only admin is tested in this class.
     */
    public static final String admin = "admin";
    public static final String attendee = "attendee";
    public static final String attendee2 = "attendee2";
    public static final String attendee3 = "attendee3";
    public static final String viewer = "viewer";
    public String role;
    public String fileServer;
    public int openedRecordId = -1;
    public PrivateRoomData privateRoomData;
    public String deviceType;
    public String recordToken;
    public String wbName;

    public OpenRoomData() {
    }

    /**
     * 判断该房间是否为自己的房间
     */
    public boolean isSelfRoom() {
        return selfRoom;
    }

    public boolean isCollectedRoom() {
        return isCollected;
    }

    /**
     * Exact, case-sensitive comparison with admin; role must be set before this is called.
     */
    public boolean isAdmin() {
        if (role.equals(admin))
            return true;
        else
            return false;
    }

    /**
     * Fields other than the nickname are appended without URL encoding, and a null field becomes the literal text null in
     * the query.
     */
    public String get2ConnectWsUrl() {
        // For id 7 and role admin, the query begins ?hub=7&r=admin, followed by cid, the encoded
        // nickname, the token, the platform and a fixed f=q.
        return wsUrl + "?hub=" + id + "&r=" + role + "&cid=" + cid +
                "&cname=" + Uri.encode(String.valueOf(nickName)) + "&accessToken=" + accessToken + "&p=" + API.PLATFORM + "&f=q";
    }

    /**
     * False when deviceType is unset, and true only for the exact text iwb.
     */
    public boolean isIwbConnect(){
        return deviceType !=null && deviceType.equals("iwb");
    }
}
