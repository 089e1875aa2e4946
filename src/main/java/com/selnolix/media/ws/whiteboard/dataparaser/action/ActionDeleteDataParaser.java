/*
 * Converts a delete action into ActionDeleteData from any of three forms. The JSONObject and Map
 * forms, with JSONObject checked first because it also implements Map, always get state code 2.
 * They copy the graphic id list "g". A live FActionDelete gets 0 when finished, 3 on undo and 4 on
 * redo, with the ids taken from its deleted graphics. Other input, or a state that is neither
 * finished, undo nor redo, returns null.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDeleteData;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDelete;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.graphical.FGraphic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionDeleteDataParaser implements ActionDataParaser {

    @Override
    public ActionData parase(Object obj) {

        if(obj instanceof JSONObject){
            JSONObject jsonObject = (JSONObject)obj;
            return paraseJSONObject(jsonObject);
        }else if(obj instanceof Map){
            Map<String,Object> map = (Map<String,Object>) obj;
            return paraseMapObject(map);
        }else if(obj instanceof FAction){
            FAction action = (FAction)obj;
            return paraseActionObject(action);
        }
        return null;
    }

    private ActionData paraseMapObject(Map<String ,Object> jsonObj){
        ActionDeleteData actionDeleteData = new ActionDeleteData();
        // "i" must be a String and "p" an Integer, or these casts throw ClassCastException.
        actionDeleteData.i = (String)jsonObj.get("i");
        actionDeleteData.p = (Integer)jsonObj.get("p");
        actionDeleteData.s = 2;
        // g starts empty, so input without a "g" key gives an empty list rather than null.
        actionDeleteData.g = new ArrayList<>();
        if(jsonObj.containsKey("iwb")){
            actionDeleteData.iwb = (Integer)jsonObj.get("iwb");
        }
        if(jsonObj.containsKey("g")) {
            // "g" must be a fastjson JSONArray; each entry is stored as its string form.
            JSONArray jsonArray = (JSONArray)jsonObj.get("g");
            for(int i=0;i<jsonArray.size(); i++){
                actionDeleteData.g.add(jsonArray.getString(i));
            }
        }
        return actionDeleteData;
    }


    /**
     * Same as the Map form, except that "iwb" is not copied.
     */
    private ActionData paraseJSONObject(JSONObject json){
        ActionDeleteData actionDeleteData = new ActionDeleteData();
        actionDeleteData.i = json.getString("i");
        actionDeleteData.p = json.getInteger("p");
        actionDeleteData.s = 2;
        actionDeleteData.g = new ArrayList<>();
        if(json.containsKey("g")) {
            JSONArray jsonArray = (JSONArray)json.get("g");
            for(int i=0;i<jsonArray.size(); i++){
                actionDeleteData.g.add(jsonArray.getString(i));
            }
        }
        return actionDeleteData;
    }

    private ActionData paraseActionObject(FAction action){

        // The cast assumes an FActionDelete, as the proxy passes for type 16; another subclass
        // throws ClassCastException.
        FActionDelete deleteAction = (FActionDelete)action;
        ActionDeleteData actionDeleteData = new ActionDeleteData();
        actionDeleteData.action ="delete";
        actionDeleteData.i = deleteAction.getId();
        actionDeleteData.p = deleteAction.getPage().getIndex();
        actionDeleteData.s = 0;
        // For example, a finished delete of graphics with ids a and b gives s=0 and g=[a, b]. A
        // finished delete with no graphics returns null, and the undo and redo branches do not
        // fill g.
        if(deleteAction.getState() == FActionState.FSTATE_FINISH) {
            List<FGraphic> fGraphicList = deleteAction.getDeleteGraphic();
            if(fGraphicList != null && fGraphicList.size() > 0) {
                actionDeleteData.g = new ArrayList<>();
                for(int i=0;i<fGraphicList.size();i++){
                    FGraphic fGraphic = fGraphicList.get(i);
                    actionDeleteData.g.add(fGraphic.getId());
                }
            }else{
                return null;
            }
        }else if(deleteAction.getState() == FActionState.FSTATE_UNDO){
            actionDeleteData.s = 3;
        }else if(deleteAction.getState() == FActionState.FSTATE_REDO){
            actionDeleteData.s = 4;
        }else{
            return null;
        }
        return  actionDeleteData;

    }

}
