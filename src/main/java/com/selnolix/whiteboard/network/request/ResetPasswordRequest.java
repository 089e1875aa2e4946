/*
 * Resets a password by phone number. A PUT to the auth host carries the mobile number, new
 * password and verification code as a JSON body, and the reply is logged and reported as code 0
 * with no data.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ResetPasswordRequest extends OKHttpRequest {

    private static final String TAG = ResetPasswordRequest.class.getSimpleName();
    /**
     * The constructor takes mobile, password, verifyCode, the same order the body uses.
     */
    private String mobile, password, verifyCode;
    public ResetPasswordRequest(String mobile, String password, String verifyCode) {
        super("/auth/1/user/pwd/reset/mobile");
        this.mobile = mobile;
        this.verifyCode = verifyCode;
        this.password = password;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        // The whole reply body is written to the debug log before the fixed success result is
        // returned.
        Log.d(TAG, "result::::"+result);
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        return responseData;
    }

    /**
     * Example: mobile "123", password "new" and code "4321" give
     * {mobile:"123",pwd:"new",verifyCode:"4321"}. Unlike login and registration, this one goes out
     * as a PUT.
     */
    @Override
    protected Request constructRequest() {
        // values are serialized as escaped JSON strings
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{");
        jsonBuilder.append("mobile:" + JSON.toJSONString(mobile) + ",");
        jsonBuilder.append("pwd:" + JSON.toJSONString(password) + ",");
        jsonBuilder.append("verifyCode:" + JSON.toJSONString(verifyCode));
        jsonBuilder.append("}");
        return new Request.Builder()
                .url(API.HOST_STARTER+API.HOST+ url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .put(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonBuilder.toString()))
                .build();
    }
}
