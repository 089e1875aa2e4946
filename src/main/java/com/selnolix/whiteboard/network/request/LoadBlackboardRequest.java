/*
 * Sends an authorised GET that asks to load a whiteboard record for a room. The two constructors
 * differ only in the optional version id. Any successful reply is reported as code 0 without its
 * body being read.
 */
package com.selnolix.whiteboard.network.request;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.Request;

public class LoadBlackboardRequest extends OKHttpUTAuthorReqeuest{

    private String roomCode;
    private int recordId;
    private String verId;

    public LoadBlackboardRequest(int recordId, String roomCode){
        super("/v1/whiteboard/record/load/record");
        this.recordId = recordId;
        this.roomCode = roomCode;
    }

    public LoadBlackboardRequest(int recordId, String roomCode, String verId){
        super("/v1/whiteboard/record/load/record");
        this.recordId = recordId;
        this.roomCode = roomCode;
        this.verId = verId;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        ResponseData response = new ResponseData();
        response.code = 0;
        return response;
    }

    @Override
    protected Request constructRequest() {
        // For record 42, room R1 and version v3 the address is API_HOST +
        // /v1/whiteboard/record/load/record/42?autosave=true&roomCode=R1&verId=v3, with room code
        // and version appended without encoding.
        String url = API.API_HOST +this.url + "/" + recordId;
        url += "?autosave=true";
        url += "&roomCode="+ roomCode;
        // A null or empty version id drops the verId parameter.
        if(verId != null && !verId.equals("")){
            url += "&verId="+verId;
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .get()
                .build();
        return request;
    }
}
