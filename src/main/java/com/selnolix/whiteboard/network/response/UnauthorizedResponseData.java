/*
 * Stands for expired authentication with a fixed re-authenticate message and HTTP status 401; its
 * app-level code is 500, the same as a network failure.
 */
package com.selnolix.whiteboard.network.response;

public class UnauthorizedResponseData extends ResponseData{
    public UnauthorizedResponseData() {
        this.errorMessage = "身份认证过期，请重新认证";
        this.httpCode = 401;
        this.code = 500;
    }
}
