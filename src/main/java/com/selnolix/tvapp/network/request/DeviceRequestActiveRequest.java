/*
 * Requests activation data for the device. It POSTs the caller's deviceInfo JSON with the ut
 * header and copies tempUserId, key and sign from the top level of the reply into a
 * DeviceRequestActiveData with code 0.
 */
package com.selnolix.tvapp.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.data.DeviceRequestActiveData;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DeviceRequestActiveRequest extends OKHttpRequest {

    private static final String TAG = "DeviceRequestActiveRequest";
    private String ut;
    /**
     * JSON text that is already serialized and is posted unchanged as the body.
     */
    private String deviceInfo;

    //
//    "URL": "展示层地址/1/device/activationInfo"
//    "Method": "POST"

    public DeviceRequestActiveRequest(String ut, String deviceInfo) {
        super(API.MEETING_API + "1/device/activationInfo");
        this.ut = ut;
        this.deviceInfo = deviceInfo;
    }


    @Override
    protected Request constructRequest() {
        return new Request.Builder().url(url)
                .addHeader("platform", "v")
                .addHeader("ut", ut)
                .addHeader("os", "hypb")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), deviceInfo))
                .build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {

        ResponseData ResponseData = new ResponseData();
        // Keys that are absent are read as null, and the three values are copied without any
        // checks.
        JSONObject jsonObject = JSON.parseObject(response);
        DeviceRequestActiveData deviceRequestActiveData = new DeviceRequestActiveData();
        deviceRequestActiveData.tempUserId = jsonObject.getString("tempUserId");
        deviceRequestActiveData.key = jsonObject.getString("key");
        deviceRequestActiveData.sign = jsonObject.getString("sign");
        ResponseData.data = deviceRequestActiveData;
        // code 0 is set for every reply that parses, so deciding whether the values are usable is
        // left to the caller.
        ResponseData.code = 0;
        return ResponseData;
    }
}
