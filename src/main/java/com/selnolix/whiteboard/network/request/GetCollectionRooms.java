/*
 * Lists the member's favourited rooms with a GET that carries the platform and ut headers. Each
 * element of the JSON array is mapped to a CollectionRoom with alias, roomName and roomCode. The
 * body must be a top-level JSON array. constructSuccessResponse always sets code 0, and leaves
 * data unassigned when parsing gives null.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.CollectionRoom;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class GetCollectionRooms extends OKHttpUTAuthorReqeuest{
    private static final String TAG = "GetCollectionRooms";

    public GetCollectionRooms() {
        super("/v1/member/favs");

    }

    @Override
    protected ResponseData constructSuccessResponse(String content) {
        ResponseData data = new ResponseData();
        data.code = 0;
        JSONArray jsonArray = JSON.parseArray(content);
        // When parsing yields null, for example for the JSON literal null, data is left unassigned
        // instead of being set to an empty list.
        if(jsonArray == null){
            return data;
        }else{
            List<CollectionRoom> collectionRooms = new ArrayList<>();
            for(int i = 0;i < jsonArray.size();i++){
                CollectionRoom collectionRoom = new CollectionRoom();
                JSONObject jsonTmp = jsonArray.getJSONObject(i);
                // Each of the three keys is optional. A missing key leaves that CollectionRoom
                // field at its default, and the element is still added to the list.
                if(jsonTmp.containsKey("alias")){
                    collectionRoom.alias = jsonTmp.getString("alias");
                }
                if(jsonTmp.containsKey("roomName")){
                    collectionRoom.roomName = jsonTmp.getString("roomName");
                }
                if(jsonTmp.containsKey("roomCode")){
                    collectionRoom.roomCode = jsonTmp.getString("roomCode");
                }
                collectionRooms.add(collectionRoom);
            }
            data.data = collectionRooms;
            return data;
        }

    }

    @Override
    protected Request constructRequest() {
        // The request has no query parameters. Only the platform and ut headers scope it.
        String full = API.API_HOST + url ;
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform",API.PLATFORM)
                .addHeader("ut",API.UT)
                .get()
                .build();
    }
}
