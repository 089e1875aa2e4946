/*
 * Clears the page by marking graphics invalid rather than removing them, so undo can bring the
 * same objects back. The constructor snapshots the graphics that are non-null and still valid.
 * doing, reDo and remoteRedo hide that set, and unDo and remoteUndo show it again, each followed
 * by a layer 1 redraw. invalidate() shows the set, redraws everything and removes the action from
 * the page's action manager, after which the state-guarded methods do nothing.
 */
package com.selnolix.whiteboard.action;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

import java.util.ArrayList;
import java.util.List;

/**
 * Action 清除所有
 */
public class FActionCleanAll extends FAction {
    private static final String TAG = "FActionCleanAll";
    private List<FGraphic> activedGraphic = new ArrayList<FGraphic>();

    public FActionCleanAll(String actionId,FPage page) {
        super(6, actionId,page);
        // The snapshot is taken when the action is built, so graphics added later are not cleared,
        // and already hidden graphics are skipped so undo does not bring back ones another action
        // removed.
        List<FGraphic> allGraphics=page.getGraphicManager().getGraphics();
        for(int i=0;i<allGraphics.size();i++){
            if(allGraphics.get(i) == null || allGraphics.get(i).isInvalidate()){
                continue;
            }
            activedGraphic.add(allGraphics.get(i));
        }
    }

    @Override
    public void doing(Object obj) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }

        for (int i = 0; i < activedGraphic.size(); i++) {
            FGraphic tempGraphic = activedGraphic.get(i);
            // This recheck skips graphics hidden between construction and doing(); reDo and
            // remoteRedo below hide the whole set without it.
            if (tempGraphic == null || tempGraphic.isInvalidate()) {
                continue;
            }
            tempGraphic.setInvalidate(true);
        }

        // Redraws layer 1 with the graphics now hidden; the state changes only afterwards, through
        // super.doing().
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.doing(obj);
    }

    @Override
    public void finish(Object obj) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        super.finish(obj);
    }

    @Override
    public void start(Object obj) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        super.start(obj);
    }

    @Override
    public void reDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        for (int i = 0; i < activedGraphic.size(); i++) {
            activedGraphic.get(i).setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.reDo();
    }

    @Override
    public void unDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        for (int i = 0; i < activedGraphic.size(); i++) {
            // Every graphic in the snapshot is made valid again, and layer 1 is redrawn before the
            // listener is told.
            activedGraphic.get(i).setInvalidate(false);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.unDo();
    }

    @Override
    public void remoteRedo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        for (int i = 0; i < activedGraphic.size(); i++) {
            activedGraphic.get(i).setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteRedo();
    }

    @Override
    public void invalidate() { //处理从ActionStack中删除action
        // The state is set first, so the guarded methods ignore any later calls.
        setState(FActionState.FSTATE_INVALIDATE);

        for (int i = 0; i < activedGraphic.size(); i++) {
            activedGraphic.get(i).setInvalidate(false);
        }
        // A full redraw is requested here instead of a layer 1 update, and removal from the action
        // manager comes only after the graphics are shown again.
        page.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
        page.getActionManager().removeAction(this);
    }

    @Override
    public void remoteUndo() {
        for (int i = 0; i < activedGraphic.size(); i++) {
            activedGraphic.get(i).setInvalidate(false);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteUndo();
    }

    /**
     * Returns the live snapshot list, so changing it changes what undo and redo affect.
     */
    public List<FGraphic> getActivedGraphic() {
        return activedGraphic;
    }

    @Override
    public void release() {
    }
}
