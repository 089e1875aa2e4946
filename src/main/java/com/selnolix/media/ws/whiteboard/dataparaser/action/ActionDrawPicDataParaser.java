/*
 * Converts picture draw actions in both directions. Inbound JSONObject or Map data becomes an
 * ActionDrawPicData, and a local FActionDrawPic becomes one for sending. Inbound width, height, x
 * and y pass through the1920Coordiate2ScreenCoordiate and are truncated to int, while the outbound
 * bitmap size goes the other way through screenCoordiateTo1920Coordiate. Unlike the path parser
 * this one has no exception handling, so a failing cast or read propagates to the caller. Outbound
 * start and finish use the fixed state codes 0 and 2, and undo and redo copy the action's state
 * value.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDrawPicData;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDrawPic;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;
import java.util.Map;

public class ActionDrawPicDataParaser implements ActionDataParaser {


    public ActionDrawPicDataParaser() {
    }

    @Override
    public ActionData parase(Object object) {
        ActionData actionData = null;
        // JSONObject is tested before Map because a JSONObject is also a Map.
        if (object instanceof JSONObject)
            actionData = paraseJsonObject((JSONObject) object);
        else if (object instanceof Map) {
            actionData = paraseMapObject((Map<String, Object>) object);
        } else if (object instanceof FAction){
            actionData = paraseActionObject((FAction) object);
        }
        return actionData;
    }

    /**
     * The JSON form fills g and gids with the same ids.
     */
    private ActionData paraseJsonObject(JSONObject jsonObject) {
        ActionDrawPicData actionData = new ActionDrawPicData();
        actionData.i = jsonObject.getString("i");
        actionData.s = jsonObject.getInteger("s");
        actionData.p = jsonObject.getInteger("p");
        // Both lists are always created, so they are empty rather than null when neither key is
        // present.
        actionData.gids = new ArrayList<String>();
        actionData.g = new ArrayList<String>();
        if (jsonObject.containsKey("g")) {
            JSONArray jsonArrayGraphics = jsonObject.getJSONArray("g");
            for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                String id = jsonArrayGraphics.getString(i);
                actionData.g.add(id);
                actionData.gids.add(id);
            }
        }

        // gids takes precedence: when present it replaces whatever g supplied in both lists. For
        // example, g ["a"] with gids ["b"] leaves both lists as ["b"].
        if (jsonObject.containsKey("gids")) {
            actionData.gids.clear();
            actionData.g.clear();
            JSONArray jsonArrayGraphics = jsonObject.getJSONArray("gids");
            for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                actionData.gids.add(jsonArrayGraphics.getString(i));
                actionData.g.add(jsonArrayGraphics.getString(i));
            }
        }

        // Each dimension is read as an integer, converted, then truncated back to int, so a
        // fractional result loses its fraction.
        if(jsonObject.containsKey("width")){
            actionData.width = jsonObject.getInteger("width");
            actionData.width = (int) PointScaleUtil.the1920Coordiate2ScreenCoordiate(actionData.width);
        }
        if(jsonObject.containsKey("height")){
            actionData.height = jsonObject.getInteger("height");
            actionData.height = (int) PointScaleUtil.the1920Coordiate2ScreenCoordiate(actionData.height);
        }
        if(jsonObject.containsKey("x")){
            actionData.x = jsonObject.getInteger("x");
            actionData.x = (int)PointScaleUtil.the1920Coordiate2ScreenCoordiate(actionData.x);
        }
        if(jsonObject.containsKey("y")){
            actionData.y = jsonObject.getInteger("y");
            actionData.y = (int)PointScaleUtil.the1920Coordiate2ScreenCoordiate(actionData.y);
        }

        // a is read unconditionally, so it stays null when the key is missing.
        actionData.a = jsonObject.getString("a");
        return actionData;
    }

    /**
     * The Map form fills only g and never gids.
     */
    private ActionData paraseMapObject(Map<String, Object> jsonObject) {
        ActionDrawPicData actionData = new ActionDrawPicData();
        actionData.i = (String) jsonObject.get("i");
        actionData.s = (Integer) jsonObject.get("s");
        actionData.p = (Integer) jsonObject.get("p");
        actionData.g = new ArrayList<String>();
        // A nested graphic object contributes its id, but a g array, if also present, replaces it.
        if (jsonObject.containsKey("graphic")) {
            actionData.g.clear();
            JSONObject graphicJsonObj = (JSONObject) jsonObject.get("graphic");
            actionData.g.add(graphicJsonObj.getString("id"));
        }
        if (jsonObject.containsKey("g")) {
            actionData.g.clear();
            JSONArray jsonArrayGraphics = (JSONArray) jsonObject.get("g");
            for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                actionData.g.add(jsonArrayGraphics.getString(i));
            }
        }
        if (jsonObject.containsKey("p")) {
            actionData.p = (Integer) jsonObject.get("p");
        }
        if(jsonObject.containsKey("gIndex")){
            actionData.gIndex = (Integer)jsonObject.get("gIndex");
        }
        // Same convert-and-truncate step as in the JSON form.
        if(jsonObject.containsKey("width")){
            actionData.width = (Integer)jsonObject.get("width");
            actionData.width = (int) PointScaleUtil.the1920Coordiate2ScreenCoordiate(actionData.width);
        }
        if(jsonObject.containsKey("height")){
            actionData.height = (Integer)jsonObject.get("height");
            actionData.height = (int) PointScaleUtil.the1920Coordiate2ScreenCoordiate(actionData.height);        }
        if(jsonObject.containsKey("x")){
            actionData.x = (Integer)jsonObject.get("x");
            actionData.x = (int)PointScaleUtil.the1920Coordiate2ScreenCoordiate(actionData.x);
        }
        if(jsonObject.containsKey("y")){
            actionData.y = (Integer)jsonObject.get("y");
            actionData.y = (int)PointScaleUtil.the1920Coordiate2ScreenCoordiate(actionData.y);
        }
        // Here a is set only when the key is present.
        if(jsonObject.containsKey("a")){
            actionData.a = (String) jsonObject.get("a");
        }
        return actionData;
    }

    /**
     * States 0 and 2 produce data, and 3 and 4 (undo, redo) their header. Other states, and
     * actions that are not an FActionDrawPic, return null.
     */
    private ActionData paraseActionObject(FAction action) {
        if(!(action instanceof FActionDrawPic)) return null;
        ActionDrawPicData actionData = new ActionDrawPicData();
        final FActionDrawPic fActionDrawPic = (FActionDrawPic) action;
        // Start sends a single placeholder point (0, 0, pressure 1.0), with s forced to 0 and t
        // set to 1, plus the picture graphic's id.
        if(fActionDrawPic.getState() == FActionState.FSTATE_START){
            actionData.c = new ArrayList<float[]>(){{
                add(new float[]{0f,0f, 1.0f});
            }};
            actionData.action = "draw";
            actionData.p = action.getPage().getIndex();
            actionData.i = action.getId();
            actionData.s = 0;
            actionData.t = 1;
            FGraphicPic fGraphicPic = fActionDrawPic.getGraphicPic();
            actionData.g = new ArrayList<>();
            actionData.g.add(fGraphicPic.getId());
        }  else if(fActionDrawPic.getState() == FActionState.FSTATE_FINISH){
            // Finish forces s to 2. width and height are the bitmap's size converted to 1920 space
            // and truncated, and a is the picture URL.
            actionData.action = "draw";
            actionData.p = action.getPage().getIndex();
            actionData.i = action.getId();
            actionData.s = 2;
            actionData.t = 1;
            FGraphicPic fGraphicPic = fActionDrawPic.getGraphicPic();
            actionData.g = new ArrayList<>();
            actionData.g.add(fGraphicPic.getId());
            
            actionData.width = (int)PointScaleUtil.screenCoordiateTo1920Coordiate(fActionDrawPic.getBitmapWidth());
            actionData.height = (int)PointScaleUtil.screenCoordiateTo1920Coordiate(fActionDrawPic.getBitmapHeight());
            actionData.a = fActionDrawPic.getPicUrl();
            fActionDrawPic.getPosition();
            // x and y are always sent as 0.
            actionData.x = 0;
            actionData.y = 0;
        } else if (fActionDrawPic.getState() == FActionState.FSTATE_UNDO || fActionDrawPic.getState() == FActionState.FSTATE_REDO) {
            // undo and redo go out like a path's: the header fields only
            actionData.action = "draw";
            actionData.p = action.getPage().getIndex();
            actionData.i = action.getId();
            // s takes the state value itself rather than a fixed code.
            actionData.s = fActionDrawPic.getState();
            actionData.t = 1;
        } else return null;

        return actionData;
    }
}
