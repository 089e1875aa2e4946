/*
 * Turns a finished, undone or redone clear-all action into an ActionDeleteData naming the graphics
 * it cleared, so it is sent as a delete. Only FAction input is handled; anything else yields null.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDeleteData;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionCleanAll;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.graphical.FGraphic;

import java.util.ArrayList;
import java.util.List;

public class ActionClearAllDataParaser implements ActionDataParaser {

    @Override
    public ActionData parase(Object obj) {
        if(obj instanceof FAction){
            FAction action = (FAction) obj;
            return paraseAction(action);
        }
        return null;
    }

    private ActionData paraseAction(FAction action){
        // The cast assumes the caller passes an FActionCleanAll, as the proxy does for type 6. Any
        // other FAction subclass throws ClassCastException.
        FActionCleanAll cleanAllAction = (FActionCleanAll)action;
        ActionDeleteData actionDeleteData = new ActionDeleteData();
        actionDeleteData.action ="delete";
        actionDeleteData.i = cleanAllAction.getId();
        actionDeleteData.p = cleanAllAction.getPage().getIndex();

        // State codes are 0 for finished, with the ids of the cleared graphics in g, 3 for undo
        // and 4 for redo. Any other state returns null, so the action is dropped from the queue.
        actionDeleteData.s = 0;
        if(cleanAllAction.getState() == FActionState.FSTATE_FINISH) {
            List<FGraphic> fGraphicList = cleanAllAction.getActivedGraphic();
            if(fGraphicList != null && fGraphicList.size() > 0) {
                actionDeleteData.g = new ArrayList<>();
                for(int i=0;i<fGraphicList.size();i++){
                    FGraphic fGraphic = fGraphicList.get(i);
                    actionDeleteData.g.add(fGraphic.getId());
                }
            }else{
                // A finished clear that touched no graphics (null or empty list) produces no
                // message.
                return null;
            }
        }else if(cleanAllAction.getState() == FActionState.FSTATE_UNDO){
            actionDeleteData.s = 3;
        }else if(cleanAllAction.getState() == FActionState.FSTATE_REDO){
            actionDeleteData.s = 4;
        }else{
            return null;
        }
        return  actionDeleteData;
    }
}
