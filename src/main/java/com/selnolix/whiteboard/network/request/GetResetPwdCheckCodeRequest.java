/*
 * Requests a password reset check code for a phone number through an empty-object POST to the auth
 * service, reporting code 0 on any successful reply without parsing it.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GetResetPwdCheckCodeRequest extends OKHttpRequest {

    private static final String TAG = "GetResetPwdCheckCode";
    public GetResetPwdCheckCodeRequest(String phoneNumber) {
        super("/auth/1/user/authCode/");
        // The number is appended to the inherited url field at construction, so constructRequest
        // only has to prefix the hosts; for 12345 the path becomes /auth/1/user/authCode/12345.
        url += phoneNumber;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        Log.d(TAG, "result::::" + result);
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        return responseData;
    }

    @Override
    protected Request constructRequest() {

        // An empty JSON object is posted, and the number travels only in the path.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{" +
                "}");

        String url = API.HOST_STARTER + API.HOST + this.url;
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
