/*
 * Implements Pen with no behaviour: the path, drawing and end calls do nothing, and getPenPaint
 * and getBound return null, so callers must accept null from this pen.
 */
package com.selnolix.whiteboard.graphical.pen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;

public class FountainPen extends Pen {
    private Paint fountainPenPaint;

    public FountainPen() {
        this.fountainPenPaint = new Paint();
    }

    @Override
    public Paint getPenPaint() {
        return null;
    }

    @Override
    public RectF getBound() {
        // No geometry is tracked, so there is no rectangle to report.
        return null;
    }

    @Override
    public void end() {

    }

    @Override
    public void draw(Canvas canvas) {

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
}
