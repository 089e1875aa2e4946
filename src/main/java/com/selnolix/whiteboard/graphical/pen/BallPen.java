/*
 * Pen that fills the inherited toDrawPath with an anti-aliased fill paint, and offers calcNewWidth
 * to scale width by pressure and a second factor.
 */
package com.selnolix.whiteboard.graphical.pen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;

public class BallPen extends Pen {

    private static final String TAG = "BallPen";

    private Paint ballPenPaint = new Paint();

    // save to calculate params.
    private float lastWidth;
    private PointF lastPoint;

    public BallPen() {
        ballPenPaint.setXfermode(null);
        ballPenPaint.setStyle(Paint.Style.FILL);
        ballPenPaint.setAntiAlias(true);
        ballPenPaint.setDither(true);
        ballPenPaint.setStrokeWidth(1);
    }


    @Override
    public void draw(Canvas canvas) {
        // Holds the path's lock while painting, so shapes appended under the same lock never show
        // up half-built.
        synchronized (toDrawPath) {
            canvas.drawPath(toDrawPath, ballPenPaint);
        }
    }

    @Override
    public void drawBackground(Canvas canvas) {

    }

    @Override
    public void moveTo(GraphicPathPoint point) {

    }

    @Override
    public void lineTo(GraphicPathPoint point) {

    }

    @Override
    public void end() {

    }

    @Override
    public RectF getBound() {
        return null;
    }

    @Override
    public Paint getPenPaint() {
        return ballPenPaint;
    }

    // width = penSize * force^-(0.6 * pressure + 0.4 * v1)
    public double calcNewWidth(double pressure, double v1, double base, double force, double strengthRate) {
        // Writes force^x as exp(x·ln force), so force must be above zero, and force 1 keeps the
        // width at pen size. Example: pressure 1, v1 0 and force e give exp(-0.6), about 0.55 of
        // the pen size.
        double v2 = -(0.6*pressure + 0.4 * v1) *Math.log(force);
        return getPenSize() * Math.exp(v2);
    }
}
