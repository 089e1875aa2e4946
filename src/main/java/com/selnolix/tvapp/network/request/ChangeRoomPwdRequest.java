/*
 * Changes a meeting room's password with a GET that sends the room number and new password as
 * query parameters and the ut value as a header. The constructor builds the URL once,
 * constructRequest turns it into the call, and constructSuccessResponse reports code 0 for any
 * non-empty body that parses as a JSON object. Any other reply gives error code 1.
 */
package com.selnolix.tvapp.network.request;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.response.ErrorResponseData;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.Request;

public class ChangeRoomPwdRequest extends OKHttpRequest {

    private static final String TAG = "ChangeRoomPwdRequest";
    private String ut;

//
//    "URL": "展示层地址/1/meeting/pwd?roomNum=会议号&pwd=新密码"
//    "Method": "GET"

    public ChangeRoomPwdRequest(String ut,String roomNumber, String pwd) {
        // Only pwd is encoded, so a password like "a b&c" is sent as a%20b%26c and cannot split
        // the query string; roomNumber is inserted exactly as given.
        super(API.MEETING_API + "1/meeting/pwd?roomNum="+roomNumber+"&pwd="+Uri.encode(pwd));
        this.ut = ut;
    }



    @Override
    protected Request constructRequest() {
        return new Request.Builder().url(url)
                .addHeader("platform","v")
                .addHeader("ut",ut)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("os", "hypb")
                .get()
                .build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {

        Log.d(TAG, "constructSuccessResponse:::::" + response);

        if (response != null && !"".equals(response)) {

            try {
                // The parsed object is never read; parsing only checks that the body is a JSON
                // object. Malformed JSON, or a body that parses to something other than an object
                // and so fails the cast, ends up in the catch below.
                JSONObject jsonObject = (JSONObject) JSON.parse(response);
                ResponseData responseData = new ResponseData();
                responseData.code = 0;
                return responseData;
            } catch (Exception ex) {
                return new ErrorResponseData(1, "未知错误");
            }
        } else {
            return new ErrorResponseData(1, "未知错误");
        }

    }
}
