/*
 * Removes a room from the member's favourites with an authorized DELETE on /v1/member/fav/ plus
 * the room number, the same path CollectConferenceRoomRequest posts to.
 */
package com.selnolix.whiteboard.network.request;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.Request;

/**
 * 删除收藏的房间
 */
public class DeleteCollectionRoomRequest extends OKHttpUTAuthorReqeuest {

    public DeleteCollectionRoomRequest(String roomNum) {
        super("/v1/member/fav/");
        // Room number "A12" targets /v1/member/fav/A12; the number is appended as given.
        url = url + roomNum;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {
        // The reply body is not read, so success carries only code 0 and HTTP 200.
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.httpCode = 200;

        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String requestURL = API.API_HOST + this.url;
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
