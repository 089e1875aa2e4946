/*
 * Asks the IM service for a connection address and token for a given client. constructRequest
 * posts the client id as JSON with the token in the ut header. constructSuccessResponse reads
 * code, im_addr and im_token into a WSConnectData, which it wraps in a ResponseData.
 */
package com.selnolix.tvapp.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.data.WSConnectData;
import com.selnolix.tvapp.network.response.ResponseData;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class WsConnectRequest extends OKHttpRequest{
    private final static String TAG = "WsConnectRequest";
    private String token;
    private String clientId;
    public  WsConnectRequest(String token, String clientId){
        super(API.IM_API + "1/im/requestConnect");
        this.clientId = clientId;
        this.token = token;
    }
    @Override
    protected ResponseData constructSuccessResponse(String response) {
        final String extraTag = "constructSuccessResponse";
        // the response carries the IM token, so only its length is logged
        Log.d(TAG, extraTag + ":::::::length=" + (response == null ? 0 : response.length()));
        JSONObject jsonobject = JSON.parseObject(response);
        WSConnectData wsConnectData = new WSConnectData();
        wsConnectData.code = jsonobject.getInteger("code");
        // Address and token are copied only when their keys are present; otherwise those fields
        // keep their defaults.
        if(jsonobject.containsKey("im_addr")){
            wsConnectData.imAddress = jsonobject.getString("im_addr");
        }
        if(jsonobject.containsKey("im_token")){
            wsConnectData.imToken = jsonobject.getString("im_token");
        }
        ResponseData responseData = new ResponseData();
        // The wrapper is always OK, so the caller must read wsConnectData.code to learn whether
        // the server granted the connection.
        responseData.code = ResponseData.OK;
        responseData.data = wsConnectData;
        return responseData;
    }

    @Override
    protected Request constructRequest() {

        // The body is built with fastjson from a one-entry map, giving for example
        // {"clientId":"tv-01"}.
        Map<String, String> map = new HashMap<String, String>();
        map.put("clientId", clientId);
        String postData = JSON.toJSONString(map);
        // token must be non-null, since OkHttp rejects a null header value.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("ut", token)
                .addHeader("platform", "v")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), postData))
                .build();

        return request;

    }
}
