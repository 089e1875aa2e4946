/*
 * Requests a device license with a POST to "/device/auth" on a fixed host. The device identifiers
 * go in the query string and the body is an empty JSON object. On success the raw body text is
 * returned unparsed as data, with code 0 and httpCode 200.
 */
package com.selnolix.whiteboard.network.request;

import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GetLicenseRequest extends OKHttpRequest {
    private static final String TAG = "GetLicenseRequest";
    private String hdId = "";
    private String hdToken = "";
    private String appId = "";
    private String hdInfo = "";
    private String chipId = "";
    public GetLicenseRequest(String hdId,String hdToken,String appId,String hdInfo,String chipId){
        super("/device/auth");
        this.hdId = hdId;
        this.hdToken = hdToken;
        this.appId = appId;
        this.hdInfo = hdInfo;
        this.chipId = chipId;
    }


    @Override
    protected ResponseData constructSuccessResponse(String content) {
        ResponseData responseData = new ResponseData();
        responseData.httpCode = 200;
        responseData.code = 0;
        // The license content is passed through as the unparsed response string.
        responseData.data = content;
        return  responseData;
    }

    @Override
    protected Request constructRequest() {
        String full = "http://tvwb.example" + url;
        // hdId and chipId (sent as hdId2) are always included, while appId and token are added
        // only when they are non-null and non-empty. For example, appId "" and token "t" give
        // "?hdId=X&token=t&hdId2=Y". The values are concatenated without URL encoding.
        full += ("?hdId=" + hdId);
        if(appId != null && !appId.equals("")) {
            full += ("&appId=" + appId);
        }
        if(hdToken != null && !hdToken.equals("")){
            full += ("&token=" + hdToken);
        }

        full += ("&hdId2=" + chipId);
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .post(RequestBody.create(
                        MediaType.parse("application/json;charset=utf-8"),"{}"))
                .build();
    }
}
