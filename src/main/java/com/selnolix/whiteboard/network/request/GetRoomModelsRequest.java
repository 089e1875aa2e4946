/*
 * Fetches the conference room models with an authorised GET and converts the JSON array into
 * ConferenceRoomModel objects. Each model gets its id, name and config string, plus a goods map
 * holding up to two price plans keyed once and cycle. The ut and platform headers come from the
 * shared API values, so the token must already be set there before the request is built.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.ConferenceRoomModel;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

public class GetRoomModelsRequest extends OKHttpUTAuthorReqeuest {

    public GetRoomModelsRequest() {
        super("/v1/room/models");
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData response = new ResponseData();

        List<ConferenceRoomModel> roomModels = new ArrayList<>();

        JSONArray jsonArray = JSON.parseArray(result);
        for(int i = 0; i < jsonArray.size(); i++){
            JSONObject object = jsonArray.getJSONObject(i);
            ConferenceRoomModel roomModel = new ConferenceRoomModel();
            roomModel.config = object.getString("configStr");
            roomModel.name = object.getString("name");
            roomModel.id = object.getInteger("id");
            // The map is created even when no goods key exists, so callers get an empty map rather
            // than null.
            roomModel.goods = new HashMap<>();
            // A model whose goods object has neither key still ends up with an empty map.
            if(object.containsKey("goods")){
                JSONObject goods = object.getJSONObject("goods");
                // The once entry is a single object, so its plan always holds exactly one Price,
                // with num stored as hours.
                if(goods.containsKey("once")){
                    ConferenceRoomModel.Good good = new ConferenceRoomModel.Good();
                    good.typeName = "once";
                    good.priceList = new ArrayList<>();
                    JSONObject onceObject = goods.getJSONObject("once");
                    ConferenceRoomModel.Price price = new ConferenceRoomModel.Price();
                    price.hours = onceObject.getInteger("num");
                    price.price = onceObject.getInteger("price");
                    good.priceList.add(price);
                    roomModel.goods.put("once", good);
                }
                // The cycle entry is an array giving one Price per element; for
                // [{num:10,price:100},{num:20,price:180}] the plan lists hours 10 at 100 and then
                // 20 at 180, in array order.
                if(goods.containsKey("cycle")){
                    JSONArray cycleArr = goods.getJSONArray("cycle");
                    ConferenceRoomModel.Good good = new ConferenceRoomModel.Good();
                    good.typeName = "cycle";
                    good.priceList = new ArrayList<>();
                    for(int k = 0; k < cycleArr.size(); k++){
                        JSONObject cycleObj = cycleArr.getJSONObject(k);
                        ConferenceRoomModel.Price price = new ConferenceRoomModel.Price();
                        price.hours = cycleObj.getInteger("num");
                        price.price = cycleObj.getInteger("price");
                        good.priceList.add(price);
                    }

                    roomModel.goods.put("cycle", good);
                }
            }
            roomModels.add(roomModel);
        }

        response.code = 0;
        response.data = roomModels;
        response.httpCode = 200;
        return response;
    }


    @Override
    protected Request constructRequest() {

        String url = API.API_HOST + this.url;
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
