/*
 * Logs the device in temporarily by its fp value. The value is sent as the finger query parameter
 * of a POST whose body is an empty JSON object. The reply's top-level token, plus the id and fp of
 * its nested user object, come back as UserData with code 0.
 */
package com.selnolix.tvapp.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.data.UserData;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DeviceTempLogin extends OKHttpRequest {

    private static final String TAG = "DeviceActiveRequest";


    public DeviceTempLogin(String fp) {

        super(API.USER_API + "1/user/fingerauth");
        // fp is appended as given, so fp abc gives .../1/user/fingerauth?finger=abc.
        this.url = this.url + "?finger=" + fp;
    }

    @Override
    protected Request constructRequest() {
        return new Request.Builder().url(url)
                .addHeader("platform", "v")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("os", "hypb")
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {

        Log.d(TAG, "constructSuccessResponse:::::" + response);

        ResponseData responseData = new ResponseData();
        responseData.code = 0;

        JSONObject jsonObject = JSON.parseObject(response);
        UserData userData = new UserData();
        userData.token = jsonObject.getString("token");
        // The user object must be present: id and fp are read from it, while the token comes from
        // the top level.
        JSONObject userJsonObject = jsonObject.getJSONObject("user");
        userData.id = userJsonObject.getString("id");
        userData.fp = userJsonObject.getString("fp");
        responseData.data = userData;
        return responseData;

    }
}
