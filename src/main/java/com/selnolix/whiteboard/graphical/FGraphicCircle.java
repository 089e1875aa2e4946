/*
 * Filled circle shape built from a center point and a radius, painted with a paint the caller
 * supplies. When selected, it is drawn over a slightly larger red halo. draw paints only when the
 * shape is on the requested layer, is dirty and is not invalidated, then clears the dirty flag.
 * forceDraw skips the dirty check. transform rewrites the center and radius in place, and the hit
 * tests use the axis-aligned bounding square or only the center point.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

public class FGraphicCircle extends FGraphic {
    private static final String TAG = "FGraphicCircle";

    /**
     * Radius is 10 until setRadius or transform changes it.
     */
    private Float radius = 10.0f;
    /**
     * The center is stored as a two-element x,y array so Matrix.mapPoints can rewrite it in place
     * during transform.
     */
    private float[] center = new float[2];

    private Paint graphicPaint = new Paint();

    private Paint selectedPaint = new Paint();

    public FGraphicCircle(String id) {
        super(id);
    }

    public void setDrawPaint(Paint drawPaint){
        this.graphicPaint = drawPaint;

        // The halo paint is reset to an anti-aliased red fill each time. It does not take anything
        // from the draw paint.
        constructSelectedPaint();
    }

    public void setRadius(float r){
        this.radius = r;
        dirty();
    }

    public void setCenter(PointF center){
        this.center[0] = center.x;
        this.center[1] = center.y;
        dirty();
    }

    public float getRadius(){
        return this.radius;
    }

    public PointF getCenter(){
        return new PointF(center[0], center[1]);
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

        if(isSelected()){
            // The halo is drawn first with the radius plus 2, so the normal circle on top leaves a
            // 2-unit red ring. For example, radius 10 gives a halo of radius 12.
            canvas.drawCircle(center[0],center[1],radius + 2, selectedPaint);
        }
        canvas.drawCircle(center[0],center[1],radius, graphicPaint);

        undirty();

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

        if(isSelected()){
            canvas.drawCircle(center[0],center[1],radius + 2, selectedPaint);
        }
        canvas.drawCircle(center[0],center[1],radius, graphicPaint);

        undirty();
    }

    @Override
    public void drawForBitmap(Canvas canvas) {
        if (isInvalidate()){
            return;
        }

        canvas.drawCircle(center[0],center[1],radius, graphicPaint);
    }

    @Override
    public void reload() {

    }

    @Override
    public void release() {

    }

    @Override
    public void transform(Matrix matrix) {
        // mapRadius returns the mean radius after mapping, so scaling changes the radius and pure
        // translation leaves it unchanged.
        this.radius = matrix.mapRadius(radius);

        matrix.mapPoints(center);
        dirty();
    }

    @Override
    public void setTransform(Matrix matrix) {

    }

    @Override
    public boolean intersect(PointF start, PointF end) {
        RectF rectBound = this.getBound();
        // True when the rectangle spanned by start and end overlaps the circle's bounding square.
        RectF rectIntersect = new RectF(start.x, start.y, end.x, end.y);
        // sort swaps edges so that a drag from bottom-right to top-left still forms a valid
        // rectangle.
        rectIntersect.sort();
        return RectF.intersects(rectBound, rectIntersect);
    }

    @Override
    public boolean intersect(Region region) {
        // Only the center is tested, truncated to integers. A region that covers part of the
        // circle but not its center does not count as a hit.
        return region.contains((int)this.center[0], (int)this.center[1]);
    }

    @Override
    public RectF getBound() {
        RectF rect = new RectF();
        // Builds a square of center plus or minus radius. For example, center (50,40) with radius
        // 10 gives left 40, top 30, right 60, bottom 50.
        rect.left = center[0] - this.radius;
        rect.right = center[0] + this.radius;
        rect.top = center[1] - this.radius;
        rect.bottom = center[1] + this.radius;
        return rect;
    }

    @Override
    public Matrix getTransformMatrix() {
        return null;
    }

    private void constructSelectedPaint(){
        selectedPaint.setXfermode(null);
        selectedPaint.setColor(Color.RED);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setAntiAlias(true);
    }
}
