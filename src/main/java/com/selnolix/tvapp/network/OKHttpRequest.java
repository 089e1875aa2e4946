/*
 * Base for HTTP requests: subclasses supply the okhttp3 request and parse a success body, and this
 * class sends the request and maps the outcome to a ResponseData. syncRequest blocks and returns
 * the result; request enqueues the call and reports to the stored RequestCallback through OkHttp's
 * onFailure and onResponse. Transport failures become a NetworkResponseData, non-2xx replies go
 * through constructErrorResponse, and cancel stops the pending asynchronous call.
 */
package com.selnolix.tvapp.network;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.tvapp.network.response.ErrorResponseData;
import com.selnolix.tvapp.network.response.NetworkResponseData;
import com.selnolix.tvapp.network.response.RequestErrorCodeMap;
import com.selnolix.tvapp.network.response.ResponseData;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public abstract class OKHttpRequest implements Request, Callback {

    private static final String TAG = "OKHttpRequest";

    protected RequestCallback requestCallback;
    protected String url;
    /**
     * Holds only the latest asynchronous call; request sets it and cancel clears it.
     */
    protected Call requestCall;

    public OKHttpRequest(String url) {
        this.url = url;
    }

    protected abstract ResponseData constructSuccessResponse(String response);

    /**
     * Called on every syncRequest and request invocation, so it should build a fresh request each
     * time.
     */
    protected abstract okhttp3.Request constructRequest();

    @Override
    public ResponseData syncRequest() {
        okhttp3.Request request = constructRequest();
        // This client has OkHttp's default timeouts, not the 60-second ones that request sets.
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        Response response;
        try {
            // Blocks the calling thread until the response arrives or the call fails.
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return new NetworkResponseData();
        }
        try {
            if (!response.isSuccessful()) {
                // The body is read once here, since an OkHttp body can't be read twice; the HTTP
                // status is then attached to the parsed error.
                ResponseData responseData = constructErrorResponse(response.body().string());
                responseData.httpCode = response.code();
                return responseData;
            }
            return constructSuccessResponse(response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new NetworkResponseData();
    }

    @Override
    public void request(RequestCallback requestCallback) {
        // Stored before enqueuing so the callbacks below can reach it; a later call to request
        // replaces it.
        this.requestCallback = requestCallback;
        okhttp3.Request request = constructRequest();
        requestCall = OKHttpBuilderUtil.getOKHttpBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                .build().newCall(request);
        // Results arrive on an OkHttp worker thread, not on the caller's thread.
        requestCall.enqueue(this);
    }

    @Override
    public void cancel() {
        if (requestCall != null) {
            requestCall.cancel();
        }
        // Cleared even when no call was pending, so calling cancel twice does nothing more.
        requestCall = null;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "onFailure::::::");
        if (requestCallback != null) {
            // A cancelled call also ends up here, so the callback still receives a
            // NetworkResponseData after cancel.
            requestCallback.onResponse(new NetworkResponseData());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String result;
        try {
            result = response.body().string();
        } catch (IOException e) {
            // A failure while reading the body is handled like a transport failure.
            onFailure(call, e);
            return;
        }
        ResponseData responseData;
        if (!response.isSuccessful()) {
            Log.d(TAG, "response.failed()::::::" + result);
            responseData = constructErrorResponse(result);
            responseData.httpCode = response.code();
            // For a 401, this fixed login-expired text replaces whatever message
            // constructErrorResponse derived.
            if (responseData.httpCode == 401) {
                responseData.errorMessage = "登录已过期";
            }
            if (requestCallback != null) {
                requestCallback.onResponse(responseData);
            }
        } else {
            Log.d(TAG, "response.isSuccessful()::::::" + result);
            responseData = constructSuccessResponse(result);
            if (requestCallback != null) {
                requestCallback.onResponse(responseData);
            }
        }
    }

    // 服务器异常或者平台错误码
    protected ResponseData constructErrorResponse(String error) {
        // 服务器异常等，无错误码返回 错误信息从数组中获取
        try {
            // Example: {"code":5} with no map entry and no desc gives ErrorResponseData(5,
            // "未知错误"); non-JSON text throws JSONException and gives code 1 with "服务器异常". A null
            // parse result gives NetworkResponseData.
            JSONObject data = JSON.parseObject(error);
            if (data == null) {
                return new NetworkResponseData();
            } else {
                if (!data.containsKey("code")) {
                    // A JSON body without "code" is reported with code 1.
                    return new ErrorResponseData(1, "未知错误");
                }
                int code = data.getInteger("code");
                String errorMessage = RequestErrorCodeMap.errorMap.get(code);
                // Lookup order: the mapped message for the code, then the server's desc field,
                // then the generic unknown-error text.
                if (errorMessage == null || errorMessage.equals("")) {
                    // 获取失败 返回未知错误 或者 服务器发送的错误内容
                    if (data.containsKey("desc")) {
                        errorMessage = data.getString("desc");
                    } else
                        errorMessage = "未知错误";
                }
                return new ErrorResponseData(code, errorMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new ErrorResponseData(1, "服务器异常");
        }
    }
}
