/*
 * Wraps a text graphic supplied through attachGraphicText in the action lifecycle; the action
 * never creates the graphic itself. start and doing repaint layer 1 while the text is placed, and
 * undo and redo flip the graphic's invalidate flag. invalidate flags the graphic, removes the
 * action and requests a full redraw.
 */
package com.selnolix.whiteboard.action;

import com.selnolix.whiteboard.graphical.FGraphicText;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

/**
 * 绘制文字的操作，操作的文字图形通过 attachGraphicText 关联。
 */
public class FActionDrawText extends FAction {
    // 绘制的文本图形
    private FGraphicText graphicText;

    public FActionDrawText(String id, FPage page) {
        // Type code 22; FActionGeneratorImpl has no case for 22 and returns null for it.
        super(22, id, page);
    }


    @Override
    public void start(Object data) {
        // Only a point starts the action, and the point is only passed on to super.start, not
        // stored.
        if(! (data instanceof GraphicPathPoint)){
            return;
        }

        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,0));

        super.start(data);
    }

    @Override
    public void finish(Object data) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }

        super.finish(data);
    }

    @Override
    public void doing(Object data) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,0));
        super.doing(data);
    }

    /**
     * With no attached text, redo and undo only repaint and update the base state.
     */
    @Override
    public void reDo() {
        if (graphicText != null) {
            graphicText.setInvalidate(false);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,0));
        super.reDo();
    }

    @Override
    public void unDo() {
        if (graphicText != null) {
            graphicText.setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,FDrawRequestData.DRAWLAYER1));
        super.unDo();
    }

    @Override
    public void remoteRedo() {
        if (graphicText != null) {
            graphicText.setInvalidate(false);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,FDrawRequestData.DRAWLAYER1));
        super.remoteRedo();
    }

    /**
     * Unlike the path and picture actions, the text graphic is only flagged, not removed from the
     * graphic manager.
     */
    @Override
    public void invalidate() {
        setState(FActionState.FSTATE_INVALIDATE);
        if (graphicText != null) {
            graphicText.setInvalidate(true);
        }
        page.getActionManager().removeAction(FActionDrawText.this);
        page.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
    }

    @Override
    public void remoteUndo() {
        if (graphicText != null) {
            graphicText.setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,FDrawRequestData.DRAWLAYER1));
        super.remoteUndo();
    }

    @Override
    public void release() {

    }

    public void attachGraphicText(FGraphicText graphicText) {
        this.graphicText = graphicText;
    }
}
