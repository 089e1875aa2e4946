/*
 * Joins an existing meeting by room code through the meeting API. The constructor puts the room
 * code in the path and the password in the query. constructRequest then posts an empty JSON
 * object, with the login token in the ut header. constructSuccessResponse reads the reply's code.
 * Code 0 yields a ResponseData whose data is an OpenRoomData with the full media contract, and any
 * other code yields an ErrorResponseData carrying the server's desc.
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

public class JoinRoomRequest extends OKHttpRequest {
    private final static String TAG = "JoinRoomRequest";
    /**
     * 登录后生成的登录凭证
     */
    private String ut;
    /**
     * String
     * 要加入视频会议的识别号
     */
    private String roomCode;
    /**
     * String
     * 会议码(创建时设置的会议码)
     */
    private  String pwd;

    /**
     * ut must be non-null by the time constructRequest runs, because OkHttp rejects a null header
     * value.
     */
    public  JoinRoomRequest(String roomCode, String ut, String pwd){
        // roomCode is appended exactly as given, so it must already be valid inside a URL path;
        // pwd is encoded for the query.
        super(API.MEETING_API + "1/meeting/join/" + roomCode + "?pwd=" + Uri.encode(pwd));
        this.ut = ut;
        this.roomCode = roomCode;
        this.pwd = pwd;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {

        JSONObject jsonobject = JSON.parseObject(response);
        // A body without a numeric code throws here on unboxing, so every reply must carry one.
        int code = jsonobject.getInteger("code");
        // Only code 0 counts as success. For example, code 0 gives responseData.code 0 with the
        // parsed room, while code 2 with desc "room full" gives an ErrorResponseData with code 2,
        // that message and httpCode 400.
        if(code == 0){
            ResponseData responseData = new ResponseData();
            OpenRoomData openRoomData = new OpenRoomData();
            openRoomData.recordId = jsonobject.getString("recordId");
            openRoomData.code = jsonobject.getInteger("code");
            openRoomData.roomCode = jsonobject.getString("roomCode");
            openRoomData.roomName = jsonobject.getString("roomName");
            openRoomData.desc = jsonobject.getString("desc");
            openRoomData.contract = new Contract();
            // On success the body must hold a contract object, since its fields are read without a
            // null check.
            JSONObject contract =  jsonobject.getJSONObject("contract");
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
            responseData.code = 0;
            return responseData;
        }else {

            String desc = jsonobject.getString("desc");
            return new ErrorResponseData(code, desc);
        }

    }

    @Override
    protected Request constructRequest() {

        // The explicit text/plain Content-Type is replaced when OkHttp sends the call, because the
        // body's own application/json type is written over it.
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
