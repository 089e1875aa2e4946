/*
 * Joins a room by number with an authorised PUT, sending the nickname and optional password in the
 * query string. constructSuccessResponse reads the server's own code from the body: 0 yields an
 * OpenRoomData built from the contract object, and any other value yields the desc text as an
 * error. A successful join also stores the room's file server in the shared API.REMOTE_FILESERVE,
 * so later code reading that value sees the most recent join.
 */
package com.selnolix.whiteboard.network.request;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.data.OpenRoomData;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class JoinRoomRequest3 extends OKHttpUTAuthorReqeuest {

    private static final String TAG = "JoinRoomRequest3";
    private String  userNickName;
    private String  roomNumber;
    private String roomPassword;

    public JoinRoomRequest3(String roomNumber, String nickName, String roomPassword){
        super("/v1/device/room/join/");
        this.roomNumber = roomNumber;
        this.userNickName = nickName;
        this.roomPassword = roomPassword;
    }

    @Override
    protected Request constructRequest() {
        String url = API.API_HOST + this.url + roomNumber;
        // String.valueOf turns a null nickname into the text null before encoding; for room
        // 123456, nickname Ann Lee and password a&b the address ends in
        // /v1/device/room/join/123456?nickname=Ann%20Lee&pwd=a%26b.
        url += "?nickname=" + Uri.encode(String.valueOf(userNickName));
        // An empty or null password is left out of the query entirely.
        if(roomPassword != null && !roomPassword.equals("")){
            url += "&pwd=" + Uri.encode(roomPassword);
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}");

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .put(requestBody)
                .build();
        return request;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        // the response carries the room access token, so its content is not logged
        Log.d(TAG, "joinRoomRequest::::::::response received");
        ResponseData data = new ResponseData();
        JSONObject jsonObject = JSON.parseObject(result);
        data.code = jsonObject.getInteger("code");
        // Both 100100 and any other non-zero code only set errorMessage, so data stays unset.
        if(data.code == 100100){
            data.errorMessage = jsonObject.getString("desc");
        }else if(data.code == 0) {
            JSONObject contractObj = jsonObject.getJSONObject("contract");
            OpenRoomData openRoomData = new OpenRoomData();
            openRoomData.accessToken = contractObj.getString("accessToken");
            openRoomData.fileServer = contractObj.getString("fileServer");
            openRoomData.role = contractObj.getString("role");
            openRoomData.wsUrl = contractObj.getString("server");
            openRoomData.id = contractObj.getString("id");
            // deviceType and roomCode are read from the top level of the reply, not from contract,
            // and only when present.
            if (jsonObject.containsKey("deviceType")) {
                openRoomData.deviceType = jsonObject.getString("deviceType");
            }
            if (jsonObject.containsKey("roomCode")) {
                openRoomData.roomCode = jsonObject.getString("roomCode");
            }

            API.REMOTE_FILESERVE = openRoomData.fileServer;
            data.data = openRoomData;
        }else {
            data.errorMessage = jsonObject.getString("desc");
        }
        return data;
    }
}
