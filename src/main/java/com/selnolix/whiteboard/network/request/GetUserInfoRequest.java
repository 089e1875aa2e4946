/*
 * Reads the user's account details with an authorised PUT of an empty JSON object to the auth
 * host. The reply's fields are copied into a UserInfo, which is returned with code 0 and httpCode
 * 200.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.UserInfo;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GetUserInfoRequest extends OKHttpUTAuthorReqeuest {

    private static final String TAG = "GetUserInfoRequest";
    public GetUserInfoRequest(){
        super("/1/user/info");
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData data = new ResponseData();
        data.httpCode = 200;
        data.code = 0;
        JSONObject jsonResult = JSON.parseObject(result);
        UserInfo userInfo = new UserInfo();
        // Key names differ from field names: nickname fills nickName, username fills id and asset
        // fills aserts, while balance, totalCost, asset and integral are read as Integers.
        userInfo.balance = jsonResult.getInteger("balance");
        userInfo.nickName = jsonResult.getString("nickname");
        userInfo.totalCost = jsonResult.getInteger("totalCost");
        userInfo.id = jsonResult.getString("username");
        userInfo.aserts = jsonResult.getInteger("asset");
        userInfo.integral = jsonResult.getInteger("integral");
        data.data = userInfo;
        return data;
    }

    @Override
    protected Request constructRequest() {
        // The full address is AUTH_HOST + /1/user/info, and the ut header comes from API.UT, so a
        // token must be set there first.
        String url = API.AUTH_HOST + this.url;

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
}
