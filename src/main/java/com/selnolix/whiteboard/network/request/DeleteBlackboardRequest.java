/*
 * Deletes one blackboard record by id with an authorized DELETE; the reply body is not read, and
 * success carries no data.
 */
package com.selnolix.whiteboard.network.request;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.Request;

/**
 * 删除黑板版本
 */
public class DeleteBlackboardRequest extends OKHttpUTAuthorReqeuest {
    public DeleteBlackboardRequest(int id) {
        super("/v1/whiteboard/record/");
        // The id is appended to the path, so id 42 targets /v1/whiteboard/record/42.
        this.url = this.url + id;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.httpCode = 200;

        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String requestURL = API.API_HOST + this.url;
        // OkHttp's delete() with no argument sends a DELETE with an empty body.
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .delete()
                .build();

        return request;
    }
}
