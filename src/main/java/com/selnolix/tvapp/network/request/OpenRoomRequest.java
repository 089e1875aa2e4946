/*
 * Opens a new meeting through the meeting API, passing an optional password, nickname and title as
 * query parameters. The constructor assembles the URL, and constructRequest posts an empty JSON
 * object with the login token in the ut header. constructSuccessResponse turns the reply into a
 * ResponseData holding an OpenRoomData with its media contract. Success is judged by whether the
 * reply holds a contract, not by its code.
 */
package com.selnolix.tvapp.network.request;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.Contract;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.data.OpenRoomData;
import com.selnolix.tvapp.network.response.ErrorResponseData;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OpenRoomRequest extends OKHttpRequest {
    private final static String TAG = "OpenRoomRequest";
    /**
     * 登录后生产的登录凭证
     */
    private String ut;
    /**
     * String
     * 会议密码(暂未使用)
     */
    private  String pwd;
    /**
     * 昵称
     */
    private String nickname;
    /**
     * 会议标题
     */
    private String title;

    public  OpenRoomRequest(String ut, String pwd, String nickname, String title){
        super(API.MEETING_API + "1/meeting/open");
        // Tracks whether a parameter was already appended, so the first present one starts with ?
        // and every later one with &; null and empty values are left out. For example, pwd "",
        // nickname "Ann" and title "Q1" give ".../1/meeting/open?nickname=Ann&title=Q1", and all
        // three empty leave the bare path.
        boolean hasPrevious = false;
        if(pwd != null && !pwd.equals("")){
            url = url  + "?pwd=" + Uri.encode(pwd);
            hasPrevious = true;
        }
        if(nickname != null && !nickname.equals("")){
            if(hasPrevious) {
                url = url + "&nickname=" + Uri.encode(nickname);
            }else {
                url = url  + "?nickname=" + Uri.encode(nickname);
                hasPrevious = true;
            }
        }
        if(title != null && !title.equals("")){
            if(hasPrevious) {
                url = url + "&title=" + Uri.encode(title);
            }else {
                url = url  + "?title=" + Uri.encode(title);
            }
        }
        // ut must be non-null when constructRequest runs, as OkHttp rejects a null header value.
        this.ut = ut;
    }


    @Override
    protected ResponseData constructSuccessResponse(String response) {
        ResponseData responseData = new ResponseData();
        // The result starts as OK and keeps that code whenever a contract is present, even if the
        // body's own code is non-zero.
        responseData.code = ResponseData.OK;
        OpenRoomData openRoomData = new OpenRoomData();


        JSONObject jsonobject = JSON.parseObject(response);

        openRoomData.recordId = jsonobject.getString("recordId");
        openRoomData.code = jsonobject.getInteger("code");
        openRoomData.roomCode = jsonobject.getString("roomCode");
        openRoomData.roomName = jsonobject.getString("roomName");
        openRoomData.desc = jsonobject.getString("desc");
        openRoomData.contract = new Contract();
        JSONObject contract =  jsonobject.getJSONObject("contract");
        // The error keeps the body's code but falls back to 1 when that code is 0, so a reply
        // without a contract is never reported with the success code; desc becomes the message.
        if (contract == null) {
            // no contract: the meeting was not opened
            return new ErrorResponseData(openRoomData.code != 0 ? openRoomData.code : 1, openRoomData.desc);
        }
        openRoomData.contract.accessToken = contract.getString("accessToken");
        openRoomData.contract.appId = contract.getString("appId");
        openRoomData.contract.deviceType = contract.getString("deviceType");
        openRoomData.contract.expiryTime = contract.getLong("expiryTime");
        openRoomData.contract.id = contract.getString("id");
        openRoomData.contract.isP2P = contract.getBoolean("isP2P");
        openRoomData.contract.p2P = contract.getBoolean("p2P");
        openRoomData.contract.points = contract.getInteger("points");
        openRoomData.contract.role = contract.getString("role");
        openRoomData.contract.server = contract.getString("server");
        openRoomData.contract.signTime = contract.getLong("signTime");
        openRoomData.contract.supportAudio = contract.getBoolean("supportAudio");
        openRoomData.contract.supportVideo = contract.getBoolean("supportVideo");
        openRoomData.contract.supportvss = contract.getBoolean("supportvss");
        openRoomData.contract.videoLevel = contract.getInteger("videoLevel");
        openRoomData.contract.vssLevel = contract.getInteger("vssLevel");
        responseData.data = openRoomData;
        return responseData;

    }

    @Override
    protected Request constructRequest() {

        // Same request shape as joining: a POST with "{}" as body, where OkHttp writes the body's
        // application/json type over the explicit text/plain header.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("platform", "v")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("os", "hypb")
                .addHeader("ut", ut)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();

        return request;

    }
}
