/*
 * Builds ConferenceData three ways: from a fastjson object, from a message body map whose values
 * are already fastjson objects, or from live whiteboard state plus lists passed in. Each section
 * is handled by its own sub-parser held in a field, and only keys present in the input are filled,
 * so missing sections stay null. Only paraseMap reads currentBoard and only paraseWhiteboard
 * checks it, keeping 2 or 10 and forcing any other value to 2.
 */
package com.selnolix.media.ws.conference.dataparasesr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.conference.data.ConferenceData;
import com.selnolix.media.ws.fileshare.data.FileShareListData;
import com.selnolix.media.ws.fileshare.dataparaser.FileShareListDataParaser;
import com.selnolix.media.ws.immsg.data.IMMsgData;
import com.selnolix.media.ws.immsg.dataparaser.IMMsgDataParaser;
import com.selnolix.media.ws.summary.data.SummaryData;
import com.selnolix.media.ws.summary.dataparaser.SummaryDataParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.PageParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.WhiteboardParaser;
import com.selnolix.whiteboard.FWhiteboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConferenceDataParaser {
    /**
     * The whiteboard parser gets its own page parser, and these sub-parsers live in fields, so one
     * instance reuses them across calls.
     */
    private WhiteboardParaser   whiteboardParaser   = new WhiteboardParaser(new PageParaser());
    private FileShareListDataParaser fileShareListDataParaser = new FileShareListDataParaser();
    private IMMsgDataParaser imMsgDataParaser   = new IMMsgDataParaser();
    private SummaryDataParaser summaryDataParaser  = new SummaryDataParaser();

    /**
     * Neither version nor currentBoard is read here, so the result keeps version null and
     * currentBoard at its default of 2.
     */
    public ConferenceData paraseJsonObject(JSONObject jsonObject) {
        ConferenceData conferenceData = new ConferenceData();

        if (jsonObject.containsKey("whiteboard")) {
            JSONObject whiteboardjsonObject = jsonObject.getJSONObject("whiteboard");
            conferenceData.whiteboard = whiteboardParaser.parase(whiteboardjsonObject);
        }

        if (jsonObject.containsKey("fileshare")) {
            JSONObject fileShareListJSONObject = jsonObject.getJSONObject("fileshare");
            conferenceData.fileshare = fileShareListDataParaser.parase(fileShareListJSONObject);
        }

        if (jsonObject.containsKey("summary")) {
            conferenceData.summary = summaryDataParaser.paraseJSONObject(jsonObject.getJSONObject("summary"));
        }


        if (jsonObject.containsKey("immsgs")) {
            JSONArray messageArrayJSONObject = jsonObject.getJSONArray("immsgs");
            // The list is created only when immsgs is present, so a missing key leaves immsgs null
            // while an empty array gives an empty list; elements are parsed and added in array
            // order.
            conferenceData.immsgs = new ArrayList<>();
            for (int i = 0; i < messageArrayJSONObject.size(); i++) {
                JSONObject imMsgJSONObject = messageArrayJSONObject.getJSONObject(i);
                IMMsgData imMsgData = imMsgDataParaser.paraseJSONObject(imMsgJSONObject);
                conferenceData.immsgs.add(imMsgData);

            }
        }

        return conferenceData;
    }

    /**
     * Expects values already typed as fastjson JSONObject or JSONArray; a plain Map or List under
     * these keys makes the casts throw ClassCastException.
     */
    public ConferenceData paraseMap(Map<String, Object> body) {
        ConferenceData conferenceData = new ConferenceData();

        if (body.containsKey("whiteboard")) {
            JSONObject whiteboardjsonObject = (JSONObject)body.get("whiteboard");
            conferenceData.whiteboard = whiteboardParaser.parase(whiteboardjsonObject);
        }

        if (body.containsKey("fileshare")) {
            JSONObject fileShareListJSONObject = (JSONObject)body.get("fileshare");
            conferenceData.fileshare = fileShareListDataParaser.parase(fileShareListJSONObject);
        }

        if (body.containsKey("summary")) {
            conferenceData.summary = summaryDataParaser.paraseJSONObject((JSONObject)body.get("summary"));
        }


        if (body.containsKey("immsgs")) {
            JSONArray messageArrayJSONObject = (JSONArray)body.get("immsgs");
            conferenceData.immsgs = new ArrayList<>();
            for (int i = 0; i < messageArrayJSONObject.size(); i++) {
                JSONObject imMsgJSONObject = messageArrayJSONObject.getJSONObject(i);
                IMMsgData imMsgData = imMsgDataParaser.paraseJSONObject(imMsgJSONObject);
                conferenceData.immsgs.add(imMsgData);
            }
        }

        if (body.containsKey("currentBoard")) {
            // The cast unboxes through Integer, so a Long or String value throws
            // ClassCastException and null throws NullPointerException; any int, say 7, is kept
            // with no check against 2 or 10.
            conferenceData.currentBoard = (int)body.get("currentBoard");
        }

        return conferenceData;
    }

    /**
     * Summary and chat list are assigned as passed, while whiteboard and file-share data go
     * through their parsers; for example currentBoard 5 becomes 2 and 10 stays 10.
     */
    public ConferenceData paraseWhiteboard( FWhiteboard wb,
                                            FileShareListData fileShareListData,
                                            SummaryData summary,
                                            List<IMMsgData>immsgs,
                                            int currentBoard ) {
        ConferenceData conferenceData = new ConferenceData();
        //确定打开哪个白板，只接受 2 或 10，其余按 2 处理
        if (currentBoard == 2
                || currentBoard == 10)
            conferenceData.currentBoard = currentBoard;
        else
            conferenceData.currentBoard = 2;

        //生成总结信息
        conferenceData.summary = summary;

        //生成聊天信息数据
        conferenceData.immsgs = immsgs;

        //生成白板的数据
        conferenceData.whiteboard = whiteboardParaser.parase(wb);

        //生成示意信息集
        conferenceData.fileshare = fileShareListDataParaser.parase(fileShareListData);

        return conferenceData;
    }
}
