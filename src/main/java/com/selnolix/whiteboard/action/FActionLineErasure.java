/*
 * Implements an eraser stroke: while the pointer moves it draws a dashed trail and marks every
 * eligible graphic the trail crosses, and on finish it hides the marked graphics by setting their
 * invalidate flag. start seeds the two shared points lastPointF and nextPointF. Each doing call
 * tests the segment between them before shifting in the new point. finish tests the last segment,
 * then the area enclosed by the whole trail, and then drops the trail. The marked list is kept
 * afterwards, so undo clears the invalidate flags and redo sets them again, with a layer-1 redraw
 * after each change.
 */
package com.selnolix.whiteboard.action;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicDashLine;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.graphical.FGraphicRect;
import com.selnolix.whiteboard.graphical.FGraphicSelectedUI;
import com.selnolix.whiteboard.graphical.IFGraphicManager;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

import java.util.ArrayList;
import java.util.List;

public class FActionLineErasure extends FAction {

    private static final String TAG = "FActionLineErasure";
    /**
     * Trail graphic, registered as a special graphic at draw layer level 1; its path feeds the
     * region test, and finish releases it and sets it to null.
     */
    private FGraphicDashLine canvasDashLine = null;
    /**
     * Graphics hit by this stroke, in hit order; each entry is also marked selected while the
     * stroke runs, and that mark keeps it from being added twice.
     */
    private List<FGraphic> selectedGraphics = new ArrayList<FGraphic>();
    /**
     * Endpoints of the segment still to be tested: doing tests lastPointF to nextPointF, then
     * shifts the new point into nextPointF.
     */
    private PointF lastPointF = new PointF();
    private PointF nextPointF = new PointF();

    public FActionLineErasure(String id, FPage page) {
        super(5, id, page);
        // The trail is created and added to the page's special graphics before any point arrives,
        // so doing and finish can draw into it.
        canvasDashLine = (FGraphicDashLine) page.getGraphicGenerator().generateGraphic(getId(), 4);
        canvasDashLine.setDrawLayerLevel(1);
        page.getGraphicManager().addSpecialGraphic(canvasDashLine);
    }

    @Override
    public void start(Object data) {
        if (!(data instanceof PointF)) {
            return;
        }
        // Once the action has been invalidated, it ignores further input.
        if( this.getState() == FActionState.FSTATE_INVALIDATE){
            return;
        }
        PointF tempPoint = (PointF) data;
        // Both points start at the touch point, so the first doing call tests a zero-length
        // segment.
        lastPointF.x = tempPoint.x;
        lastPointF.y = tempPoint.y;
        nextPointF.x = tempPoint.x;
        nextPointF.y = tempPoint.y;
        canvasDashLine.addPoint( tempPoint);
        super.start(data);
    }

