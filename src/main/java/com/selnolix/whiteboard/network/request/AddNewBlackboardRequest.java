/*
 * Creates a blackboard on the server. The name goes in the query string of an authorized POST with
 * an empty JSON body, and the reply is mapped into a BlackBoard with its version records. Any
 * reply that parses is reported with code 0.
 */
package com.selnolix.whiteboard.network.request;

import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.BlackBoard;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 添加一个新的黑板
 */
public class AddNewBlackboardRequest extends OKHttpUTAuthorReqeuest {

    private String blackboardName;

    public AddNewBlackboardRequest(String bbName) {
        super("/v1/whiteboard/record");
        this.blackboardName = bbName;
    }

    @Override
    protected ResponseData constructSuccessResponse(String response) {
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        JSONObject jsonObject = JSONObject.parseObject(response);
        BlackBoard bb = new BlackBoard();
        // id and useTime are unboxed into primitives, so a reply that lacks either key throws a
        // NullPointerException instead of yielding a board.
        bb.id = jsonObject.getInteger("id");
        bb.memberId = jsonObject.getString("memberId");
        bb.name = jsonObject.getString("name");
        bb.useTime = jsonObject.getLong("useTime");
        // lastUse is optional and stays false when absent.
        if (jsonObject.containsKey("lastUse")) {
            bb.lastUse = jsonObject.getBoolean("lastUse");
        }
        // Each element of "vers" becomes one Record, appended in array order; a reply without
        // "vers" leaves recordList empty.
        if (jsonObject.containsKey("vers")) {
            JSONArray jsonArray = jsonObject.getJSONArray("vers");
            for (int i = 0; i < jsonArray.size(); ++i) {
                JSONObject recordJSON = jsonArray.getJSONObject(i);
                BlackBoard.Record record = new BlackBoard.Record();
                record.code = recordJSON.getString("code");
                record.id = recordJSON.getString("id");
                record.name = recordJSON.getString("name");
                // recordId, updateTime and useTime must be present in every element, for the same
                // unboxing reason.
                record.recordId = recordJSON.getInteger("recordId");
                record.tag = recordJSON.getString("tag");
                record.updateTime = recordJSON.getLong("updateTime");
                record.useTime = recordJSON.getLong("useTime");
                if (recordJSON.containsKey("lastUse")) {
                    record.lastUse = recordJSON.getBoolean("lastUse");
                }
                bb.recordList.add(record);
            }
        }
        responseData.data = bb;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String requestURL = API.API_HOST + this.url;
        // Uri.encode percent-escapes the name, so "My board" is sent as name=My%20board.
        requestURL = requestURL + "?name=" + Uri.encode(blackboardName);
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .addHeader("ut", API.UT)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "{}"))
                .build();

        return request;
    }
}
