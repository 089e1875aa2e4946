/*
 * Adds a private room built from a template. It posts the modelId as a query parameter with the
 * user token and maps the reply into a PrivateRoomData. Fields the reply does not carry, such as
 * memberId, isOpen and serverDeltaTime, keep their PrivateRoomData defaults.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.PrivateRoomData;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 用户添加包间
 */
public class AddRoomRequest extends OKHttpUTAuthorReqeuest {
    private static final String TAG = "AddRoomRequest";
    private int modelId;

    public AddRoomRequest(int modelId) {
        super("/v1/member/room");
        this.modelId = modelId;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {
        // Logs the raw reply before parsing, so it is recorded even when parsing then throws.
        Log.d(TAG, "result:::::::" + response);
        JSONObject data = JSON.parseObject(response);
        PrivateRoomData rData = new PrivateRoomData();
        // createTime is required; expireTime is optional and otherwise stays 0, which isOutOfDate
        // treats as already expired.
        rData.createTime = data.getLong("createTime");
        if (data.containsKey("expireTime")) {
            rData.expireTime = data.getLong("expireTime");
        }
        rData.id = data.getString("id");
        rData.modelId = data.getString("modelId");
        rData.roomCode = data.getString("roomCode");
        rData.roomName = data.getString("roomName");
        // The media flags stay false when roomParam or the single key is absent, but points is
        // unboxed and so must be present whenever roomParam is.
        if (data.containsKey("roomParam")) {
            JSONObject roomParamObj = data.getJSONObject("roomParam");
            if (roomParamObj.containsKey("supportVideo")) {
                rData.isSupportVideo = roomParamObj.getBoolean("supportVideo");
            }
            if (roomParamObj.containsKey("supportAudio")) {
                rData.isSupportAudio = roomParamObj.getBoolean("supportAudio");
            }
            rData.points = roomParamObj.getInteger("points");
        }

        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.httpCode = 200;
        responseData.data = rData;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String url = API.API_HOST + this.url;
        // The int id is appended as is: modelId 7 gives ?modelId=7.
        url = url + "?modelId=" + modelId;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();

        return request;
    }
}
