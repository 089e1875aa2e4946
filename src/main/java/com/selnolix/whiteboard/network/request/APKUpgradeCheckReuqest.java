/*
 * Asks the server for an app update by posting the device info, and turns the reply into a
 * ResponseData. A reply with an apkInfo object yields an APKUpgradeCheckResponseData as data.
 * Every reply that parses is reported with code 0 and HTTP 200, so callers tell "update available"
 * from "none" by whether data was set.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.data.APKUpgradeCheckResponseData;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class APKUpgradeCheckReuqest extends OKHttpRequest {
    private static final String TAG = "APKUpgradeCheckReuqest";
    private int version;

    public APKUpgradeCheckReuqest(int version) {
        super("/v1/device/update");
        this.version = version;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {
        Log.d(TAG, "apk check result:::::::" + response);
        ResponseData responseData = new ResponseData();
        JSONObject json = JSON.parseObject(response);
        responseData.httpCode = 200;
        responseData.code = 0;
        // Without apkInfo, data is left unset, and that is how a no-update reply reaches the
        // caller.
        if (json.containsKey("apkInfo")) {
            APKUpgradeCheckResponseData data = new APKUpgradeCheckResponseData();
            JSONObject apkInfoJson = json.getJSONObject("apkInfo");
            // version and file are read with no presence check; versionStr, updateInfo and
            // forceUpdate are optional and keep the data object's defaults when absent.
            data.version = apkInfoJson.getInteger("version");
            if (apkInfoJson.containsKey("versionStr")) {
                data.versionStr = apkInfoJson.getString("versionStr");
            }
            data.file = apkInfoJson.getString("file");
            if (apkInfoJson.containsKey("updateInfo")) {
                data.updateInfo = apkInfoJson.getString("updateInfo");
            }
            if (apkInfoJson.containsKey("forceUpdate")) {
                data.forceUpdate = apkInfoJson.getBoolean("forceUpdate");
            }
            responseData.data = data;
        }
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        // Posts API.DEVICEINFO as the body with only the platform header, and no ut token.
        String url = API.API_HOST + this.url;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), API.DEVICEINFO))
                .build();

        return request;
    }
}
