/*
 * Sets a new nickname with an authenticated PUT whose body is a one-key JSON object. The reply
 * body is ignored and reported as code 0.
 */
package com.selnolix.tvapp.network.request;

import com.alibaba.fastjson.JSON;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.response.ResponseData;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DeviceRenameRequest extends OKHttpRequest {

    private static final String TAG = "DeviceRenameRequest";
    private String ut;
    private String nickName;

//    URL: 展示层地址/1/user/nickname
//    请求参数: nickname
//    Method: PUT

    public DeviceRenameRequest(String ut, String nickName) {
        super(API.USER_API + "1/user/nickname");
        this.ut = ut;
        this.nickName = nickName;
    }


    @Override
    protected ResponseData constructSuccessResponse(String response) {
        ResponseData ResponseData = new ResponseData();
        ResponseData.code = 0;
        return ResponseData;
    }

    /**
     * Builds the same body as constructRequest without making a request: nickName "Hall A" gives
     * {"nickname":"Hall A"}.
     */
    public static String getNickName(String nickName){
        Map<String,String> map = new HashMap<>();
        map.put("nickname",nickName);
        return JSON.toJSONString(map);
    }

    @Override
    protected Request constructRequest() {
        // The body is rebuilt on each call from the nickName set in the constructor.
        Map<String,String> map = (Map)new HashMap<String,String>();
        map.put("nickname",nickName);
        String postData = JSON.toJSONString(map);
        return new Request.Builder().url(url)
                .addHeader("ut",ut)
                .addHeader("platform", "v")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("os", "hypb")
                .put(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), postData))
                .build();
    }
}
