/*
 * Turns selection data into messages in both directions. Inbound, any Map becomes an
 * ActionSelectData with the page, an optional iwb and the selected graphic ids; this includes a
 * fastjson JSONObject, which implements Map. Outbound, a local FActionSelect with a non-empty
 * selection becomes one of two messages. While the selection is in progress and checked, it
 * becomes a select message listing the ids. Once the selection finishes, it becomes an
 * ActionClearSelectData carrying only the page.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import com.alibaba.fastjson.JSONArray;
import com.selnolix.media.ws.whiteboard.data.action.ActionClearSelectData;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionSelectData;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionSelect;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.graphical.FGraphic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionSelectDataParaser implements ActionDataParaser{

    public ActionSelectDataParaser(){
    }

    @Override
    public ActionData parase(Object object){
        ActionData actionData = null;
        if (object instanceof Map) actionData = paraseMapObject((Map<String, Object>) object);
        else if (object instanceof FAction) actionData = paraseActionObject((FAction)object);
        return actionData;
    }

    private ActionData paraseMapObject(Map<String, Object> jsonObject) {
        ActionSelectData actionData = new ActionSelectData();
        actionData.p = (Integer) jsonObject.get("p");
        if(jsonObject.containsKey("iwb")) actionData.iwb = (Integer) jsonObject.get("iwb");

        // g stays null when the key is absent, unlike the other Map readers here, which create an
        // empty list.
        if (jsonObject.containsKey("g")) {
            actionData.g = new ArrayList<>();
            JSONArray jsonArrayGraphics = (JSONArray) jsonObject.get("g");
            for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                actionData.g.add(jsonArrayGraphics.getString(i));
            }
        }
        return actionData;
    }

    private ActionData paraseActionObject(FAction action) {
        FActionSelect sAction = (FActionSelect) action;
        ActionData actionData  = null;
        // A null or empty selection is never sent, whatever the state.
        if((sAction.getSelectedGraphics() != null) && (sAction.getSelectedGraphics().size() > 0)){
            if(sAction.getState() == FActionState.FSTATE_DOING){
                // In the doing state nothing is sent until isCheckedSelect reports true.
                if(!sAction.isCheckedSelect()) return null;
                actionData = new ActionSelectData();
                ((ActionSelectData) actionData).p = sAction.getPage().getIndex();
                List<FGraphic> lstGraphics = sAction.getSelectedGraphics();
                ((ActionSelectData) actionData).g = new ArrayList<>();
                for (int i = 0; i < lstGraphics.size(); i++) {
                    FGraphic fGraphic = lstGraphics.get(i);
                    ((ActionSelectData) actionData).g.add(fGraphic.getId());
                }
            } else if(sAction.getState() == FActionState.FSTATE_FINISH){
                if(sAction.getSelectedGraphics().size()<=0) return null;
                // Finishing sends a clear-select for the page, not the ids.
                actionData = new ActionClearSelectData();
                ((ActionClearSelectData) actionData).p = sAction.getPage().getIndex();
            } else{
                // Other states send nothing.
                return null;
            }
        } else{
            return null;
        }

        return actionData;
    }
}
