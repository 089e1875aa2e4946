/*
 * Opens a device conference room. Three constructors fix the endpoint and fill progressively more
 * of the password, room number, nickname, room name and record token. constructRequest turns each
 * non-empty value into a query parameter of a POST to the API host. The reply is parsed like the
 * other room-open requests: code 0 gives an OpenRoomData with connection details, an optional
 * device type and an optional PrivateRoomData, and records the file server in the shared
 * API.REMOTE_FILESERVE. Any other code leaves only "desc" in errorMessage.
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

public class OpenRoomRequest3 extends OKHttpUTAuthorReqeuest {

    private static final String TAG = OpenRoomRequest3.class.getSimpleName();
    private String password;
    /**
     * Fields the chosen constructor does not set stay null and are then left out of the query.
     */
    private String roomNumber, nickName;
    private String roomName;
    private String recordToken;
    /**
     * This is the shortest form, with only password and room number; nickname, room name and
     * record token stay null.
     */
    public OpenRoomRequest3(String pwd, String roomNumber) {
        super("/v1/device/conf/open");
        this.password = pwd;
        this.roomNumber = roomNumber;
    }

    public OpenRoomRequest3(String pwd, String roomNumber, String nickName, String roomName) {
        super("/v1/device/conf/open");
        this.password = pwd;
        this.roomNumber = roomNumber;
        this.nickName = nickName;
        this.roomName = roomName;
    }

    /**
     * recordToken is sent only when non-empty and is percent-encoded like the other text values.
     */
    public OpenRoomRequest3(String pwd, String roomNumber, String nickName, String roomName, String recordToken) {
        super("/v1/device/conf/open");
        this.password = pwd;
        this.roomNumber = roomNumber;
        this.nickName = nickName;
        this.roomName = roomName;
        this.recordToken = recordToken;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData responseData = new ResponseData();
        JSONObject jsonObject = JSON.parseObject(result);
        // Code 100100 and other nonzero codes end the same way, with "desc" copied into
        // errorMessage and no data.
        responseData.code = jsonObject.getInteger("code");
        if (responseData.code == 100100) {
            responseData.errorMessage = jsonObject.getString("desc");
        } else if (responseData.code == 0) {
            // With code 0, "contract" is read with no presence check; deviceType is the only field
            // in it that is checked first.
            JSONObject contract = jsonObject.getJSONObject("contract");
            OpenRoomData roomData = new OpenRoomData();
            roomData.accessToken = contract.getString("accessToken");
            roomData.fileServer = contract.getString("fileServer");
            roomData.role = contract.getString("role");
            roomData.wsUrl = contract.getString("server");
            roomData.id = contract.getString("id");
            // roomCode comes from the top level of the reply, not from contract.
            roomData.roomCode = jsonObject.getString("roomCode");
            if (contract.containsKey("deviceType")) {
                roomData.deviceType = contract.getString("deviceType");
            }
            // This is a shared static; UploadBgRequest builds its upload URL from it.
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
                // modelId and roomName are read without containsKey, so an absent key ends up
                // null.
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
        } else {
            responseData.errorMessage = jsonObject.getString("desc");
        }
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        // Example: pwd "p&1", room "88", nickname "Li" and the other fields null give
        // API_HOST/v1/device/conf/open?roomNum=88&pwd=p%261&nickname=Li. An empty string counts as
        // absent, just like null.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API.API_HOST + url);
        urlBuilder.append("?roomNum=" + roomNumber);
        if (password != null && !password.equals("")) {
            urlBuilder.append("&pwd=" + Uri.encode(password));
        }
        if (roomName != null && !roomName.equals("")) {
            urlBuilder.append("&roomName=" + Uri.encode(roomName));
        }

        if (nickName != null && !nickName.equals("")) {
            urlBuilder.append("&nickname=" + Uri.encode(nickName));
        }

        if(recordToken !=null&&!recordToken.equals("")) {
            urlBuilder.append("&recordToken="+Uri.encode(recordToken));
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
