/*
 * Sets the alias of a favourited room. It sends a PUT to the member favourites path followed by
 * the room code, puts the alias in the query string and uses an empty JSON object as the body. On
 * success the result carries only code 0.
 */
package com.selnolix.whiteboard.network.request;

import android.net.Uri;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class EditCollectionRoomRequest extends OKHttpUTAuthorReqeuest{
    private String alias;
    public EditCollectionRoomRequest(String roomCode, String alias){
        super("/v1/member/fav/");
        // The room code is appended here once, so constructRequest only has to add the query.
        url += roomCode;
        this.alias = alias;

    }

    @Override
    protected ResponseData constructSuccessResponse(String content) {
        ResponseData data = new ResponseData();
        data.code = 0;
        return data;
    }

    @Override
    protected Request constructRequest() {
        String url_s = url;
        // A null or empty alias still sends the alias parameter, with an empty value.
        if(alias == null || alias.equals("")){
            url_s += ("?alias=");
        }else{
            // Uri.encode percent-escapes spaces and reserved characters so that the alias cannot
            // break the query. For example, "My room" becomes "My%20room".
            url_s += ("?alias=" + Uri.encode(alias));
        }
        return new Request.Builder().url(API.API_HOST + url_s).
                addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform",API.PLATFORM)
                .addHeader("ut",API.UT)
                .put(RequestBody.create(
                        MediaType.parse("application/json;charset=utf-8"),"{}"))
                .build();
    }
}
