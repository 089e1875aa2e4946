/*
 * Stands for a network failure with a fixed message asking the user to check the network and
 * retry; both code and HTTP status are 500.
 */
package com.selnolix.whiteboard.network.response;

public class NetworkResponseData extends ResponseData{
    public NetworkResponseData() {
        this.errorMessage = "网络错误，请检查您的网络重试";
        this.httpCode = 500;
        this.code = 500;
    }
}
