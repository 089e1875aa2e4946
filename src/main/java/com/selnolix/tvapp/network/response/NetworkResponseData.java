/*
 * Preset failure for network errors: code and httpCode 500, with a fixed retry message.
 */
package com.selnolix.tvapp.network.response;

public class NetworkResponseData extends ResponseData {
    public NetworkResponseData(){
        errorMessage = "网络错误，请检查您的网络重试";
        httpCode = 500;
        code = 500;
    }
}
