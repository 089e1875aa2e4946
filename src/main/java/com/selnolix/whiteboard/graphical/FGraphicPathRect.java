/*
 * Shape that collects rectangles and paints them together as one winding-filled path with a paint
 * the caller supplies. addRect queues a rectangle under a lock on the list and marks the shape
 * dirty. On its own layer, when dirty and not invalidated, draw takes the queued rectangles out
 * under the same lock, rebuilds the path from only those, and paints it. Each draw therefore
 * paints only the rectangles added since the previous draw.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

public class FGraphicPathRect extends FGraphic {
    private static final String TAG = "FGraphicPathRect";

    private Paint graphicPaint = new Paint();
    private Path path = new Path();

    private int startIndex = 0;
    private List<RectF> rectFList = new ArrayList<RectF>();//只记录未绘制的矩形

    public FGraphicPathRect(String id) {
        super(id);
        // With winding fill and every rectangle added clockwise, overlapping rectangles fill their
        // union with no holes.
        path.setFillType(Path.FillType.WINDING);
    }

    public void setDrawPaint(Paint drawPaint){
        this.graphicPaint = drawPaint;
    }

    @Override
    public boolean draw(Canvas canvas, int level){
        if(drawLayerLevel != level){
            return false;
        }

        if(!isDirty()){
            return false;
        }

        if (isInvalidate()){
            return false;
        }

        // Resetting drops the previous call's rectangles, so the path holds only the newly queued
        // ones.
        path.reset();

        List<RectF> tmpRectFList = new ArrayList<>();
        // Copying and clearing under the lock lets addRect keep queuing while the path is built
        // and painted outside it. A rectangle added during painting waits for the next draw.
        synchronized (rectFList){
            tmpRectFList.addAll(rectFList);
            rectFList.clear();
        }

        int rectCount = tmpRectFList.size();

        for (int i=0; i<rectCount; i++){
            path.addRect(tmpRectFList.get(i), Path.Direction.CW);
        }

        canvas.drawPath(path, graphicPaint);

        return true;
    }

    @Override
    public void forceDraw(Canvas canvas, int level) {
        if(drawLayerLevel != level){
            return;
        }

        if(!isDirty()){
            return;
        }

        if (isInvalidate()){
            return;
        }
    }

    @Override
    public void drawForBitmap(Canvas canvas) {

    }

    @Override
    public void reload() {

    }

    @Override
    public void release() {

    }

    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public void setTransform(Matrix matrix) {

    }

    @Override
    public boolean intersect(Region region) {
        return false;
    }

    @Override
    public RectF getBound() {
        return null;
    }

    @Override
    public Matrix getTransformMatrix() {
        return null;
    }

    @Override
    public boolean intersect(PointF start, PointF end) {
        return false;
    }

    public void addRect(RectF rect){
        synchronized (rectFList) {
            // The list is used as the lock, so this add cannot interleave with draw's
            // copy-and-clear.
            rectFList.add(rect);
        }
        dirty();
    }
}
