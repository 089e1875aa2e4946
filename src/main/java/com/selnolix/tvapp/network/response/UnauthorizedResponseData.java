/*
 * Preset result for expired authentication: httpCode is 401 while code is 500.
 */
package com.selnolix.tvapp.network.response;

public class UnauthorizedResponseData extends ResponseData {
    public UnauthorizedResponseData(){
        errorMessage = "身份认证过期，请重新认证";
        httpCode = 401;
        code = 500;
    }

}
