/*
 * Reports the device's online status to the meeting service with an authenticated GET. The reply
 * body is only logged, so any reply passed to constructSuccessResponse becomes code 0.
 */
package com.selnolix.tvapp.network.request;

import android.util.Log;

import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.Request;

public class DeviceHeartBeatRequest extends OKHttpRequest {

    private static final String TAG = "DeviceHeartBeatRequest";
    private String ut;


//    "URL": "展示层地址/1/device/在线状态/heartbeat"
//    "Method": "GET"


    public DeviceHeartBeatRequest(String ut, int terminalStatus) {
        super(API.MEETING_API + "1/device/{status}/heartbeat");
        // The status is placed in the path, not the query: terminalStatus 1 turns
        // .../1/device/{status}/heartbeat into .../1/device/1/heartbeat.
        url = url.replace("{status}", terminalStatus + "");
        this.ut = ut;

    }

    @Override
    protected Request constructRequest() {
        return new Request.Builder().url(url)
                .addHeader("platform","v")
                .addHeader("ut",ut)
                .addHeader("os", "hypb")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .get().build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {

        Log.d(TAG, "constructSuccessResponse:::::" + response);

        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        return responseData;

    }
}
