/*
 * Adds a room to the member's favourites. The room code becomes the last path segment and an
 * optional alias is sent as a query parameter. The reply is mapped into a CollectionRoom holding
 * the code, name and alias.
 */
package com.selnolix.whiteboard.network.request;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.CollectionRoom;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 收藏会议室
 */
public class CollectConferenceRoomRequest extends OKHttpUTAuthorReqeuest {
    private String alias;

    public CollectConferenceRoomRequest(String roomCode, String alias) {
        super("/v1/member/fav/");
        // The code is joined to the path once, here, so roomCode "A12" targets /v1/member/fav/A12.
        this.url = this.url + roomCode;
        this.alias = alias;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {
        ResponseData responseData = new ResponseData();
        JSONObject data = JSON.parseObject(response);
        CollectionRoom room = new CollectionRoom();
        room.roomCode = data.getString("roomCode");
        room.roomName = data.getString("roomName");
        // alias stays null when the reply omits it.
        if (data.containsKey("alias")) {
            room.alias = data.getString("alias");
        }
        responseData.data = room;
        responseData.code = 0;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String requestURL = API.API_HOST + this.url;
        // A null or empty alias adds no query string at all; any other alias is percent-escaped
        // with Uri.encode.
        if (alias != null && !alias.equals("")) {
            requestURL = requestURL + "?alias=" + Uri.encode(alias);
        }
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();
        return request;
    }
}
