/*
 * Retrieves the member's private rooms with a GET that carries the platform and ut headers, and
 * converts the JSON body into PrivateRoomData objects. Parsing first reads the server "time" and
 * computes one clock offset, which every room stores. For each room it then copies the optional
 * fields whose keys are present, reads the room config flags and points, and flattens the "good"
 * pricing into one price list. The result has code 0 and httpCode 200, with an empty list when
 * "rooms" is absent.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.PrivateRoomData;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class GetPriveRoomListRequest extends OKHttpUTAuthorReqeuest {
    private static final String TAG = "GetPriveRoomListRequest";
    public GetPriveRoomListRequest(){
        super("/v1/member/rooms");
    }

    @Override
    protected ResponseData constructSuccessResponse(String content) {
        Log.d(TAG,"get private room result::::::" + content);
        List<PrivateRoomData> privateRoomDataList = new ArrayList<>();
        JSONObject roomList = JSON.parseObject(content);
        // The body must contain "time": getLong returns null for a missing key, and unboxing that
        // null into a long throws.
        long roomServerTime = roomList.getLong("time");
        // Local clock minus server clock, in milliseconds. For example, local 1000500 and server
        // 1000000 give 500, meaning the device is ahead. Each room stores this offset next to its
        // server-side createTime and expireTime.
        long deltaTime = System.currentTimeMillis() - roomServerTime;
        if(roomList.containsKey("rooms")) {
            JSONArray rooms = roomList.getJSONArray("rooms");
            for (int i = 0; i < rooms.size(); i++) {
                JSONObject temJson =  rooms.getJSONObject(i);
                PrivateRoomData roomData = new PrivateRoomData();
                roomData.serverDeltaTime = deltaTime;
                if(temJson.containsKey("modelName")) {
                    roomData.modelName = temJson.getString("modelName");
                }
                if(temJson.containsKey("createTime")){
                    roomData.createTime = temJson.getLong("createTime");
                }
                if(temJson.containsKey("expireTime")) {
                    roomData.expireTime = temJson.getLong("expireTime");
                }
                if(temJson.containsKey("img")) {
                    roomData.bgImage = temJson.getString("img");
                }
                if(temJson.containsKey("id")) {
                    roomData.id = temJson.getString("id");
                }
                if(temJson.containsKey("isOpen")) {
                    roomData.isOpen = temJson.getBoolean("isOpen");
                }
                // modelId and roomName are read without a presence check, unlike the fields around
                // them, so a missing key leaves them null.
                roomData.modelId = temJson.getString("modelId");
                if(temJson.containsKey("roomCode")) {
                    roomData.roomCode = temJson.getString("roomCode");
                }
                if(temJson.containsKey("onceCount")) {
                    roomData.onceCount = temJson.getInteger("onceCount");
                }
                roomData.roomName = temJson.getString("roomName");
                if(temJson.containsKey("roomConfig")) {
                    JSONObject roomConfig = temJson.getJSONObject("roomConfig");
                    if(roomConfig.containsKey("supportVideo")) {
                        roomData.isSupportVideo = roomConfig.getBoolean("supportVideo");
                    }
                    if(roomConfig.containsKey("supportAudio")) {
                        roomData.isSupportAudio = roomConfig.getBoolean("supportAudio");
                    }
                    // Inside roomConfig, points is read without a presence check, while the video
                    // and audio flags are optional.
                    roomData.points = roomConfig.getInteger("points");
                }
                // price options: one "once" entry and a list of "cycle" entries, each with num and price
                if(temJson.containsKey("good") && temJson.containsKey("good")){
                    // "good" holds the pricing. Its "num" becomes hours and its "price" is copied
                    // as is.
                    JSONObject good = temJson.getJSONObject("good");
                    if(good.containsKey("once")) {
                        JSONObject once = good.getJSONObject("once");
                        // A "once" price, when present, always comes first in priceList, followed
                        // by the "cycle" entries in array order. For example, once {num 1, price
                        // 5} and cycle [{num 24, price 50}] give the list [1 hour at 5, 24 hours
                        // at 50].
                        PrivateRoomData.Price p = new PrivateRoomData.Price();
                        p.hours = once.getInteger("num");
                        p.price = once.getInteger("price");
                        roomData.priceList.add(p);
                    }
                    if(good.containsKey("cycle")){
                        JSONArray jsonArray = good.getJSONArray("cycle");
                        for(int j = 0;j < jsonArray.size();j++){
                            JSONObject cycle = jsonArray.getJSONObject(j);
                            PrivateRoomData.Price p = new PrivateRoomData.Price();
                            p.hours = cycle.getInteger("num");
                            p.price = cycle.getInteger("price");
                            roomData.priceList.add(p);
                        }
                    }

                }
                // Every element of "rooms" becomes a room in the result, even when most of its
                // optional keys are missing.
                privateRoomDataList.add(roomData);
            }
        }

        ResponseData responseData = new ResponseData();
        responseData.data = privateRoomDataList;
        responseData.code = 0;
        responseData.httpCode = 200;
        return responseData;

    }

    @Override
    protected Request constructRequest() {
        String full = API.API_HOST + url ;
        // The same GET shape as the other member requests: platform and ut headers, and no query
        // string.
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform",API.PLATFORM)
                .addHeader("ut",API.UT)
                .get()
                .build();
    }
}
