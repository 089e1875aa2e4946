/*
 * A rectangle graphic, drawn as a rounded rectangle with corner radius 8 in a caller-supplied
 * paint and placed by centring it on a point passed to start or move2. It begins as a 100x100
 * square at the origin. Its transform, hit tests and off-screen rendering do nothing, so it never
 * reports a hit and has no transform matrix.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class FGraphicRect extends FGraphic {
    private static final String TAG = "FGraphicRect";
    private RectF rect;
    private Paint drawPaint;
    public FGraphicRect(String name) {
        super(name);
        rect = new RectF(0,0, 100, 100);
        drawPaint = new Paint();
    }

    /**
     * Stores the given Paint object itself, so later changes to it show on the next draw.
     */
    public void setDrawPaint(Paint drawPaint) {
        this.drawPaint = drawPaint;
    }

    /**
     * Copies the values, so later changes to the argument do not move this rectangle.
     */
    public void setRect(RectF rect) {
        this.rect.set(rect);
    }

    @Override
    public void reload() {

    }
    /**
     * Unlike forceDraw, this leaves the dirty flag set after drawing.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean draw(Canvas canvas, int level) {
        if (drawLayerLevel != level) {
            return false;
        }

        if (!isDirty()) {
            return false;
        }

        if (isInvalidate()) {
            return false;
        }

        canvas.drawRoundRect(rect, 8, 8, drawPaint);

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void forceDraw(Canvas canvas, int level) {
        if (drawLayerLevel != level) {
            return;
        }

        if (isInvalidate()) {
            return;
        }

        canvas.drawRoundRect(rect, 8, 8, drawPaint);
        undirty();
    }

    @Override
    public void drawForBitmap(Canvas bitmap) {

    }

    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public boolean intersect(PointF pos, PointF lastPos) {
        return false;
    }

    @Override
    public boolean intersect(Region region) {
        return false;
    }

    /**
     * Returns the live rect, so changes to the result move the drawn rectangle.
     */
    @Override
    public RectF getBound() {
        return rect;
    }

    @Override
    public Matrix getTransformMatrix() {
        return null;
    }

    @Override
    public void setTransform(Matrix matrix) {

    }

    @Override
    public void release() {

    }


    // Centres the rectangle on the given point
    public void start(PointF start) {
        rect.offsetTo(rect.left - (rect.centerX() - start.x), rect.top - (rect.centerY() - start.y));
        dirty();
    }

    public void move2(PointF pathDrawMovePos) {
        // For rect (0,0,100,100) and point (300,200), left becomes 0-(50-300)=250 and top
        // 0-(50-200)=150, which gives (250,150,350,250) centred on the point with its size kept.
        rect.offsetTo(rect.left - (rect.centerX() - pathDrawMovePos.x), rect.top - (rect.centerY() - pathDrawMovePos.y));
        dirty();
    }

    public RectF getRect() {
        return rect;
    }
}
