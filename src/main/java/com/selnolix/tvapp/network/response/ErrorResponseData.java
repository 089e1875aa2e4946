/*
 * Failure result carrying a server code and message, always marked with HTTP 400.
 */
package com.selnolix.tvapp.network.response;

public class ErrorResponseData extends ResponseData {
    public ErrorResponseData(int code, String errorMessage){
        this.code = code;
        this.errorMessage = errorMessage;
        this.httpCode = 400;
    }

}
