/*
 * Fetches the server configuration from a given base address and turns it into a
 * RequestAddressUtils.Address. Unlike the other requests, the full URL is fixed in the
 * constructor, so constructRequest sends a GET to it without adding any host.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;
import com.selnolix.whiteboard.utils.RequestAddressUtils;

import okhttp3.Request;

public class GetServerAddressRequest extends OKHttpRequest {

    private static final String TAG = "GetServerAddressRequest";
    public GetServerAddressRequest(String address) {
        // For a base address B the request goes to B/api/v1/config/server, so B must carry its own
        // scheme and host because nothing is prefixed later.
        super(address + "/api/v1/config/server");
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData response = new ResponseData();
        response.code = 0;
        response.httpCode = 200;
        JSONObject jsonResult = JSONObject.parseObject(result);
        // The reply must hold a config object, and its five keys fill the auth, web, api, file
        // server and websocket addresses.
        JSONObject config = jsonResult.getJSONObject("config");
        RequestAddressUtils.Address address = new RequestAddressUtils.Address();
        address.authAddress = config.getString("wh_auth");
        address.webAddress = config.getString("web_addr");
        address.apiAddress = config.getString("wh_api");
        address.localFileServerAddress = config.getString("fileServer");
        address.wsAddress = config.getString("wh_ws");
        response.data = address;
        return response;
    }

    @Override
    protected Request constructRequest() {

        String url = this.url;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .get()
                .build();
        return request;
    }
}
