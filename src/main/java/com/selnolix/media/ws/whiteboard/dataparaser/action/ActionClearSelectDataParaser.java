/*
 * Builds a bare ActionData from a Map, copying only the optional "iwb" value; other keys are
 * ignored and any non-Map input yields null.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import com.selnolix.media.ws.whiteboard.data.action.ActionData;

import java.util.Map;

public class ActionClearSelectDataParaser implements ActionDataParaser {

    @Override
    public ActionData parase(Object obj) {
        if(obj instanceof Map) {
            Map<String,Object> clearSelectMap = (Map<String ,Object>) obj;
            return paraseMapObject(clearSelectMap);
        }else{
            return null;
        }
    }

    private ActionData paraseMapObject(Map<String, Object> objMap) {
        ActionData ad = new ActionData();
        if(objMap.containsKey("iwb")){
            // The cast needs an Integer value, or a ClassCastException is thrown.
            ad.iwb = (Integer) objMap.get("iwb");
        }
        return ad;
    }
}
