/*
 * Process-wide mutable settings: identity values filled in at runtime, plus server hosts whose
 * defaults depend on BuildConfig.HOST_SETTING.
 */
package com.selnolix.whiteboard.network;

import com.selnolix.tvapp.BuildConfig;

public class API {
    public static String HDID = "";    //设备号
    public static String UT = "";

    public static String ROOM_CODE = "";    //房间号

    public static String LOCAL_FILE_SERVER_HOST = "";
    /**
     * When HOST_SETTING is non-null, the file server, API and auth hosts all take
     * BuildConfig.FILESERVE, while WS_HOST is built from HOST_SETTING itself.
     */
    public static String REMOTE_FILESERVE = BuildConfig.HOST_SETTING != null ? BuildConfig.FILESERVE : "https://storage.example";

    public static String HOST_STARTER = "http://";
    public static String UUID = "";
    public static String APKTAG = "gsboard";
    public static String HOST = "board-server.example";
    public static String API_HOST = BuildConfig.HOST_SETTING != null ? BuildConfig.FILESERVE : "http://192.168.2.102:8080";
    public static String WEB_ADDRESS = HOST;
    public static String PLATFORM = "v";
    public static String API_BBSNETWORK = HOST_STARTER;
    public static String DEVICEINFO = "";
    public static String AUTH_HOST = BuildConfig.HOST_SETTING != null ? BuildConfig.FILESERVE : "http://192.168.2.102:8080";
    public static String WS_HOST = BuildConfig.HOST_SETTING != null ? "wss://" + BuildConfig.HOST_SETTING : "ws://192.168.2.102:8080";

    /**
     * Reads UT at call time, so a token set later is picked up; with WS_HOST w and UT abc it
     * returns w?ut=abc&platform=v.
     */
    public static String getBusinessWSUrl()
    {
        return WS_HOST + "?ut=" + UT + "&platform=" + PLATFORM;
    }

}
