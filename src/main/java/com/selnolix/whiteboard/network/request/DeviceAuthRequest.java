/*
 * Authenticates the device by hardware id. It posts the device info and maps the reply into a
 * UserInfo holding the account fields and the token. Both the synchronous path and the
 * asynchronous onResponse path pass a successful result to DeviceAuthStaticCallback; the
 * asynchronous path then forwards it to requestCallback. A failure while reading or parsing the
 * body becomes a NetworkResponseData, so a set requestCallback still receives a result.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.DeviceAuthStaticCallback;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.data.UserInfo;
import com.selnolix.whiteboard.network.response.NetworkResponseData;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 设备认证请求
 */
public class DeviceAuthRequest extends OKHttpRequest {
    private static final String TAG = "DeviceAuthRequest";
    private String hdId;

    public DeviceAuthRequest(String hdId) {
        super("/v1/device/auth2");
        this.hdId = hdId;
    }

    @Override
    public ResponseData syncRequest() {
        // The static callback is called only when the inherited synchronous call reports code 0;
        // the result goes back to the caller either way.
        ResponseData responseData = super.syncRequest();
        if (responseData.code == 0) {
            DeviceAuthStaticCallback.get(null).onResponse(responseData);
        }
        return responseData;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx reply goes to constructErrorResponse, and its httpCode is then replaced with
        // the real status, for example 401.
        if (!response.isSuccessful()) {
            try {
                String responseStr = response.body().string();
                ResponseData errorData = constructErrorResponse(responseStr);
                errorData.httpCode = response.code();
                if (requestCallback != null) {
                    requestCallback.onResponse(errorData);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when reading or parsing the body throws, including inside
                // requestCallback itself; callers then get a NetworkResponseData.
                NetworkResponseData networkResponseData = new NetworkResponseData();
                if (requestCallback != null) {
                    requestCallback.onResponse(networkResponseData);
                }
            }
        } else {
            try {
                String responseStr = response.body().string();
                ResponseData successData = constructSuccessResponse(responseStr);
                // constructSuccessResponse always sets code 0, so this check passes whenever
                // parsing succeeds. The static callback runs before requestCallback; if it throws,
                // requestCallback gets a NetworkResponseData instead of the user data.
                if (successData.code == 0) {
                    DeviceAuthStaticCallback.get(null).onResponse(successData);
                }
                if (requestCallback != null) {
                    requestCallback.onResponse(successData);
                }
            } catch (Exception e) {
                e.printStackTrace();
                NetworkResponseData networkResponseData = new NetworkResponseData();
                if (requestCallback != null) {
                    requestCallback.onResponse(networkResponseData);
                }
            }
        }
    }

    @Override
    protected Request constructRequest() {
        String requestURL = API.API_HOST + this.url;
        // hdId is appended as given; md5 and timestamp each take a fresh currentTimeMillis value
        // when the request is built.
        requestURL += ("?hdId=" + hdId);
        requestURL += ("&md5=" + System.currentTimeMillis());
        requestURL += ("&timestamp=" + System.currentTimeMillis());
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), API.DEVICEINFO))
                .build();

        return request;
    }

    @Override
    protected  ResponseData constructSuccessResponse(String response) {
        ResponseData responseData = new ResponseData();
        JSONObject responseObj = JSON.parseObject(response);
        responseData.httpCode = 200;
        responseData.code = 0;
        UserInfo userInfo = new UserInfo();
        // Without a user object, the account fields keep their UserInfo defaults. Inside it,
        // balance, totalCost, asset and integral are unboxed into ints and so must be present.
        if (responseObj.containsKey("user")) {
            JSONObject userJSON = responseObj.getJSONObject("user");
            userInfo.balance = userJSON.getInteger("balance");
            userInfo.nickName = userJSON.getString("nickname");
            userInfo.totalCost = userJSON.getInteger("totalCost");
            // The server's "username" fills id, and its "id" fills uuId.
            userInfo.id = userJSON.getString("username");
            userInfo.aserts = userJSON.getInteger("asset");
            userInfo.integral = userJSON.getInteger("integral");
            userInfo.uuId = userJSON.getString("id");
        }

        // These three keys are read whether or not user exists; a missing key yields null and
        // replaces the empty-string default.
        userInfo.adminPage = responseObj.getString("admin_page");
        userInfo.adminPageAssertLog = responseObj.getString("admin_page_asset_log");
        userInfo.token = responseObj.getString("token");
        responseData.data = userInfo;
        return responseData;
    }
}
