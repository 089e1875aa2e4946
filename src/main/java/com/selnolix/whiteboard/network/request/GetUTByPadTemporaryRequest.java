/*
 * Gets a user token from a finger value by POSTing an empty JSON object to the auth service. The
 * request carries the platform header but no ut header. The reply yields a UserInfo with the token
 * and, when present, the user's name and id.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.data.UserInfo;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GetUTByPadTemporaryRequest extends OKHttpRequest {

    private final String TAG = "GetUTByPadTemporary";
    public GetUTByPadTemporaryRequest(String finger) {
        // The finger value is placed in the query string without encoding.
        super("/auth//1/user/fingerauth?finger=" + finger);
    }

    @Override
    protected Request constructRequest() {
        String url = API.HOST_STARTER + API.HOST + this.url;
        // Logs the host parts and the resulting address, not the request or reply body.
        Log.d(TAG, " API_HOST: " + API.API_HOST + " API.HOST_STARTER: " + API.HOST_STARTER + "targetUrl: " + url);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{" +
                "}");

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .post(requestBody)
                .build();
        return request;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        // the response carries the user token, so its content is not logged
        Log.d(TAG, " result received");

        ResponseData response = new ResponseData();

        JSONObject jsonObject = JSON.parseObject(result);
        response.httpCode = 200;
        response.code = 0;
        UserInfo userInfo = new UserInfo();
        // Without a user object the name and id stay unset and only the token is filled.
        if(jsonObject.containsKey("user")){
            JSONObject user = jsonObject.getJSONObject("user");
            userInfo.nickName = user.getString("name");
            userInfo.uuId = user.getString("id");
        }

        // A missing token key leaves the token null.
        userInfo.token = jsonObject.getString("token");
        response.data = userInfo;

        return response;
    }
}
