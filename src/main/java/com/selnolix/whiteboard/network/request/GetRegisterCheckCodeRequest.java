/*
 * Asks the auth service to send a registration check code to a phone number by POSTing an empty
 * JSON object. The number is kept in a field and appended to the path only when constructRequest
 * runs. Any successful reply is reported as code 0 without its body being read.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GetRegisterCheckCodeRequest extends OKHttpRequest {

    private static final String TAG = "GetRegisterCheckCodeRequest";
    private String phoneNumber;
    public GetRegisterCheckCodeRequest(String phoneNumber) {
        super("/auth/1/user/regCode/");
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        // The body is only logged, and nothing from it reaches the caller.
        Log.d(TAG, "result::::" + result);
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        return responseData;
    }

    @Override
    protected Request constructRequest() {

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{" +
                "}");

        // For a number 12345 the address is HOST_STARTER + HOST + /auth/1/user/regCode/12345.
        String url = API.HOST_STARTER + API.HOST + this.url + phoneNumber;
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