    @Override
    public void finish(Object data) {
        if( this.getState() == FActionState.FSTATE_INVALIDATE){
            return;
        }
        // The final segment is tested here because doing always tests one segment behind. Example:
        // start (0,0), doing (5,5) and doing (9,2) test (0,0)-(0,0) and (0,0)-(5,5); this call
        // tests (5,5)-(9,2).
        checkLineSelected(lastPointF,nextPointF);
        // Must run while canvasDashLine is still set, since it reads the trail path.
        checkPathSelect();

        if(canvasDashLine != null){
            page.getGraphicManager().removeSpecialGraphic(canvasDashLine);
            canvasDashLine = null;
        }
        // Clearing the mark and setting invalidate on each hit graphic is the erase itself.
        for(int i = 0; i < selectedGraphics.size();i++){
            selectedGraphics.get(i).setSelect(false);
            selectedGraphics.get(i).setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructReDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,
                FDrawRequestData.DRAWLAYER1));
        // With nothing hit, the action leaves the manager before its state is overwritten, so a
        // manager that picks its list by state still sees the old state; in both branches the
        // listener is then told the action finished.
        if( selectedGraphics.size() <= 0){
            page.getActionManager().removeAction(this);
            this.state = 5;
        }else{
            this.state = 2;
        }
        if(this.actionStateChangeListener != null){
            this.actionStateChangeListener.onActionFinish(this,null);
        }
    }

    @Override
    public void doing(Object data) {
        if (!(data instanceof PointF)) {
           return;
        }
        if( this.getState() == FActionState.FSTATE_INVALIDATE){
            return;
        }
        PointF tempPoint = (PointF) data;

        // Tests the segment left from the previous call, then advances the two-point window.
        checkLineSelected(lastPointF,nextPointF);

        lastPointF.x = nextPointF.x;
        lastPointF.y = nextPointF.y;
        nextPointF.x = tempPoint.x;
        nextPointF.y = tempPoint.y;

        // Only layer 1, which holds the trail, is redrawn on each move.
        if(canvasDashLine != null){
            canvasDashLine.addPoint( tempPoint);
            page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, 0));
        }

        super.doing(data);
    }

    @Override
    public void reDo() {
        if( this.getState() == FActionState.FSTATE_INVALIDATE){
            return;
        }
        // Redo hides the erased graphics again by setting their invalidate flag once more.
        for(int i = 0; i < selectedGraphics.size();i++){
            selectedGraphics.get(i).setInvalidate(true);
        }

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,
                FDrawRequestData.DRAWLAYER1));
        super.reDo();
    }

    @Override
    public void unDo() {
        if( this.getState() == FActionState.FSTATE_INVALIDATE){
            return;
        }
        // Undo brings the erased graphics back by clearing their invalidate flag.
        for(int i = 0; i < selectedGraphics.size();i++){
            selectedGraphics.get(i).setInvalidate(false);
        }

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,
                FDrawRequestData.DRAWLAYER1));
        super.unDo();
    }

    @Override
    public void remoteRedo() {
        if( this.getState() == FActionState.FSTATE_INVALIDATE){
            return;
        }
        for(int i = 0; i < selectedGraphics.size();i++){
            selectedGraphics.get(i).setInvalidate(true);
        }

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,
                FDrawRequestData.DRAWLAYER1));
        super.remoteRedo();
    }

    @Override
    public void release() {

    }

    @Override
    public void invalidate() {
        // The state is set first so later calls on this action return early; the flags are then
        // cleared, which restores any erased graphics, before the whole page is redrawn.
        this.setState(FActionState.FSTATE_INVALIDATE);
        for(int i = 0; i < selectedGraphics.size();i++){
            FGraphic currentSelectGraphic = selectedGraphics.get(i);
            currentSelectGraphic.setSelect(false);
            currentSelectGraphic.setInvalidate(false);
        }
        page.getGraphicManager().removeSpecialGraphic(canvasDashLine);
        page.getActionManager().removeAction(this);
        page.requestDraw(FDrawRequestData.constructDrawData(
                FDrawRequestData.ACTION_REQUESTDRALLALL));
    }

    @Override
    public void remoteUndo() {
        if( this.getState() == FActionState.FSTATE_INVALIDATE){
            return;
        }
        for(int i = 0; i < selectedGraphics.size();i++){
            selectedGraphics.get(i).setInvalidate(false);
        }

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,
                FDrawRequestData.DRAWLAYER1));
        super.remoteUndo();
    }

    /**
     * Marks each graphic whose shape crosses the segment from beganPointf to nextPointf, and asks
     * for a layer-1 redraw per hit so the mark shows at once. Graphics that are null, already
     * erased, already marked, rectangles, dash lines or selection UI are skipped.
     */
    public void checkLineSelected(PointF beganPointf, PointF nextPointf) {
        List<FGraphic> tempGraphicList = page.getGraphicManager().getGraphics();
        if (tempGraphicList == null) {
            return;
        }
        for (int i = 0; i < tempGraphicList.size(); i++) {
            FGraphic current = tempGraphicList.get(i);
            if (current == null || current.isInvalidate() || current.isSelected()) {
                continue;
            }
            if (current instanceof FGraphicRect) {
                continue;
            }
            if (current instanceof FGraphicDashLine) {
                continue;
            }
            if (current instanceof FGraphicSelectedUI) {
                continue;
            }

            boolean currentIntersect = current.intersect(beganPointf, nextPointf);// 判断改线段是否相交
            if (currentIntersect) {
                current.setSelect(true);
                selectedGraphics.add(current);
                page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,
                        0));
            }
        }
    }

    /**
     * Catches graphics enclosed by the stroke rather than crossed by it: the trail path becomes a
     * Region clipped to its bounds, which are cut to whole pixels. Pictures are skipped here too,
     * so a picture is erased only when a segment crosses it.
     */
    private void checkPathSelect() {
        IFGraphicManager graphicManager = page.getGraphicManager();
        RectF pathRextF = new RectF();
        Path tempPath = canvasDashLine.getDashLinePath();
        tempPath.computeBounds(pathRextF, true);
        Region pathRegion = new Region();
        pathRegion.setPath(tempPath, new Region((int) pathRextF.left, (int) pathRextF.top, (int) (pathRextF.right), (int) (pathRextF.bottom)));
        List<FGraphic> tempGraphicList = graphicManager.getGraphics();
        if (tempGraphicList == null) {
            return;
        }
        for (int i = 0; i < tempGraphicList.size(); i++) {
            FGraphic current = tempGraphicList.get(i);
            if (current == null || current.isInvalidate() || current.isSelected()) {
                continue;
            }
            if (current instanceof FGraphicRect) {
                continue;
            }
            if (current instanceof FGraphicDashLine) {
                continue;
            }
            if (current instanceof FGraphicSelectedUI) {
                continue;
            }
            if(current instanceof FGraphicPic){
                continue;
            }

            if (current.intersect(pathRegion)) {
                current.setSelect(true);
                selectedGraphics.add(current);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes and can alter it.
     */
    public List<FGraphic> getDeleteGraphic() {
        return this.selectedGraphics;
    }

}
