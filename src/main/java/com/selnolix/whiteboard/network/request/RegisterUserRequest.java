/*
 * Registers a new account by POSTing the phone number, password, nickname and verification code as
 * a JSON body to the auth host. Any reply passed to constructSuccessResponse becomes code 0 with
 * no data.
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

public class RegisterUserRequest extends OKHttpRequest {

    private static final String TAG = RegisterUserRequest.class.getSimpleName();
    /**
     * These fields are public and mutable, so they can change after construction and before the
     * body is built.
     */
    public String phoneNumber, nickName, password, checkCode;

    /**
     * The argument order is phone, check code, nickname, password, which differs from the order
     * the body lists them in.
     */
    public RegisterUserRequest(String phoneNumber, String checkCode, String nickName, String password) {
        super("/auth/1/user/reg");
        this.phoneNumber = phoneNumber;
        this.checkCode = checkCode;
        this.nickName = nickName;
        this.password = password;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        // The whole reply body is written to the debug log.
        Log.d(TAG, "result::::::::"+result);
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        return responseData;
    }

    /**
     * Example: phone "123", password "pw", nickname "Ann" and code "9876" give
     * {mobile:"123",pwd:"pw",nickname:"Ann",verifyCode:"9876"}. A null field is written by
     * toJSONString as null.
     */
    @Override
    protected Request constructRequest() {
        // values are serialized as escaped JSON strings
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{");
        jsonBuilder.append("mobile:" + JSON.toJSONString(phoneNumber) + ",");
        jsonBuilder.append("pwd:" + JSON.toJSONString(password) + ",");
        jsonBuilder.append("nickname:" + JSON.toJSONString(nickName) + ",");
        jsonBuilder.append("verifyCode:" + JSON.toJSONString(checkCode));
        jsonBuilder.append("}");
        return new Request.Builder()
                .url(API.HOST_STARTER + API.HOST + url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonBuilder.toString()))
                .build();
    }
}
