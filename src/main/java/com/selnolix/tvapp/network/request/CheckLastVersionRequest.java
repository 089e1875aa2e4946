/*
 * Asks the user service for the newest app version of a terminal type and turns the JSON reply
 * into a LastVersionData. The constructor completes the URL with the terminalType query, and
 * constructRequest sends a GET with constant headers. constructSuccessResponse copies the reply
 * fields into the result with code 0, and answers with error code 1 on a null or empty body or on
 * any parse failure.
 */
package com.selnolix.tvapp.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.data.LastVersionData;
import com.selnolix.tvapp.network.response.ErrorResponseData;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.Request;

public class CheckLastVersionRequest extends OKHttpRequest {

    private static final String TAG = "CheckLastVersionRequest";

    public CheckLastVersionRequest(int terminalType) {
        super(API.USER_API + "1/user/lastversion");
        // The query is appended after super has set the base URL: terminalType 2 gives
        // .../1/user/lastversion?terminalType=2.
        this.url = this.url + "?terminalType=" + terminalType;
    }

    @Override
    protected Request constructRequest() {
        return new Request.Builder().url(url).addHeader("ut", "aaaaaa")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("os", "hypb")
                .get().build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {

        Log.d(TAG, "constructSuccessResponse:::::" + response);

        if (response != null && !"".equals(response)) {

            try {
                JSONObject jsonObject = (JSONObject) JSON.parse(response);
                LastVersionData lastVersionData = new LastVersionData();
                lastVersionData.createTime = jsonObject.getString("createTime");
                lastVersionData.filename = jsonObject.getString("filename");
                lastVersionData.fileUrl = jsonObject.getString("fileurl");
                // getInteger returns an Integer that is unboxed into an int, so an absent id,
                // terminalType or updateForce throws, and the catch turns that into the error
                // response.
                lastVersionData.id = jsonObject.getInteger("id");
                lastVersionData.terminalType = jsonObject.getInteger("terminalType");
                lastVersionData.updateForce = jsonObject.getInteger("updateForce");
                lastVersionData.updateLog = jsonObject.getString("updateLog");
                lastVersionData.version = jsonObject.getString("version");
                ResponseData responseData = new ResponseData();
                responseData.code = 0;
                responseData.data = lastVersionData;
                return responseData;
            } catch (Exception ex) {
                return new ErrorResponseData(1, "未知错误");
            }
        } else {
            return new ErrorResponseData(1, "未知错误");
        }

    }


}
