/*
 * Checks a license code against a separate license host, without the platform or ut headers the
 * other requests send, and returns the raw reply text as data with no parsing.
 */
package com.selnolix.whiteboard.network.request;

import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 授权码校验请求
 */
public class CheckLicenseRequest extends OKHttpRequest {
    private String license;

    public CheckLicenseRequest(String license) {
        super("/device/check");
        this.license = license;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {

        ResponseData responseData = new ResponseData();
        responseData.httpCode = 200;
        responseData.code = 0;
        responseData.data = response;

        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String requestURL = "https://license-server.example" + this.url;
        requestURL += ("?license=" + license);
        // A fresh currentTimeMillis value is added each time the request is built, so repeated
        // checks produce different URLs.
        requestURL += ("&timestamp=" + System.currentTimeMillis());
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();
        return request;
    }
}
