/*
 * Asks the auth host for a new token with an empty-bodied PUT that carries the current API.UT in
 * the ut header. The "token" string from the reply is returned as ResponseData.data with code 0.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RefreshTokenRequest extends OKHttpRequest {

    public RefreshTokenRequest() {
        super("/auth/1/user/refreshtoken");
    }

    /**
     * The token comes back in data as a plain String, not a UserInfo. An absent "token" key gives
     * null.
     */
    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.data = JSONObject.parseObject(result).getString("token");
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        return new Request.Builder()
                .url(API.HOST_STARTER+API.HOST+url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .put(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();
    }
}
