/*
 * Asks for a price quote for the given points, level and type with a GET that carries the platform
 * and ut headers, passing all three values as query parameters. The pay and total integers from
 * the reply are put into a PriceItemInfo, which is returned with code 0.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.PriceItemInfo;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.Request;

public class GetConferencePriceRequest extends OKHttpUTAuthorReqeuest {

    /**
     * points, level and type are fixed at construction and are read only when constructRequest
     * builds the URL.
     */
    private int points;
    private int level;
    private String type;

    private static final String TAG = "GetConferencePrice";

    public GetConferencePriceRequest(int points,int level,String type){
        super("/v1/whiteboard/price");
        this.points = points;
        this.level = level;
        this.type = type;
    }

    @Override
    protected ResponseData constructSuccessResponse(String content) {
        JSONObject result = JSON.parseObject(content);
        PriceItemInfo priceItemInfo = new PriceItemInfo();
        // Only pay and total are read. Any other keys in the body are ignored.
        priceItemInfo.pay = result.getInteger("pay");
        priceItemInfo.total = result.getInteger("total");
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.data = priceItemInfo;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String full = API.API_HOST + url;
        // The parameters are added in the order points, type, level. For example, points 10, type
        // "A" and level 2 give "?points=10&type=A&level=2". type is concatenated as is, so a null
        // type appears as the text "null".
        full += ("?points=" + points);
        full += ("&type=" + type);
        full += ("&level=" + level);
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform",API.PLATFORM)
                .addHeader("ut",API.UT)
                .get()
                .build();
    }
}
