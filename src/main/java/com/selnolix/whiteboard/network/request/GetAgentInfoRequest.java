/*
 * Requests agent details with a GET to "/v1/agent" carrying the platform and ut headers. It copies
 * the showContacts, showName and showUrl fields of the JSON body into an AgentInfo, which is
 * returned with code 0 and httpCode 200.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.data.AgentInfo;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.Request;

public class GetAgentInfoRequest extends OKHttpUTAuthorReqeuest {
    private static final String TAG = "GetAgentInfoRequest";
    public GetAgentInfoRequest(){
        super("/v1/agent");
    }
    @Override
    protected ResponseData constructSuccessResponse(String content) {
        ResponseData responseData = new ResponseData();
        // getString returns null for a missing key, so any absent field leaves the matching
        // AgentInfo field null.
        JSONObject jsonObject = JSON.parseObject(content);
        AgentInfo info = new AgentInfo();
        info.contacts = jsonObject.getString("showContacts");
        info.name = jsonObject.getString("showName");
        info.url = jsonObject.getString("showUrl");
        responseData.code = 0;
        responseData.httpCode = 200;
        responseData.data = info;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        // The path is used as is, with no query, and only the platform and ut headers are added.
        String full = API.API_HOST + url ;
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform",API.PLATFORM)
                .addHeader("ut",API.UT)
                .get()
                .build();
    }
}
