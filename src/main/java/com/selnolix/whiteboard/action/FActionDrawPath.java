/*
 * Turns a stream of touch points into a pen stroke on a page. start lazily creates a path graphic
 * on drawing layer 2 and, for remote actions, a pen marker. doing filters and appends points,
 * deriving a pressure value from pointer speed when a point carries none. finish ends the path,
 * drops the marker and asks for layer 2 to be copied into layer 1. Undo and redo flip the
 * graphic's invalidate flag, while invalidate sets a terminal state that makes the lifecycle
 * methods return early, then removes the graphic and the action.
 */
package com.selnolix.whiteboard.action;

import android.graphics.PointF;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicDrawingUser;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.IFGraphicManager;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestCopyLayerRequest;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

/**
 * 对画笔（直线、曲线）操作的抽象。
 **/
public class FActionDrawPath extends FAction {

    private static final String TAG = "FActionDrawPath";


    /**
     * 绘制的图形
     */
    private FGraphicPath drawPathGraphic = null;
    /**
     * 画笔颜色 （图形的颜色）
     */
    private int paintColor;
    /**
     * 画笔大小（绘制屏幕线条的大小）
     */
    private float paintSize;

    /**
     * Clone of the last accepted point; it is the reference for the distance filter in doing and
     * for calculatePressure, and finish shifts it.
     */
    private GraphicPathPoint lastPoint = null;

    /**
     * Pen marker, created only for remote actions in start and removed again in finish or
     * invalidate.
     */
    private FGraphicDrawingUser graphicDrawingUser;

    private String actionOwnerName;

    private boolean is2OpenBrush;

    /**
     * Speed from the most recent pressure calculation, in distance per event-time unit; only
     * calculatePressure writes it.
     */
    private float lastVelocity;

    /**
     * Type code 2 is the code FActionGeneratorImpl maps to this class.
     */
    public FActionDrawPath(String id, FPage page) {
        super(2, id, page);
    }


    /**
     * Routes the name to the pen marker if it exists; otherwise keeps it for start, which applies
     * it only when it is non-empty.
     */
    public void setActionOwner(String name) {
        if (graphicDrawingUser != null) {
            graphicDrawingUser.setUserName(name);
        } else {
            actionOwnerName = name;
        }
    }

