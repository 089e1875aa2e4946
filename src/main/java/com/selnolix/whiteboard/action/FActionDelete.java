/*
 * Deletes selected graphics by marking them invalid, so undo and redo only flip their validity.
 * The selection is copied in setSelectedGraphics() and must be set before doing() to have any
 * effect; with no selection, the methods only redraw and update the state. doing, reDo and
 * remoteRedo hide the copied graphics, and unDo and remoteUndo show them, each followed by a layer
 * 1 redraw. invalidate() shows them, redraws everything and removes the action from the page's
 * action manager.
 */
package com.selnolix.whiteboard.action;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

import java.util.ArrayList;
import java.util.List;

/**
 * Action 删除图像
 */
public class FActionDelete extends FAction {

    private List<FGraphic> selectedGraphics;

    public FActionDelete(String actionId,FPage page) {
        super(16, actionId,page);
    }

    public void setSelectedGraphics(List<FGraphic> selectedGraphics) {
        // A fresh list is built, so later changes to the caller's list do not alter what this
        // action deletes or restores; passing null throws a NullPointerException from addAll.
        this.selectedGraphics = new ArrayList<FGraphic>();
        this.selectedGraphics.addAll(selectedGraphics);
    }

    /**
     * Null until setSelectedGraphics() is called; after that it returns the internal list itself,
     * not a copy.
     */
    public List<FGraphic> getDeleteGraphic() {
        return this.selectedGraphics;
    }

    @Override
    public void doing(Object obj) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (null != selectedGraphics) {
            // Each element must be non-null, because setInvalidate() is called on it without a
            // check.
            for (int i = 0; i < selectedGraphics.size(); i++) {
                selectedGraphics.get(i).setInvalidate(true);
            }
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.doing(obj);
    }

    @Override
    public void reDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (null != selectedGraphics) {
            for (int i = 0; i < selectedGraphics.size(); i++) {
                selectedGraphics.get(i).setInvalidate(true);
            }
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.reDo();
    }

    @Override
    public void unDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (null != selectedGraphics) {
            for (int i = 0; i < selectedGraphics.size(); i++) {
                selectedGraphics.get(i).setInvalidate(false);
            }
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.unDo();
    }

    @Override
    public void remoteRedo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (null != selectedGraphics) {
            for (int i = 0; i < selectedGraphics.size(); i++) {
                selectedGraphics.get(i).setInvalidate(true);
            }
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteRedo();
    }

    @Override
    public void invalidate() {
        // Setting the state first makes doing, reDo, unDo and remoteRedo return early from now on.
        setState(FActionState.FSTATE_INVALIDATE);
        if (null != selectedGraphics) {
            for (int i = 0; i < selectedGraphics.size(); i++) {
                selectedGraphics.get(i).setInvalidate(false);
            }
        }
        // Requests a full redraw rather than a layer 1 update before the action leaves the
        // manager.
        page.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
        page.getActionManager().removeAction(this);
    }

    @Override
    public void remoteUndo() {
        if (null != selectedGraphics) {
            for (int i = 0; i < selectedGraphics.size(); i++) {
                selectedGraphics.get(i).setInvalidate(false);
            }
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteUndo();
    }

    @Override
    public void release() {
    }
}
