/*
 * Runs HTTP calls and turns each result into ResponseData. Subclasses build the okhttp3 request
 * and parse successful bodies. This class executes the call, either blocking in syncRequest or
 * queued in request with itself as the OkHttp callback, and parses error bodies as JSON with code
 * and desc. Network failures become NetworkResponseData on both paths.
 */
package com.selnolix.whiteboard.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.response.ErrorResponseData;
import com.selnolix.whiteboard.network.response.NetworkResponseData;
import com.selnolix.whiteboard.network.response.RequestErrorCodeMap;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.io.IOException;
import java.util.concurrent.TimeUnit;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public abstract class OKHttpRequest implements Request, Callback {
    private static final String TAG = OKHttpRequest.class.getSimpleName();
    protected String url;
    /**
     * Set by request and read by onResponse and onFailure on OkHttp's callback thread; the token
     * subclass reuses it to repeat a call.
     */
    protected RequestCallback requestCallback;

    public OKHttpRequest(String url) {
        super();
        this.url = url;
    }

    @Override
    public ResponseData syncRequest() {

        okhttp3.Request request = constructRequest();
        // A new client with default timeouts, not the 60-second ones used by request.
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return new NetworkResponseData();
        }
        try {
            if (!response.isSuccessful()) {
                // Non-2xx bodies go to the error parser, and the HTTP status is copied on top so
                // callers can test httpCode.
                ResponseData responseData = constructErrorResponse(response.body().string());
                responseData.httpCode = response.code();
                return responseData;
            } else {
                ResponseData responseData = constructSuccessResponse(response.body().string());
                return responseData;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when reading the body failed.
        return new NetworkResponseData();
    }

    @Override
    public void request(RequestCallback callback)
    {
        this.requestCallback = callback;
        okhttp3.Request request = constructRequest();
        OkHttpClient okHttpClient;
        OkHttpClient.Builder httpClientBuilder = OKHttpBuilderUtil.getOKHttpBuilder();
        // Each call builds its own client with 60-second connect and read timeouts.
        okHttpClient = httpClientBuilder.connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (requestCallback != null)
            requestCallback.onResponse(new NetworkResponseData());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body;
        try {
            // The body can be read only once, so it is read here before branching; a read failure
            // is reported like a network failure.
            body = response.body().string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        if (!response.isSuccessful()) {
            ResponseData responseData = constructErrorResponse(body);
            responseData.httpCode = response.code();
            // On the queued path only, a 401 replaces whatever message the body gave with a
            // login-expired text.
            if (responseData.httpCode == 401)
            {
                responseData.errorMessage = "登录已过期";
            }
            if (requestCallback != null)
                requestCallback.onResponse(responseData);
        } else {
            ResponseData data = constructSuccessResponse(body);
            if (requestCallback != null) {
                requestCallback.onResponse(data);
            }
        }
    }

    protected abstract ResponseData constructSuccessResponse(String response);

    /**
     * Example: body {"code":5,"desc":"x"} with no mapped text for 5 gives ErrorResponseData(5,
     * "x"); mapped text wins over desc, and "未知错误" is used when neither exists.
     */
    protected ResponseData constructErrorResponse(String s)
    {
        JSONObject responseObj;
        try {
            responseObj = JSON.parseObject(s);
        } catch (JSONException e) {
            // A body that is not JSON is reported as a network failure.
            return new NetworkResponseData();
        }
        if (responseObj == null)
            return new NetworkResponseData();
        if (responseObj.containsKey("code")) {
            int code = responseObj.getInteger("code");
            String realMessage = RequestErrorCodeMap.errorMap.get(code);
            if (realMessage == null || realMessage.equals(""))
            {
                if (responseObj.containsKey("desc")) {
                    realMessage = responseObj.getString("desc");
                }
                else {
                    realMessage = "未知错误";
                }
            }
            ErrorResponseData responseData = new ErrorResponseData(code, realMessage);
            return responseData;
        }
        // JSON without a code field maps to code 1 with the unknown-error text.
        return new ErrorResponseData(1, "未知错误");
    }

    /**
     * Called again on every request or syncRequest, so a subclass builds a new request each time.
     */
    protected abstract okhttp3.Request constructRequest();
}
