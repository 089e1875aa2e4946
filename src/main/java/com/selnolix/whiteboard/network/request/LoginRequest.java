/*
 * Logs a user in by POSTing the phone number and password as a JSON body to the auth host, then
 * maps the reply into a UserInfo held in ResponseData. constructRequest builds the call and
 * constructSuccessResponse parses the text body returned for it; these are the two hooks
 * OKHttpRequest asks for.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.data.UserInfo;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 登录
 */

public class LoginRequest extends OKHttpRequest {

    private static final String TAG = LoginRequest.class.getSimpleName();
    /**
     * Set once in the constructor and read only when the body is built.
     */
    private String phoneNumber, password;
    public LoginRequest(String phoneNumber, String password) {
        super("/auth/1/user/auth");
        this.phoneNumber = phoneNumber;
        this.password = password;
    }
    /**
     * Sets HTTP 200 and code 0 without reading any status from the reply. The token is read from
     * the top level, while profile fields come from the nested "user" object only when it is
     * present, so a reply without "user" gives a UserInfo holding just the token.
     */
    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData responseData = new ResponseData();
        JSONObject jsonObject = JSON.parseObject(result);
        responseData.httpCode = 200;
        responseData.code = 0;
        UserInfo userInfo = new UserInfo();
        if(jsonObject.containsKey("user")) {
            JSONObject userObject = jsonObject.getJSONObject("user");
            userInfo.balance = userObject.getInteger("balance");
            userInfo.nickName = userObject.getString("nickname");
            userInfo.totalCost = userObject.getInteger("totalCost");
            // The fields cross over here: id takes the server's "username" and uuId takes its
            // "id".
            userInfo.id = userObject.getString("username");
            userInfo.aserts = userObject.getInteger("asset");
            userInfo.integral = userObject.getInteger("integral");
            userInfo.uuId = userObject.getString("id");
        }
        userInfo.token = jsonObject.getString("token");
        responseData.data = userInfo;
        return responseData;
    }

    /**
     * Example: phone "123" and password a"b give {mobile:"123",pwd:"a\"b"}. The URL joins
     * HOST_STARTER, HOST and the path in that order.
     */
    @Override
    protected Request constructRequest() {
        // values are serialized as escaped JSON strings
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{");
        jsonBuilder.append("mobile:" + JSON.toJSONString(phoneNumber) + ",");
        jsonBuilder.append("pwd:" + JSON.toJSONString(password));
        jsonBuilder.append("}");
        return new Request.Builder()
                .url(API.HOST_STARTER+API.HOST+ url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonBuilder.toString()))
                .build();
    }

}
