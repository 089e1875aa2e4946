/*
 * Room-open result whose contract supplies the server, id, role and access token that
 * get2ConnectWsUrl joins into a connection URL.
 */
package com.selnolix.tvapp.network.data;

import android.net.Uri;

import com.selnolix.tvapp.network.Contract;
import com.selnolix.whiteboard.network.API;

import java.io.Serializable;

public class OpenRoomData implements Serializable {

    public String recordId = "";
    public int code = 0;
    public String roomName;
    public String roomCode;
    public String desc;
    public Contract contract;


    public final static String attendee = "attendee";
    public final static String viewer = "viewer";
    public final static String admin = "admin";
    public final static String attendee2 = "attendee2";
    public final static String attendee3 = "attendee3";


    public String get2ConnectWsUrl(String userCode,String userName) {
        // contract must be non-null. Only userName is passed through Uri.encode and the other
        // values go in as they are, so userName "Li Lei" becomes cname=Li%20Lei.
        return contract.server + "?hub=" + contract.id+"&r="+contract.role+"&cid="+userCode+"&cname="+Uri.encode(userName)+"&accessToken="+contract.accessToken+"&p="+API.PLATFORM+"&f=q";
    }
}
