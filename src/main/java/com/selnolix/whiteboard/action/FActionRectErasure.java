/*
 * Implements a rectangular eraser action: a press starts it, each move drags a grey block across
 * the page, and release splits every touched path stroke into the pieces that lie outside the
 * erased area. On start the action snapshots the point lists of all valid path and circle graphics
 * into need2ErasureGraphics. Each move nulls the snapshot points that fall inside the block and
 * records the graphic in deletedGraphicList. On finish a local action turns the surviving runs of
 * points into new path graphics in createdGraphicList and hides the originals, while a remote
 * action keeps the lists it was given. Undo and redo only flip the invalidate flag on those two
 * lists, so start, doing and finish must come first and in that order.
 */
package com.selnolix.whiteboard.action;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicCircle;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.FGraphicPathRect;
import com.selnolix.whiteboard.graphical.FGraphicRect;
import com.selnolix.whiteboard.graphical.IFGraphicGenerator;
import com.selnolix.whiteboard.graphical.IFGraphicManager;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRectErasureData;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 矩形的橡皮擦，包括正方形和长方形
 */
public class FActionRectErasure extends FAction {
    private final static String TAG = "FActionRectErasure";

    /**
     * Unscaled eraser size; the constructor passes both sides through
     * PointScaleUtil.the1920Stroke2ScreenStroke, while sizes given to setErasureRect are used as
     * they are.
     */
    public final static RectF defaultRect = new RectF(0, 0, 70, 50);
    /**
     * Grey filled rectangle shown under the pointer; its rect is the eraser's current position and
     * is what the hit tests use.
     */
    private FGraphicRect blockGraphic;//块图元
    /**
     * Collects one rect per accepted move and is drawn with the clearing paint, so the swept area
     * looks erased before the real split happens at finish.
     */
    private FGraphicPathRect erasureGraphic;
    /**
     * Undo, redo and invalidate act only on this list and deletedGraphicList: the originals are
     * hidden and the pieces shown, or the reverse.
     */
    private List<FGraphic> createdGraphicList = new ArrayList<>();//橡皮擦产生的绘图图元集合
    private List<FGraphic> deletedGraphicList = new ArrayList<>();//橡皮擦擦除的绘图图元集合
    /**
     * The first entry is the press point; doing compares each new point with the last entry for
     * its 5 pixel threshold.
     */
    private List<PointF> tracePoints = new ArrayList<>();//轨迹点集合
    private RectF erasureRect = new RectF();//橡皮擦矩形
    /**
     * Set by start; doing ignores every move until it is true.
     */
    private boolean isStarted = false;

    private float rectWidth = defaultRect.width();
    private float rectHeight = defaultRect.height();

    /**
     * Set by setErasureRect and cleared by doing once the new size reaches blockGraphic; this flag
     * and both sides are read and written only under rectLockObject.
     */
    private boolean rectModifyed=false;
    private Object rectLockObject=new Object();

    /**
     * Passes action type 3 to FAction; erasureRect gets the scaled size at the origin and is
     * centred on the press point in start.
     */
    public FActionRectErasure(String actionId, FPage page) {
        super(3, actionId, page);
        rectWidth = PointScaleUtil.the1920Stroke2ScreenStroke(rectWidth);
        rectHeight = PointScaleUtil.the1920Stroke2ScreenStroke(rectHeight);
        erasureRect = new RectF(0, 0, rectWidth, rectHeight);
    }

    /**
     * Records a new size without touching blockGraphic, so the change shows on the next accepted
     * move. A rect with the same width and height returns early and leaves the flag as it is.
     */
    public void setErasureRect(RectF rect) {
        synchronized (rectLockObject) {
            if (rect.width() == rectWidth && rect.height() == rectHeight)
                return;

            rectWidth = rect.width();
            rectHeight = rect.height();
            rectModifyed=true;
        }
    }

    /**
     * For each candidate graphic, a copy of its point list taken at press time; calculateRectHit
     * sets erased entries to null, and finishCalculateHit reads those nulls as cut marks.
     */
    private Map<FGraphic, List<GraphicPathPoint>> need2ErasureGraphics = new HashMap<>();//即将被删除的绘图图形集合

    public List<FGraphic> getDeletedGraphicList() {
        return deletedGraphicList;
    }

    public List<FGraphic> getCreatedGraphicList() {
        return createdGraphicList;
    }

