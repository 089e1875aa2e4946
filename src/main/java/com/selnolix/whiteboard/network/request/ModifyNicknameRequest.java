/*
 * Changes the signed-in user's nickname with a PUT to the auth host. The new name travels in the
 * query string, and the body is an empty JSON object.
 */
package com.selnolix.whiteboard.network.request;

import android.net.Uri;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ModifyNicknameRequest extends OKHttpUTAuthorReqeuest {

    private static final String TAG = ModifyNicknameRequest.class.getSimpleName();
    private String nickName;
    public ModifyNicknameRequest(String nickName) {
        super("/1/user/nickname");
        this.nickName = nickName;
    }

    /**
     * The reply text is ignored; any reply handed here becomes code 0 with no data.
     */
    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        return responseData;
    }
    @Override
    protected Request constructRequest() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API.AUTH_HOST+url);
        // Uri.encode percent-escapes the name, so "Ann B" becomes nickname=Ann%20B, and characters
        // such as & or = cannot split the query.
        urlBuilder.append("?nickname=" + Uri.encode(nickName));
        return new Request.Builder()
                .url(urlBuilder.toString())
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .put(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();
    }
}
