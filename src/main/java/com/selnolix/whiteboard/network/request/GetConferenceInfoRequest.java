/*
 * Builds a GET for "/v1/whiteboard/var" on API_HOST that carries only a Content-Type header,
 * without the platform or ut headers.
 */
package com.selnolix.whiteboard.network.request;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.Request;

public class GetConferenceInfoRequest extends OKHttpRequest {

    public GetConferenceInfoRequest(){
        super("/v1/whiteboard/var");
    }


    @Override
    protected Request constructRequest() {
        String full = API.API_HOST + url;
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .get()
                .build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String content) {
        // No success body is parsed here: null is returned for any content.
        return null;
    }


}
