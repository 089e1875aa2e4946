/*
 * Authenticates the device by POSTing its info JSON to the meeting service and reads back an auth
 * code, a token and an optional device record. constructRequest sends deviceInfo as the body with
 * no ut header. constructSuccessResponse fills a DeviceAuthorData and also stores the parsed info
 * in the shared DeviceInfoConstants as a side effect.
 */
package com.selnolix.tvapp.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.data.DeviceAuthorCode;
import com.selnolix.tvapp.network.data.DeviceAuthorData;
import com.selnolix.tvapp.network.data.DeviceInfo;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DeviceLoginRequest extends OKHttpRequest {

    private static final String TAG = "DeviceLoginRequest";

    /**
     * JSON text that is already serialized and is posted unchanged as the request body.
     */
    private String deviceInfo;






    public DeviceLoginRequest(String deviceInfo) {
        super(API.MEETING_API +"1/device/auth");
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {

        JSONObject jsonObject = JSON.parseObject(response);

        // A reply with no code key gives null instead of a response object.
        if (jsonObject.containsKey("code")) {
            DeviceAuthorData deviceAuthorData = new DeviceAuthorData();
            deviceAuthorData.code = jsonObject.getInteger("code");
            // With code DEVICE_NOTAUTHOR the token stays null; every other code, DEVICE_AUTHOROKO
            // included, reads it.
            if(deviceAuthorData.code != DeviceAuthorCode.DEVICE_NOTAUTHOR) {
                 deviceAuthorData.token = jsonObject.getString("token");
            }
            ResponseData responseData = new ResponseData();
            // The response code is 0 whatever the auth code is, so callers must check
            // DeviceAuthorData.code to tell an authorized device from an unauthorized one.
            responseData.code = 0;
            responseData.data = deviceAuthorData;
            JSONObject tempJsonObject = jsonObject.getJSONObject("info");
            // The info object may be absent, and the shared device record is replaced only when it
            // is present.
            if(tempJsonObject!=null){
                DeviceInfo dInfo = tempJsonObject.toJavaObject(DeviceInfo.class);
                DeviceInfoConstants.get().setDeviceInfo(dInfo);
            }
            return responseData;
        }
        return null;

    }

    @Override
    protected Request constructRequest() {
        return new Request.Builder().url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("os", "hypb")
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), deviceInfo))
                .build();
    }


}
