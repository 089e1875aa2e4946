/*
 * Buys a room for a template id with an authorized POST and hands back the parsed reply unchanged
 * as a fastjson JSONObject, so callers read its fields themselves.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 购买包间
 */
public class BuyRoomRequest extends OKHttpUTAuthorReqeuest {
    private static final String TAG = "BuyRoomRequest";
    private String modelId;

    public BuyRoomRequest(String modelId) {
        super("/v1/device/buy/room");
        this.modelId = modelId;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {
        ResponseData responseData = new ResponseData();
        JSONObject data = JSON.parseObject(response);
        responseData.code = 0;
        responseData.httpCode = 200;
        // No typed mapping is done; any reply that parses as a JSON object counts as success with
        // code 0 and HTTP 200.
        responseData.data = data;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String requestURL = API.API_HOST + this.url;
        // modelId is a String appended as given, with no encoding.
        requestURL = requestURL + "?modelId=" + modelId;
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
