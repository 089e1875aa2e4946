/*
 * Builds a failed result from the caller's code and message, and always sets HTTP status 400.
 */
package com.selnolix.whiteboard.network.response;

public class ErrorResponseData extends ResponseData{
    public ErrorResponseData(int code, String errorMsg) {
        this.code = code;
        this.errorMessage = errorMsg;
        this.httpCode = 400;

    }
}
