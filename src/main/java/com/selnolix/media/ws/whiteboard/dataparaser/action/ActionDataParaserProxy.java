/*
 * Routes one action, given as a fastjson JSONObject, a plain Map or a live FAction, to the parser
 * for its kind. It holds one instance of each parser for its lifetime. JSON input is keyed by the
 * "action" string, while Map and FAction input are keyed by a numeric type code. Unrecognised
 * kinds return null, which page parsing uses to drop the entry.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.action.ActionClearSelectData;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.whiteboard.action.FAction;

import java.util.Map;

public class ActionDataParaserProxy implements ActionDataParaser{

    private ActionDrawPathDataParaser    actionDrawPathDataParaser    = new ActionDrawPathDataParaser();
    private ActionSelectDataParaser      actionSelectDataParaser      = new ActionSelectDataParaser();
    private ActionTransformDataParaser   actionTransformDataParaser   = new ActionTransformDataParaser();
    private ActionDeleteDataParaser      actionDeleteDataParaser      = new ActionDeleteDataParaser();
    private ActionLineErasureDataParaser actionLineErasureDataParaser = new ActionLineErasureDataParaser();
    private ActionTransformAllDataParaser actionTransformAllDataParaser = new ActionTransformAllDataParaser();
    private ActionClearAllDataParaser     actionClearAllDataParaser = new ActionClearAllDataParaser();
    private ActionDrawPicDataParaser      actionDrawPicDataParaser  = new ActionDrawPicDataParaser();
    private FActionRectErasureDataParaser actionErasureDataParaser  = new FActionRectErasureDataParaser();
    private ActionClearSelectDataParaser actionClearSelectDataParaser = new ActionClearSelectDataParaser();

    @Override
    public ActionData parase(Object obj) {
        // Order matters: JSONObject implements Map, so testing Map first would send JSON input to
        // the numeric-code path.
        if(obj instanceof JSONObject){
            JSONObject json = (JSONObject)obj;
            return paraseJSONObject(json);
        }else if(obj instanceof Map){
            Map<String,Object> map = (Map<String,Object>) obj;
            return paraseMapObject(map);

        } else if(obj instanceof FAction){
            FAction action = (FAction) obj;
            return paraseActionObject(action);
        }

        return null;
    }


    private ActionData paraseJSONObject(JSONObject json) {

        // If "action" is missing, type is null and the equals call below throws a
        // NullPointerException.
        String type = json.getString("action");

        if(type.equals("draw")){

            // Only t == 1 selects the picture parser. A missing t, t == 0 or any other value such
            // as t == 5 all go to the path parser.
            if(json.containsKey("t")){
                int pictype = json.getInteger("t");
                if(pictype == 0) {
                    return actionDrawPathDataParaser.parase(json);
                }else if(pictype == 1){
                    return actionDrawPicDataParaser.parase(json);
                }else{
                    return actionDrawPathDataParaser.parase(json);
                }
            }else{
                return actionDrawPathDataParaser.parase(json);
            }
        }else if(type.equals("transform")){
            return actionTransformDataParaser.parase(json);

        }else if(type.equals("delete")){
            return actionDeleteDataParaser.parase(json);

        }else if(type.equals("rerasure")){
            return actionErasureDataParaser.parase(json);
        } else if(type.equals("transformAll")){
            return actionTransformAllDataParaser.parase(json);
        }
        return null;
    }

    private ActionData paraseMapObject(Map<String,Object> json) {

        // "t" must be present and an Integer, since a null unboxes with a NullPointerException.
        // Codes: 2 path, 9 select, 7 transform, 20 clear-select, 16 delete, 21 picture, 3 rect
        // erasure, 8 transform-all.
        int type = (Integer)json.get("t");
        if(type == 2){
            return actionDrawPathDataParaser.parase(json);
        }else if(type == 9){
            return actionSelectDataParaser.parase(json);
        }else if(type == 7){
            return actionTransformDataParaser.parase(json);
        }else if(type == 20){
            // Clear-select is built inline here from "p", which is cast without a presence check,
            // and the optional "iwb".
            ActionClearSelectData actionClearSelectData = new ActionClearSelectData();
            actionClearSelectData.p = (Integer)json.get("p");
            if(json.containsKey("iwb")){
                actionClearSelectData.iwb = (Integer)json.get("iwb");
            }
            return actionClearSelectData;
        }else if(type == 16){
            return actionDeleteDataParaser.parase(json);
        }else if(type == 21){
            return actionDrawPicDataParaser.parase(json);
        }else if(type == 3){
            return actionErasureDataParaser.parase(json);
        }else if(type == 8){
            return actionTransformAllDataParaser.parase(json);
        }
        return null;

    }


    /**
     * Live actions map codes 5 to line erasure and 6 to clear-all, which only this path handles.
     * Code 20 has no branch here and yields null.
     */
    private ActionData paraseActionObject(FAction action){

        if(action.getType() == 2){
            return actionDrawPathDataParaser.parase(action);
        }else if(action.getType() == 9){
            return actionSelectDataParaser.parase(action);
        }else if(action.getType() == 7){
            return actionTransformDataParaser.parase(action);
        }else if(action.getType() == 5){
            return actionLineErasureDataParaser.parase(action);
        }else if(action.getType() == 16){
            return actionDeleteDataParaser.parase(action);
        }else if(action.getType() == 8){
            return actionTransformAllDataParaser.parase(action);
        }else if(action.getType() == 6){
            return actionClearAllDataParaser.parase(action);
        }else if(action.getType() == 21){
            return actionDrawPicDataParaser.parase(action);
        }else if(action.getType() == 3){
            return actionErasureDataParaser.parase(action);
        }
        return null;
    }

}