    @Override
    public void start(Object data) {
        // Non-point data is ignored and the action keeps its current state.
        if (!(data instanceof GraphicPathPoint)) {
            return;
        }
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        // The graphic is built only on the first start, so a repeated start reuses the same path.
        // Style is copied from the fields here, so setColor, setStrokeSize and setIsOpenBrush must
        // run before start to take effect.
        if (drawPathGraphic == null) {
            IFGraphicManager graphicManager = page.getGraphicManager();
            drawPathGraphic = (FGraphicPath) page.getGraphicGenerator().generateGraphic(getId(), 2);
            drawPathGraphic.setCreateTimeStamp(getCreatedTimeStamp());
            drawPathGraphic.setUseBrush(is2OpenBrush);
            drawPathGraphic.setPaintColor(paintColor);
            drawPathGraphic.setStrokeSize(paintSize);
            drawPathGraphic.setDrawLayerLevel(2);
            graphicManager.addGraphic(drawPathGraphic);
        }
        drawPathGraphic.start((GraphicPathPoint) data);
        // On the first start lastPoint is still null, so calculatePressure returns true without
        // touching the point.
        calculatePressure((GraphicPathPoint) data);
        lastPoint = ((GraphicPathPoint) data).clone();
        // Only remote actions get a pen marker, registered through addSpecialGraphic rather than
        // addGraphic.
        if (graphicDrawingUser == null && isRemoteAction()) {
            graphicDrawingUser = new FGraphicDrawingUser(getId() + "_pen");
            if (actionOwnerName != null && !actionOwnerName.equals("")) {
                graphicDrawingUser.setUserName(actionOwnerName);
            }
            graphicDrawingUser.move2(lastPoint.point);
            IFGraphicManager graphicManager = page.getGraphicManager();
            graphicManager.addSpecialGraphic(graphicDrawingUser);

        }
        // The new path sits on layer 2, so only that layer is repainted.
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER2, FDrawRequestData.DRAWLAYER2));
        super.start(data);
    }

    @Override
    public void finish(Object data) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        // Shifts lastPoint's x by paintSize/1000 past the final x, or past its own x when no final
        // point is given; a stroke size of 8 gives 0.008. The path is ended with data as is, which
        // may be null.
        if (lastPoint != null && drawPathGraphic != null) {
            if (data != null) {
                GraphicPathPoint p = (GraphicPathPoint) data;
                lastPoint.point.x = p.point.x + paintSize * 1.0f / 1000;
                lastPoint.point.y = p.point.y;
                drawPathGraphic.end((GraphicPathPoint) data);
            } else {
                lastPoint.point.x += paintSize * 1.0f / 1000;
                drawPathGraphic.end((GraphicPathPoint) data);
            }
        }

        // The marker is removed whenever one exists, so a finished remote stroke leaves none
        // behind.
        if (graphicDrawingUser != null) {
            IFGraphicManager graphicManager = page.getGraphicManager();
            graphicManager.removeSpecialGraphic(graphicDrawingUser);
        }
        // Layer 2 is repainted first, then a copy request moves the finished graphic, by id, from
        // layer 2 to layer 1; the copy is skipped when no path was ever created.
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER2, FDrawRequestData.DRAWLAYER2));
        if (drawPathGraphic != null) {
            page.requestDraw(FDrawRequestCopyLayerRequest.constructCopyRequestDrawData(FDrawRequestData.DRAWLAYER2, FDrawRequestData.DRAWLAYER1, drawPathGraphic.getId()));
        }
        super.finish(data);
    }


    @Override
    public void release() {
        // Only drops the path from the graphic manager; the pen marker is left to finish and
        // invalidate.
        page.getGraphicManager().removeGraphic(drawPathGraphic);
    }

    @Override
    public void doing(Object data) {
        // The cast runs before the state check, so data must be a GraphicPathPoint or null even on
        // an invalidated action.
        GraphicPathPoint point = (GraphicPathPoint) data;
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (lastPoint != null) {
            // Once the path holds two or more source points, a point less than 5 units from the
            // last accepted one is dropped with no marker move and no repaint. For example,
            // (10,10) to (13,13) is about 4.24 units and is skipped.
            if (drawPathGraphic != null && drawPathGraphic.getSourcePointList().size() >= 2) {
                if (PointF.length(lastPoint.point.x - point.point.x, lastPoint.point.y - point.point.y) < 5.0f) {
                    return;
                }
            }
            // False means the point is too close or too soon for a pressure value. It is not
            // appended and lastPoint stays, but the pen marker still follows it below.
            if (calculatePressure((GraphicPathPoint) data)) {
                lastPoint = ((GraphicPathPoint) data).clone();
                if (drawPathGraphic != null) {
                    drawPathGraphic.move2(point);
                }
            }
        } else {
            // Without a reference point the incoming point is only remembered, not added to the
            // path.
            lastPoint = ((GraphicPathPoint) data).clone();
        }
        if (point != null && graphicDrawingUser != null) {
            graphicDrawingUser.move2(point.point);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER2, FDrawRequestData.DRAWLAYER2));
        super.doing(data);
    }

    /**
     * Clears the invalidate flag so the path shows again; redo and undo repaint layer 1, where
     * finish copied the finished stroke.
     */
    @Override
    public void reDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (drawPathGraphic != null) {
            drawPathGraphic.setInvalidate(false);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.reDo();
    }

    @Override
    public void unDo() {

        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (drawPathGraphic != null) {
            drawPathGraphic.setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.unDo();
    }

    /**
     * Same steps as unDo, ending in super.remoteUndo instead.
     */
    @Override
    public void remoteUndo() {

        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (drawPathGraphic != null) {
            drawPathGraphic.setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteUndo();
    }

    @Override
    public void remoteRedo() {

        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (drawPathGraphic != null) {
            drawPathGraphic.setInvalidate(false);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteRedo();
    }

    /**
     * The state is set first so the lifecycle methods return early from now on. The graphic is
     * flagged, unregistered and a remove request is queued for its id; then layer 2 is repainted
     * and the action unregisters itself.
     */
    @Override
    public void invalidate() {
        setState(FActionState.FSTATE_INVALIDATE);
        if (drawPathGraphic != null) {
            drawPathGraphic.setInvalidate(true);
        }
        if (graphicDrawingUser != null) {
            IFGraphicManager graphicManager = page.getGraphicManager();
            graphicManager.removeSpecialGraphic(graphicDrawingUser);
        }
        if (drawPathGraphic != null) {
            page.getGraphicManager().removeGraphic(drawPathGraphic);

            FDrawRequestCopyLayerRequest removeHWGraphic = FDrawRequestCopyLayerRequest.constructRemoveHWGraphicData(drawPathGraphic.getId());
            page.requestDraw(removeHWGraphic);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER2, FDrawRequestData.DRAWLAYER2));
        page.getActionManager().removeAction(FActionDrawPath.this);
    }

    /**
     * Adopts an existing path graphic only when none is held. In START it gets stroke size, colour
     * and layer 2, in DOING only layer 2, and in FINISH layer 1; any other state leaves it
     * untouched.
     */
    public void attachGraphic(FGraphic graphic) {
        if (drawPathGraphic != null) {
            return;
        }
        drawPathGraphic = (FGraphicPath) graphic;
        if (getState() == FActionState.FSTATE_START) {
            drawPathGraphic.setStrokeSize(paintSize);
            drawPathGraphic.setPaintColor(paintColor);
            drawPathGraphic.setDrawLayerLevel(2);
        } else if (getState() == FActionState.FSTATE_DOING) {
            drawPathGraphic.setDrawLayerLevel(2);
        } else if (getState() == FActionState.FSTATE_FINISH) {
            drawPathGraphic.setDrawLayerLevel(1);
        }
    }

    public void setColor(int color) {
        this.paintColor = color;
    }

    public void setIsOpenBrush(boolean isOpenBrush) {
        this.is2OpenBrush = isOpenBrush;
    }

    public boolean isUseBrush() {
        return is2OpenBrush;
    }

    public int getColor() {
        return paintColor;
    }


    /**
     * The int size is stored as float and also scales the end-point shift in finish.
     */
    public void setStrokeSize(int size) {
        paintSize = size;
    }


    public GraphicPathPoint getLastPoint() {
        return lastPoint;
    }


    public FGraphicPath getDrawPathGraphic() {
        return drawPathGraphic;
    }

    /**
     * Decides whether a point is kept and, if it lacks pressure, derives one from speed. It
     * returns true with no change for a null point, no lastPoint, an existing pressure, or a zero
     * event time on either point.
     */
    private boolean calculatePressure(GraphicPathPoint point) {
        if (point == null) {
            return true;
        }
        if (lastPoint == null) {
            return true;
        }
        if (point.pressure != null) {
            return true;
        }
        if (point.eventTime == 0 || lastPoint.eventTime == 0) {
            return true;
        }
        else {
            // A reference point without pressure starts at 1.0.
            if (lastPoint.pressure == null) {
                lastPoint.pressure = new Float(1.0f);
            }
            PointF p = new PointF(point.point.x - lastPoint.point.x, point.point.y - lastPoint.point.y);
            float length = p.length();
            float time = point.eventTime - lastPoint.eventTime;
            // Rejects a move under 2.5 on x and under 5.0 on y, or one less than 5 time units
            // after the reference.
            if (Math.abs(point.point.x-lastPoint.point.x) < 2.5 && Math.abs(point.point.y-lastPoint.point.y) < 5.0) {
                return false;
            }
            if (time < 5.0F) {
                return false;
            }
            // Pressure falls as speed rises: lastPressure - (velocity - 1) * 0.1, clamped to
            // 0.6..1.2. For example, 30 units in 10 time units gives velocity 3, so 1.0 becomes
            // 0.8; 4 units in 8 gives 0.5, so 1.0 becomes 1.05.
            float velocity = length / time;
            lastVelocity = velocity;
            float basic = 1.0f;
            float pressure = (velocity - basic) * 0.1f;
            pressure = Math.min(1.2f, Math.max(0.6f, lastPoint.pressure.floatValue() - pressure));
            point.pressure = new Float(pressure);
        }
        return true;
    }
}
