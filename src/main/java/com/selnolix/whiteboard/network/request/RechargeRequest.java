/*
 * Starts a recharge for a product by POSTing its id to the API host, with the payment type and
 * call type fixed in the query. The reply is mapped into a PayInfoData that holds the pay type,
 * the payInfo string and the total price.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.PayInfoData;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RechargeRequest extends OKHttpUTAuthorReqeuest {

    /**
     * Sent as prodId with no range check, so any int goes into the query as it is.
     */
    private int productId;
    public RechargeRequest(int productId) {
        super("/v1/recharge/");
        this.productId = productId;
    }

    /**
     * Sets code 0 without reading any code from the reply. "price" must be present, because total
     * is read from it with no presence check.
     */
    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        JSONObject jsonObject = JSON.parseObject(result);
        PayInfoData payInfo = new PayInfoData();
        payInfo.type = jsonObject.getString("type");
        payInfo.payInfo = jsonObject.getString("payInfo");
        payInfo.price = new PayInfoData.Price();
        JSONObject priceJson = jsonObject.getJSONObject("price");
        payInfo.price.total = priceJson.getDouble("total");
        responseData.data = payInfo;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API.API_HOST+url);
        // Example: productId 5 gives API_HOST/v1/recharge/?prodId=5&payType=weixin&callType=qr,
        // keeping the path's trailing slash before the query.
        urlBuilder.append("?prodId=" + productId);
        urlBuilder.append("&payType=weixin");
        urlBuilder.append("&callType=qr");
        return new Request.Builder()
                .url(urlBuilder.toString())
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();
    }


}
