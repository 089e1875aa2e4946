/*
 * Fetches the recharge products with a plain GET and turns the returned JSON array into a list of
 * RechageItemInfo objects. constructRequest builds the call from API_HOST and the fixed path.
 * constructSuccessResponse maps each array element field by field and wraps the list in a
 * ResponseData with code 0.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.data.RechageItemInfo;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class GetRechargeProductsRequest extends OKHttpRequest {

    private static final String TAG = "GetRechargeProducts";
    public GetRechargeProductsRequest() {
        super("/v1/recharge/products");
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        JSONArray array = JSON.parseArray(result);
        List<RechageItemInfo> rechageItemInfoList = new ArrayList<>();
        // Each element must be an object whose coins, price, id and welfare are copied by key, so
        // an array of three objects yields a three-item list in the same order.
        for(int i = 0; i < array.size(); i++){
            JSONObject object = array.getJSONObject(i);
            RechageItemInfo rechageItemInfo = new RechageItemInfo();
            rechageItemInfo.coins = object.getInteger("coins");
            rechageItemInfo.price = object.getInteger("price");
            rechageItemInfo.id = object.getInteger("id");
            rechageItemInfo.welfare = object.getInteger("welfare");
            rechageItemInfoList.add(rechageItemInfo);
        }
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.data = rechageItemInfoList;

        return responseData;
    }

    @Override
    protected Request constructRequest() {
        // Only a Content-Type header is added, so this request carries neither a ut nor a platform
        // header.
        String url = API.API_HOST + this.url;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .get()
                .build();
        return request;
    }
}
