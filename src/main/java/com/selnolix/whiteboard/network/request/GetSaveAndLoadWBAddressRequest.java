/*
 * Obtains the whiteboard save and load address for a room through an authorised POST with an empty
 * JSON body. The room code is kept in a public field and appended as the last path segment when
 * the request is built. The reply's url and expire values are returned in a LoadAndSaveWBData with
 * code 0 and httpCode 200.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.LoadAndSaveWBData;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GetSaveAndLoadWBAddressRequest extends OKHttpUTAuthorReqeuest {

    private static final String TAG = "GetSaveAndLoadWB";
    /**
     * Public, so it can be changed after construction; the value present when constructRequest
     * runs is the one sent.
     */
    public String roomCode;
    public GetSaveAndLoadWBAddressRequest(String roomCode) {
        super("/v1/whiteboard/room/token");
        this.roomCode = roomCode;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        JSONObject jsonObject = JSONObject.parseObject(result);
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.httpCode = 200;
        LoadAndSaveWBData loadAndSaveWBData = new LoadAndSaveWBData();
        loadAndSaveWBData.url = jsonObject.getString("url");
        loadAndSaveWBData.expire = jsonObject.getInteger("expire");
        responseData.data = loadAndSaveWBData;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        // For room code R1 the target is API_HOST + /v1/whiteboard/room/token/R1, and the code is
        // appended without encoding.
        String url = API.API_HOST + this.url + "/" + roomCode;

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}");

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .post(requestBody)
                .build();
        return request;
    }
}
