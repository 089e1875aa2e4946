/*
 * Opens a whiteboard conference room by POSTing the room number and the optional password, room
 * name, nickname and record id as query parameters to the API host. The reply's "code" decides the
 * result. Code 0 yields an OpenRoomData with connection details and, when the reply includes it,
 * the room's PrivateRoomData. Any other code yields only the server's "desc" text as errorMessage.
 * On success the file server address is also written to API.REMOTE_FILESERVE, which
 * UploadBgRequest uses as the base of its upload URL.
 */
package com.selnolix.whiteboard.network.request;

import android.net.Uri;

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

/**
 * 打开会议室接口
 */
public class OpenPadConferenceRoomRequest extends OKHttpUTAuthorReqeuest {

    private String password;
    private String roomNumber;
    private String nickName;
    private String roomName;
    /**
     * Only values above zero are sent; zero or a negative value leaves recordId out of the query.
     */
    private int recordId;

    public OpenPadConferenceRoomRequest(String pwd, String roomNumber, String nickName, String roomName, int recordId) {
        super("/v1/whiteboard/conf/open");
        this.password = pwd;
        this.roomNumber = roomNumber;
        this.nickName = nickName;
        this.recordId = -1;
        this.roomName = roomName;
        this.recordId = recordId;
    }

    /**
     * Code 100100 and every other nonzero code end the same way: "desc" is copied into
     * errorMessage and data stays unset.
     */
    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData responseData = new ResponseData();
        JSONObject jsonObject = JSON.parseObject(result);
        responseData.code = jsonObject.getInteger("code");
        if (responseData.code == 100100) {
            responseData.errorMessage = jsonObject.getString("desc");
        } else if (responseData.code == 0) {
            // With code 0, "contract" and its accessToken, fileServer, role, server and id are
            // read with no presence check; deviceType is the one optional field in it.
            JSONObject contract = jsonObject.getJSONObject("contract");
            OpenRoomData roomData = new OpenRoomData();
            roomData.accessToken = contract.getString("accessToken");
            roomData.fileServer = contract.getString("fileServer");
            roomData.role = contract.getString("role");
            // The server's "server" field becomes wsUrl.
            roomData.wsUrl = contract.getString("server");
            roomData.id = contract.getString("id");
            if (contract.containsKey("deviceType")) {
                roomData.deviceType = contract.getString("deviceType");
            }
            roomData.roomCode = jsonObject.getString("roomCode");
            // This is a shared static, so any later request built on the file server address sees
            // this room's value.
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
                // modelId and roomName are read without containsKey, so an absent key leaves them
                // null. The other room fields are assigned only when present.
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
        // Example: room "123", empty password, room name "A B", null nickname and recordId 0 give
        // API_HOST/v1/whiteboard/conf/open?autosave=true&roomNum=123&roomName=A%20B. roomNum is
        // appended as given, without Uri.encode.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API.API_HOST+url);
        urlBuilder.append("?autosave=true");
        urlBuilder.append("&roomNum=" + roomNumber);
        if (password != null && !password.equals("")) {
            urlBuilder.append("&pwd=" + Uri.encode(password));
        }
        if (roomName != null && !roomName.equals("")) {
            urlBuilder.append("&roomName=" + Uri.encode(roomName));
        }

        if(nickName != null&&!nickName.equals("")) {
            urlBuilder.append("&nickname=" + Uri.encode(nickName));
        }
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
