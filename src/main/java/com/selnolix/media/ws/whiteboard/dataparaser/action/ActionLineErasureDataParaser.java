/*
 * Turns a local line-eraser action into an outbound "delete" ActionLineErasureData, and any input
 * that is not an FAction gives null. A finished erase lists the id of every deleted graphic with s
 * set to 0. Undo and redo are sent as s 3 and 4 with no ids. Any other state, or a finish that
 * deleted nothing, is not sent.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionLineErasureData;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionLineErasure;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.graphical.FGraphic;

import java.util.ArrayList;
import java.util.List;

public class ActionLineErasureDataParaser implements ActionDataParaser{

    @Override
    public ActionData parase(Object object){
        ActionData actionData  = null;
        if (object instanceof FAction) actionData = paraseActionObject((FAction) object);
        return actionData;
    }
    private ActionData paraseActionObject(FAction action) {
        FActionLineErasure sAction = (FActionLineErasure) action;
        ActionLineErasureData actionData = new ActionLineErasureData();
        actionData.action = "delete";
        actionData.i = sAction.getId();
        actionData.p = sAction.getPage().getIndex();
        actionData.s = 0;
        if (sAction.getState() == FActionState.FSTATE_FINISH) {
            List<FGraphic> lstGraphics = sAction.getDeleteGraphic();
            // An erase that removed nothing yields null, so no empty delete message is built.
            if (lstGraphics.size() > 0) {
                actionData.g = new ArrayList<>();
                for(int i = 0; i < lstGraphics.size(); ++i) {
                    FGraphic fGraphic = lstGraphics.get(i);
                    actionData.g.add(fGraphic.getId());
                }
            } else {
                return null;
            }
        } else if(sAction.getState() == FActionState.FSTATE_UNDO){
             // For undo and redo, g stays unset and only the state code changes.
             actionData.s = 3;
        } else if(sAction.getState() == FActionState.FSTATE_REDO){
            actionData.s = 4;
        } else {
            return null;
        }
        return actionData;
    }

}
