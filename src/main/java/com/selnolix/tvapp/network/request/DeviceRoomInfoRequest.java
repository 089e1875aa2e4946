/*
 * Fetches the room bound to the authenticated device with a GET and maps the reply's nested data
 * object into a DeviceRoomInfo returned with code 0.
 */
package com.selnolix.tvapp.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.data.DeviceRoomInfo;
import com.selnolix.tvapp.network.response.ResponseData;

import okhttp3.Request;

public class DeviceRoomInfoRequest extends OKHttpRequest {

    private static final String TAG = "DeviceRoomInfoRequest";
    private String ut;

//    URL: 展示层地址/1/meeting/room
//    请求参数：NULL
//    Method: GET

    public DeviceRoomInfoRequest(String ut) {
        super(API.MEETING_API + "1/meeting/room");
        this.ut = ut;
    }

    @Override
    protected Request constructRequest() {
        return new Request.Builder().url(url)
                .addHeader("platform", "v")
                .addHeader("ut", ut)
                .addHeader("os", "hypb")
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .get()
                .build();
    }


    @Override
    protected ResponseData constructSuccessResponse(String response) {
        ResponseData ResponseData = new ResponseData();
        JSONObject jsonObject = JSON.parseObject(response);
        // Every field is read from this data object, not from the top level of the reply.
        JSONObject data = jsonObject.getJSONObject("data");
        DeviceRoomInfo deviceRoomInfo = new DeviceRoomInfo();
        deviceRoomInfo.roomNumber = data.getString("roomNumber");
        deviceRoomInfo.userId = data.getString("userId");
        deviceRoomInfo.userAccount = data.getString("userAccount");
        // roomStatus, maxPoints, createTime, expireTime and policyType are unboxed into primitive
        // fields, so each must be present in data or the conversion throws.
        deviceRoomInfo.roomStatus = data.getInteger("roomStatus");
        // Here the JSON keys differ from the field names: maxPoints fills maxPoint and username
        // fills userName.
        deviceRoomInfo.maxPoint = data.getInteger("maxPoints");
        deviceRoomInfo.userName = data.getString("username");
        deviceRoomInfo.createTime = data.getLong("createTime");
        deviceRoomInfo.expireTime = data.getLong("expireTime");
        deviceRoomInfo.policyType = data.getInteger("policyType");
        ResponseData.data = deviceRoomInfo;
        ResponseData.code = 0;
        return ResponseData;
    }
}
