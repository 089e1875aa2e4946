/*
 * Fetches the account's whiteboard records with a GET that carries the platform and ut headers
 * from API. It turns the JSON body into a list of BlackBoard objects, each holding the Records
 * listed under its "vers" key. constructSuccessResponse always returns code 0, and the list is
 * empty when the body has no "records" key.
 */
package com.selnolix.whiteboard.network.request;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.BlackBoard;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class GetAccountBlackBoardRequest extends OKHttpUTAuthorReqeuest {
    private static final String TAG = "GetAccountBlackBoardRequest";
    public GetAccountBlackBoardRequest(){
        super("/v1/whiteboard/record/account/info");
    }
    @Override
    protected ResponseData constructSuccessResponse(String content) {
        Log.d(TAG,"GetAccountBlackBoardRequest::::" + content);
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        List<BlackBoard> blackBoardList = new ArrayList<>();
        // The list is attached before it is filled, so it is the returned data even when no
        // records follow.
        responseData.data = blackBoardList;
        JSONObject jsonObject = JSONObject.parseObject(content);
        if(jsonObject.containsKey("records")){
            JSONArray records = jsonObject.getJSONArray("records");
            for(int i = 0;i < records.size();i++){
                JSONObject jsonTmp =  records.getJSONObject(i);
                BlackBoard board = new BlackBoard();
                // id, memberId, name and useTime are read without a presence check, unlike the
                // optional lastUse and vers keys.
                board.id = jsonTmp.getInteger("id");
                board.memberId = jsonTmp.getString("memberId");
                board.name = jsonTmp.getString("name");
                board.useTime = jsonTmp.getLong("useTime");
                if(jsonTmp.containsKey("lastUse")){
                    board.lastUse = jsonTmp.getBoolean("lastUse");
                }
                // Each entry in "vers" becomes one Record, appended to the board's recordList in
                // array order.
                if(jsonTmp.containsKey("vers")){
                    JSONArray vers = jsonTmp.getJSONArray("vers");
                    for(int j = 0;j < vers.size();j++){
                        JSONObject verJson =  vers.getJSONObject(j);
                        BlackBoard.Record record = new BlackBoard.Record();
                        record.code = verJson.getString("code");
                        record.id = verJson.getString("id");
                        record.name = verJson.getString("name");
                        record.recordId = verJson.getInteger("recordId");
                        record.tag = verJson.getString("tag");
                        record.updateTime = verJson.getLong("updateTime");
                        // Unlike the board's own useTime, a version's useTime and lastUse are
                        // optional here and are left at their defaults when absent.
                        if(verJson.containsKey("useTime")){
                            record.useTime = verJson.getLong("useTime");
                        }
                        if(verJson.containsKey("lastUse")){
                            record.lastUse = verJson.getBoolean("lastUse");
                        }
                        board.recordList.add(record);
                    }
                }
                blackBoardList.add(board);
            }
        }
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        // The path carries no query. The request is scoped only by the platform and ut headers.
        String full = API.API_HOST + url ;
        return new Request.Builder().url(full).addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform",API.PLATFORM)
                .addHeader("ut",API.UT)
                .get()
                .build();
    }
}
