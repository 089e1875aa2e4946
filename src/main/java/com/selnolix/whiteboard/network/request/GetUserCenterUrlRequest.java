/*
 * Fetches a user centre address with an authorised GET to the auth host and returns it with its
 * expiry in a UserCenterUrlData. The ut and platform headers come from the shared API values, and
 * the reply is reported as code 0 whatever it contains.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.UserCenterUrlData;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.Request;

public class GetUserCenterUrlRequest extends OKHttpUTAuthorReqeuest{

    private static final String TAG = "GetUserCenterUrlRequest";

    public GetUserCenterUrlRequest(){
        super("/1/user/p2w/out");
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        Log.d(TAG, "GetUserCenterUrlRequest:::::::" + result);
        ResponseData data = new ResponseData();
        data.code = 0;
        JSONObject jsonObject = JSON.parseObject(result);
        UserCenterUrlData userCenterUrlData = new UserCenterUrlData();
        userCenterUrlData.url = jsonObject.getString("url");
        // getIntValue yields 0 when expire is missing or null, so an absent expiry reads as 0
        // rather than failing.
        userCenterUrlData.expire = jsonObject.getIntValue("expire");;
        data.data = userCenterUrlData;
        return data;
    }

    @Override
    protected Request constructRequest() {
        // This path goes to AUTH_HOST rather than API_HOST, giving AUTH_HOST + /1/user/p2w/out.
        String url = API.AUTH_HOST + this.url;

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .get()
                .build();

        return request;
    }
}
