/*
 * Loads one whiteboard record by its numeric id with a GET that carries the platform and ut
 * headers. The body is parsed into a single BlackBoard with its version Records. The id is stored
 * by the constructor and is appended to the path only when constructRequest builds the URL.
 * constructSuccessResponse returns code 0 with the board as data.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.BlackBoard;
import com.selnolix.whiteboard.network.response.ResponseData;

import okhttp3.Request;

public class GetBlackboardInfoRequest extends OKHttpUTAuthorReqeuest {
    /**
     * Appended directly after the trailing slash of the path. For example, 42 gives
     * "/v1/whiteboard/record/42".
     */
    private int recordId;

    public GetBlackboardInfoRequest(int recordId) {
        super("/v1/whiteboard/record/");
        this.recordId = recordId;

    }

    @Override
    protected ResponseData constructSuccessResponse(String content) {
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        // The body here is a single board object, not the "records" array that the account listing
        // parses.
        JSONObject jsonObject = JSONObject.parseObject(content);
        BlackBoard board = new BlackBoard();
        board.id = jsonObject.getInteger("id");
        board.memberId = jsonObject.getString("memberId");
        board.name = jsonObject.getString("name");
        board.useTime = jsonObject.getLong("useTime");
        if (jsonObject.containsKey("lastUse")) {
            board.lastUse = jsonObject.getBoolean("lastUse");
        }
        if (jsonObject.containsKey("vers")) {
            JSONArray vers = jsonObject.getJSONArray("vers");
            for (int i = 0; i < vers.size(); i++) {
                JSONObject verJson = vers.getJSONObject(i);
                BlackBoard.Record record = new BlackBoard.Record();
                record.code = verJson.getString("code");
                record.id = verJson.getString("id");
                record.name = verJson.getString("name");
                record.recordId = verJson.getInteger("recordId");
                record.tag = verJson.getString("tag");
                record.updateTime = verJson.getLong("updateTime");
                // Here a version's useTime is read without a presence check, while lastUse stays
                // optional.
                record.useTime = verJson.getLong("useTime");
                if (verJson.containsKey("lastUse")) {
                    record.lastUse = verJson.getBoolean("lastUse");
                }
                board.recordList.add(record);
            }
        }
        responseData.data = board;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        // String concatenation turns the int into decimal text, so the URL is API_HOST, then the
        // path, then the id.
        String full = API.API_HOST + url + recordId;
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform",API.PLATFORM)
                .addHeader("ut",API.UT)
                .get()
                .build();
    }
}
