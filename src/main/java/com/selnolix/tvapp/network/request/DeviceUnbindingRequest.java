/*
 * Invalidates the device's binding with an authenticated POST carrying an empty JSON object. The
 * reply body is ignored, and any reply passed to constructSuccessResponse is reported as code 0.
 */
package com.selnolix.tvapp.network.request;

import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DeviceUnbindingRequest extends OKHttpRequest {

    private static final String TAG = "DeviceUnbindingRequest";
    private String ut;


//    "URL": "展示层地址/1/device/invalidate"
//    "Method": "POST"


    public DeviceUnbindingRequest(String ut) {
        super(API.MEETING_API + "1/device/invalidate");
        this.ut = ut;
    }

    @Override
    protected Request constructRequest() {
        return new Request.Builder().url(url).addHeader("ut", ut).addHeader("platform", "v")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("os", "hypb")
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        return responseData;

    }
}
