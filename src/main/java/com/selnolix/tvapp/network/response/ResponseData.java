/*
 * Common request result: data holds the parsed payload and errorMessage the failure text.
 */
package com.selnolix.tvapp.network.response;

public class ResponseData{
    public int httpCode;
    public int code; // 0 成功
    public String errorMessage;
    public Object data;

    public static final int OK = 0;

    public ResponseData(){
    }

}
