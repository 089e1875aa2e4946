/*
 * Fetches the available price modes with a GET that carries no platform or ut header. It turns the
 * "mode" array of the JSON body into a list of PriceMode objects, each with a code and a name. The
 * returned ResponseData has httpCode 200 and the list as data. code is not assigned here.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;
import com.selnolix.whiteboard.remote.data.PriceMode;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class GetConferencePriceItems extends OKHttpRequest {
    private static final String TAG = "GetConferencePriceItems";

    public GetConferencePriceItems(){
        super("/v1/whiteboard/price/items");
    }


    @Override
    protected Request constructRequest() {
        // Only Content-Type is added, unlike the requests in this package that also send the
        // platform and ut headers.
        String full = API.API_HOST + url;
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .get()
                .build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String contet) {
        ResponseData responseData = new ResponseData();
        responseData.httpCode = 200;
        // The raw body is logged at error level before it is parsed.
        Log.e(TAG,"get price item::::::::" + contet);
        JSONObject jsonObject = JSON.parseObject(contet);
        // The body must contain a "mode" array. getJSONArray returns null for a missing key, and
        // the loop's size() call then throws.
        JSONArray priceItems = jsonObject.getJSONArray("mode");
        List<PriceMode> priceModes = new ArrayList<>();
        for(int i = 0;i < priceItems.size();i++){
            JSONObject jsonItem = priceItems.getJSONObject(i);
            PriceMode priceMode = new PriceMode();
            // Modes keep the order of the array. Each mode copies only its code and name.
            priceMode.code = jsonItem.getString("code");
            priceMode.name = jsonItem.getString("name");
            priceModes.add(priceMode);
        }
        responseData.data = priceModes;
        return responseData;
    }

}
