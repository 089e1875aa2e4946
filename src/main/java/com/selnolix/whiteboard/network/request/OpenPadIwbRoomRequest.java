/*
 * Opens an interactive whiteboard session with a POST to the API host whose query holds only an
 * autoSave flag and an optional record id. The reply is parsed the same way as in the
 * conference-room requests. A code of 0 yields an OpenRoomData filled from "contract", plus
 * optional "room" details, and updates API.REMOTE_FILESERVE. Code 100100 and any other code carry
 * only the server's "desc" as errorMessage.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.data.OpenRoomData;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.PrivateRoomData;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OpenPadIwbRoomRequest extends OKHttpUTAuthorReqeuest {

    private static final String TAG = OpenPadIwbRoomRequest.class.getSimpleName();
    /**
     * Sent as recordId only when it is above zero.
     */
    private int recordId;

    public OpenPadIwbRoomRequest(int recordId) {
        super("/v1/whiteboard/iwb/open");
        this.recordId = -1;
        this.recordId = recordId;
    }

    /**
     * Both error branches give the same result; only code 0 fills data.
     */
    @Override
    protected ResponseData constructSuccessResponse(String result) {
        // the response carries the access token, so its body is not logged
        Log.d(TAG, "OpenPadIwbRoomRequest result received");
        ResponseData responseData = new ResponseData();
        JSONObject jsonObject = JSON.parseObject(result);
        responseData.code = jsonObject.getInteger("code");
        if (responseData.code == 100100) {
            responseData.errorMessage = jsonObject.getString("desc");
        }else if(responseData.code == 0) {
            // With code 0, "contract" and its fields are read with no presence check, except
            // deviceType.
            JSONObject contract = jsonObject.getJSONObject("contract");
            OpenRoomData roomData = new OpenRoomData();
            roomData.accessToken = contract.getString("accessToken");
            roomData.fileServer = contract.getString("fileServer");
            roomData.role = contract.getString("role");
            roomData.wsUrl = contract.getString("server");
            roomData.id = contract.getString("id");
            if (contract.containsKey("deviceType")) {
                roomData.deviceType = contract.getString("deviceType");
            }
            roomData.roomCode = jsonObject.getString("roomCode");
            // This is a static shared with UploadBgRequest, which builds its upload URL from this
            // address.
            API.REMOTE_FILESERVE = roomData.fileServer;
            if(jsonObject.containsKey("room")) {
                JSONObject roomObject = jsonObject.getJSONObject("room");
                PrivateRoomData privateRoomData = new PrivateRoomData();
                if(roomObject.containsKey("modelName")) {
                    privateRoomData.modelName = roomObject.getString("modelName");
                }
                if(roomObject.containsKey("createTime")) {
                    privateRoomData.createTime = roomObject.getLong("createTime");
                }
                if(roomObject.containsKey("expireTime")) {
                    privateRoomData.expireTime = roomObject.getLong("expireTime");
                }
                if(roomObject.containsKey("img")) {
                    privateRoomData.bgImage = roomObject.getString("img");
                }
                if(roomObject.containsKey("id")) {
                    privateRoomData.id = roomObject.getString("id");
                }
                // modelId and roomName are read unconditionally, so an absent key leaves them null
                // instead of skipping them.
                privateRoomData.modelId = roomObject.getString("modelId");
                if(roomObject.containsKey("roomCode")) {
                    privateRoomData.roomCode = roomObject.getString("roomCode");
                }
                if(roomObject.containsKey("onceCount")) {
                    privateRoomData.onceCount = roomObject.getInteger("onceCount");
                }
                privateRoomData.roomName = roomObject.getString("roomName");
                roomData.privateRoomData = privateRoomData;
            }
            responseData.data = roomData;
        }else {
            responseData.errorMessage = jsonObject.getString("desc");
        }
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        // Example: recordId 7 gives API_HOST/v1/whiteboard/iwb/open?autoSave=true&recordId=7,
        // while recordId 0 or -1 leaves only autoSave. The body is an empty JSON object because
        // all input travels in the query.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API.API_HOST+url);
        urlBuilder.append("?autoSave=true");
        if(recordId>0) {
            urlBuilder.append("&recordId="+recordId);
        }
        return new Request.Builder()
                .url(urlBuilder.toString())
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();
    }
}
