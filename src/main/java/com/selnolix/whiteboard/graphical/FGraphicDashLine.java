/*
 * Dashed polyline overlay drawn with a fixed blue, 2-unit, stroke-only paint. Points are appended
 * through addPoint: the first starts the path and each later point adds a straight segment. end
 * closes the path back to the first point. draw paints the path only on its own layer, when dirty
 * and not invalidated, and then clears the dirty flag. The bounds, matrix and hit-test queries
 * return null or false.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

public class FGraphicDashLine extends FGraphic {
    private Paint dashLinePaint = new Paint();
    private Path dashLinePath;
    /**
     * Counts every addPoint call, including the first, which only moves the pen. For example,
     * three calls give a count of 3 but two segments.
     */
    private int pointCount = 0;


    public FGraphicDashLine(String id) {
        super(id);

        dashLinePaint.setXfermode(null);
        dashLinePaint.setColor(Color.parseColor("#01B0EE"));
        dashLinePaint.setStyle(Paint.Style.STROKE);
        dashLinePaint.setStrokeWidth(2);

        PathEffect effects = new DashPathEffect(new float[]{20,10,5},0);
        dashLinePaint.setPathEffect(effects);
    }

    @Override
    public boolean draw(Canvas canvas, int level) {
        if(drawLayerLevel != level){
            return false;
        }

        if(!isDirty()){
            return false;
        }

        if (isInvalidate()){
            return false;
        }

        // A null path means no point has been added yet, so draw still returns true and clears
        // dirty without painting anything.
        if (dashLinePath != null){
            canvas.drawPath(dashLinePath, dashLinePaint);
        }

        if (drawLayerLevel == level){
            undirty();
        }
        return true;
    }

    @Override
    public void forceDraw(Canvas canvas, int level) {
        if(drawLayerLevel != level){
            return;
        }

        if (isInvalidate()){
            return;
        }

        if (dashLinePath!=null){
            canvas.drawPath(dashLinePath,dashLinePaint);
        }

        undirty();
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

    public void addPoint(PointF point){
        // The counter increases before the path is touched, so it stays equal to the number of
        // points passed in.
        pointCount++;

        // The path is created lazily. Until the first addPoint, getDashLinePath returns null and
        // both draw methods paint nothing.
        if (dashLinePath == null){
            dashLinePath = new Path();
            dashLinePath.moveTo(point.x, point.y);
        }else {
            dashLinePath.lineTo(point.x, point.y);
        }

        dirty();
    }

    public void end(){
        if(dashLinePath != null){
            // close adds a segment from the last point back to the first, turning the trace into a
            // closed outline. Calling end before any point does nothing.
            dashLinePath.close();
        }
    }

    public Path getDashLinePath() {
        return dashLinePath;
    }

    public int getPointCount() {
        return pointCount;
    }
}
