/*
 * A plain result holder with public fields for the app-level code, an untyped payload, an error
 * message and the HTTP status.
 */
package com.selnolix.whiteboard.network.response;

public class ResponseData {

    public int code;
    public Object data;
    public String errorMessage;
    public int httpCode;
}