    @Override
    public void start(Object obj) {
        if (getState() == FActionState.FSTATE_INVALIDATE)
            return;

        // Input that is not a PointF is ignored, so no overlays or snapshot are created.
        if (!(obj instanceof PointF))
            return;

        PointF point = (PointF) obj;
        isStarted = true;
        tracePoints.add(point);

        IFGraphicManager graphicManager = page.getGraphicManager();
        IFGraphicGenerator graphicGenerator = page.getGraphicGenerator();

        // Generator type 7 must yield an FGraphicPathRect and type 3 an FGraphicRect, or these
        // casts throw ClassCastException.
        erasureGraphic = (FGraphicPathRect) graphicGenerator.generateGraphic(getId(), 7);
        erasureGraphic.setCreateTimeStamp(getCreatedTimeStamp());
        erasureGraphic.setDrawPaint(createErasureGraphicPaint());
        erasureGraphic.setDrawLayerLevel(1);

        blockGraphic = (FGraphicRect) graphicGenerator.generateGraphic(getId(), 3);
        blockGraphic.setCreateTimeStamp(getCreatedTimeStamp());
        blockGraphic.setDrawPaint(createBlockGraphicPaint());
        blockGraphic.setDrawLayerLevel(1);

        blockGraphic.setRect(erasureRect);
        // Centres the rect on the press point: for a 70 by 50 rect and a press at (200,100), the
        // top left moves to (165,75).
        erasureRect.offsetTo(point.x - erasureRect.width() / 2, point.y - erasureRect.height() / 2);

        graphicManager.addSpecialGraphic(erasureGraphic);
        graphicManager.addSpecialGraphic(blockGraphic);

        // The snapshot is taken once per stroke, so graphics added after this are never hit by
        // this eraser.
        constructGraphics();
        blockGraphic.start(point);
        erasureGraphic.addRect(blockGraphic.getRect());
        page.requestDraw(FDrawRectErasureData.constructRectErasureDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1, 0));
        super.start(obj);
    }

    @Override
    public void finish(Object obj) {
        if (getState() == FActionState.FSTATE_INVALIDATE)
            return;

        erasureGraphic.addRect(new RectF(blockGraphic.getRect()));

        IFGraphicManager graphicManager = page.getGraphicManager();
        graphicManager.removeSpecialGraphic(erasureGraphic);
        graphicManager.removeSpecialGraphic(blockGraphic);

        // A local action computes the split; a remote action skips it and relies on the lists set
        // through setDeletedGraphicList and setAddedGraphicList.
        if (!isRemoteAction()) {
            finishCalculateHit();
        } else {
            // The action is removed from the action manager when nothing was erased, and state is
            // set to 2 either way.
            if (deletedGraphicList.size() <= 0) {
                page.getActionManager().removeAction(this);
                state = 2;
            } else {
                state = 2;
            }

            if (actionStateChangeListener != null)
                actionStateChangeListener.onActionFinish(this, null);
        }

        page.requestDraw(FDrawRectErasureData.constructRectErasureDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1, 1));
    }

    @Override
    public void doing(Object obj) {
        if (getState() == FActionState.FSTATE_INVALIDATE)
            return;

        if (!isStarted)
            return;

        PointF point = (PointF) obj;

        // The threshold applies only once at least two points exist, so the first move after the
        // press is always taken. Example: last (100,100) and new (102,102) give about 2.83 and are
        // skipped; new (103,104) gives 5 and is kept.
        if (tracePoints.size() >= 2) {
            PointF lastPoint = tracePoints.get(tracePoints.size() - 1);

            float deltaMoveValue = PointF.length(lastPoint.x - point.x, lastPoint.y - point.y);

            //移动小于5个像素，不重复刷新
            if (deltaMoveValue < 5)
                return;
        }

        // Read before the add, so it holds the previous point and not the new one.
        PointF lastPoint = tracePoints.get(tracePoints.size() - 1);
        tracePoints.add(point);

        // The trail rect is a copy grown by 1 pixel on each side, so 70 by 50 becomes 72 by 52 and
        // covers 1 pixel beyond the block's previous area.
        RectF rect = new RectF(blockGraphic.getRect());
        rect.left-=1;
        rect.right+=1;
        rect.top-=1;
        rect.bottom+=1;
        erasureGraphic.addRect(rect);

        // A pending size is applied as a rect at the origin and then moved to the point; the lock
        // keeps setErasureRect from changing width and height between the flag check and the
        // reset.
        synchronized (rectLockObject) {
            if (rectModifyed) {
                blockGraphic.setRect(new RectF(0, 0, rectWidth, rectHeight));
                rectModifyed=false;
            }

            blockGraphic.move2((PointF) obj);
        }

        // Only the block rect at its new position is tested, and it is passed as a copy.
        calculateRectHit(lastPoint, point, new RectF(blockGraphic.getRect()));
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, 0));
        super.doing(obj);
    }

    /**
     * Hides the erased originals and shows the pieces made from them.
     */
    @Override
    public void reDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE)
            return;

        for (int i = 0; i < deletedGraphicList.size(); i++)
            deletedGraphicList.get(i).setInvalidate(true);

        for (int i = 0; i < createdGraphicList.size(); i++)
            createdGraphicList.get(i).setInvalidate(false);

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData
                (FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.reDo();
    }

    /**
     * Shows the erased originals again and hides the pieces.
     */
    @Override
    public void unDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE)
            return;

        for (int i = 0; i < deletedGraphicList.size(); i++)
            deletedGraphicList.get(i).setInvalidate(false);

        for (int i = 0; i < createdGraphicList.size(); i++)
            createdGraphicList.get(i).setInvalidate(true);

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData
                (FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.unDo();
    }

    @Override
    public void release() {

    }

    /**
     * Makes the same flag changes as reDo, but without the invalidate-state check.
     */
    @Override
    public void remoteRedo() {
        for (int i = 0; i < deletedGraphicList.size(); i++)
            deletedGraphicList.get(i).setInvalidate(true);

        for (int i = 0; i < createdGraphicList.size(); i++)
            createdGraphicList.get(i).setInvalidate(false);
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData
                (FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteRedo();
    }

    /**
     * Unlike unDo, the created pieces are removed from the graphic manager rather than hidden; the
     * originals are shown again, the action removes itself, and a full redraw is requested.
     */
    @Override
    public void invalidate() {
        setState(FActionState.FSTATE_INVALIDATE);

        for (int i = 0; i < deletedGraphicList.size(); i++)
            deletedGraphicList.get(i).setInvalidate(false);

        for (int i = 0; i < createdGraphicList.size(); i++) {
            FGraphic graphic = createdGraphicList.get(i);
            page.getGraphicManager().removeGraphic(graphic);
        }

        if (erasureGraphic != null)
            page.getGraphicManager().removeSpecialGraphic(erasureGraphic);

        if (blockGraphic != null)
            page.getGraphicManager().removeSpecialGraphic(blockGraphic);

        page.getActionManager().removeAction(this);
        page.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
    }

    @Override
    public void remoteUndo() {
        if (getState() == FActionState.FSTATE_INVALIDATE)
            return;

        for (int i = 0; i < deletedGraphicList.size(); i++)
            deletedGraphicList.get(i).setInvalidate(false);

        for (int i = 0; i < createdGraphicList.size(); i++)
            createdGraphicList.get(i).setInvalidate(true);

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData
                (FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteUndo();
    }

    /**
     * Opaque grey fill for the visible eraser block.
     */
    private Paint createBlockGraphicPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#969696"));
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * A fully transparent colour with PorterDuff SRC replaces the layer's pixels with transparent
     * ones instead of blending, which clears the swept area.
     */
    private Paint createErasureGraphicPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#00000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        return paint;
    }

    /**
     * Copies each point list, so nulling entries later leaves the graphic's own list untouched.
     * Circles get an empty list, and calculateRectHit only handles FGraphicPath, so circles are
     * never erased. Null and invalidated graphics are skipped.
     */
    private void constructGraphics() {
        List<FGraphic> graphics = page.getGraphicManager().getGraphics();
        if (graphics == null)
            return;

        for (int i = 0; i < graphics.size(); i++) {
            FGraphic graphic = graphics.get(i);
            if (graphic != null && !graphic.isInvalidate()) {
                if (graphic instanceof FGraphicPath) {
                    List<GraphicPathPoint> graphicPathPoints = new ArrayList<>();
                    graphicPathPoints.addAll(((FGraphicPath) graphic).getPointList());
                    need2ErasureGraphics.put(graphic, graphicPathPoints);
                }

                if (graphic instanceof FGraphicCircle) {
                    need2ErasureGraphics.put(graphic, new ArrayList<GraphicPathPoint>());
                }
            }
        }
    }

    private void calculateRectHit(PointF downPoint, PointF lastPoint, RectF rect) {

        for (Map.Entry<FGraphic, List<GraphicPathPoint>> item : need2ErasureGraphics.entrySet()) {
            FGraphic graphic = item.getKey();
            if (graphic instanceof FGraphicPath) {
                RectF box = graphic.getBound();

                // Points are checked only when the path's bound and the rect overlap or one
                // contains the other; each point inside the rect becomes null, and the graphic
                // enters deletedGraphicList once.
                if (box.contains(rect)
                        || box.intersects(rect.left, rect.top, rect.right, rect.bottom)
                        || rect.contains(box)) {
                    List<GraphicPathPoint> pointList = item.getValue();
                    for (int i = 0; i < pointList.size(); i++) {
                        GraphicPathPoint point = pointList.get(i);
                        if (point != null && rect.contains(point.point.x, point.point.y)) {
                            pointList.set(i, null);
                            if (!deletedGraphicList.contains(graphic))
                                deletedGraphicList.add(graphic);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns each hit path into pieces: runs of non-null snapshot entries become new path graphics
     * built from clones of getSourcePointList at the same indexes, which requires that list to
     * line up with the snapshot. Runs of two points or fewer are dropped. Example:
     * [a,b,c,d,null,f,g,null,null,j,k,l] gives a piece a..d, drops f,g, and gives j..l after the
     * loop.
     */
    private void finishCalculateHit() {

        try {
            for (int i = 0; i < deletedGraphicList.size(); i++) {
                FGraphic graphic = deletedGraphicList.get(i);
                if (graphic instanceof FGraphicPath) {
                    List<GraphicPathPoint> graphicPathPoints = need2ErasureGraphics.get(graphic);
                    List<GraphicPathPoint> sourcePointList = ((FGraphicPath) graphic).getSourcePointList();

                    if (graphicPathPoints != null) {
                        FGraphicPath graphicPath = (FGraphicPath) graphic;

                        List<GraphicPathPoint> newGraphicPathPoints = null;
                        for (int j = 0; j < graphicPathPoints.size(); j++) {
                            GraphicPathPoint point = graphicPathPoints.get(j);
                            if (point == null) {
                                // A null closes the current run; each piece copies the brush flag,
                                // colour, stroke size and the original's transform matrix.
                                if (newGraphicPathPoints != null && newGraphicPathPoints.size() > 2) {
                                    FGraphicPath newGraphic = (FGraphicPath) page.getGraphicGenerator().generateGraphic(getId(), 2);
                                    newGraphic.setUseBrush(((FGraphicPath) graphic).isUseBrush());
                                    newGraphic.setPaintColor(graphicPath.getPaintColor());
                                    newGraphic.setStrokeSize(graphicPath.getStrokeSize());
                                    newGraphic.setPointList(newGraphicPathPoints);
                                    newGraphic.setTransform(graphic.getTransformMatrix());
                                    newGraphic.setDrawLayerLevel(1);
                                    page.getGraphicManager().addGraphic(newGraphic);

                                    createdGraphicList.add(newGraphic);
                                }

                                newGraphicPathPoints = null;
                            } else {
                                if (newGraphicPathPoints != null) {
                                    newGraphicPathPoints.add(sourcePointList.get(j).clone());
                                } else {
                                    newGraphicPathPoints = new ArrayList<>();
                                    newGraphicPathPoints.add(sourcePointList.get(j).clone());
                                }
                            }
                        }

                        // Handles a run that reaches the end of the list without a closing null.
                        if (newGraphicPathPoints != null && newGraphicPathPoints.size() > 2) {
                            FGraphicPath newGraphic = (FGraphicPath) page.getGraphicGenerator().generateGraphic(getId(), 2);
                            newGraphic.setUseBrush(((FGraphicPath) graphic).isUseBrush());
                            newGraphic.setStrokeSize(graphicPath.getStrokeSize());
                            newGraphic.setPaintColor(graphicPath.getPaintColor());
                            newGraphic.setPointList(newGraphicPathPoints);
                            newGraphic.setTransform(graphic.getTransformMatrix());
                            newGraphic.setDrawLayerLevel(1);
                            page.getGraphicManager().addGraphic(newGraphic);

                            createdGraphicList.add(newGraphic);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops further splitting, but pieces already added stay, and the
            // originals are still hidden below.
            e.printStackTrace();
        }

        // The originals are hidden rather than removed, so unDo can show them again.
        for (int i = 0; i < deletedGraphicList.size(); i++)
            deletedGraphicList.get(i).setInvalidate(true);

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData
                (FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));

        // An eraser that hit nothing is removed from the action manager; state becomes 2 either
        // way.
        if (deletedGraphicList.size() <= 0) {
            page.getActionManager().removeAction(this);
            state = 2;
        } else {
            state = 2;
        }

        if (actionStateChangeListener != null)
            actionStateChangeListener.onActionFinish(this, null);
    }

    /**
     * Needs start to have run first: with no trace points, the get throws
     * IndexOutOfBoundsException.
     */
    public PointF getLastMovePoint() {
        return tracePoints.get(tracePoints.size() - 1);
    }

    /**
     * Replaces the list and hides every graphic in it at once, as finishCalculateHit does for a
     * local stroke.
     */
    public void setDeletedGraphicList(List<FGraphic> deletedGraphicList) {
        this.deletedGraphicList = deletedGraphicList;
        for (int i = 0; i < this.deletedGraphicList.size(); i++)
            this.deletedGraphicList.get(i).setInvalidate(true);
    }

    /**
     * Replaces the list without changing the visibility of any graphic in it.
     */
    public void setAddedGraphicList(List<FGraphic> createdGraphicList) {
        this.createdGraphicList = createdGraphicList;

    }
}
