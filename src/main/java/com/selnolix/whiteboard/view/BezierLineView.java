/*
 * Draws a fixed S-shaped curve from the top centre to the bottom centre of the view using two
 * quadratic Bézier segments. The paint's colour and stroke width can be read and changed by
 * callers. The setters change the paint and request a redraw, and onDraw rebuilds the path from
 * the current size each time.
 */
package com.selnolix.whiteboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class BezierLineView extends View {
    private Paint bezierLinePaint = new Paint();
    private Path bezierPath = new Path();

    public BezierLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        bezierLinePaint = new Paint();
        bezierLinePaint.setColor(Color.RED);
        bezierLinePaint.setStyle(Paint.Style.STROKE);
        bezierLinePaint.setAntiAlias(true);
        bezierLinePaint.setStrokeWidth(10);
        bezierPath = new Path();
    }

    public void setColor(@ColorInt int color) {
        bezierLinePaint.setColor(color);
        invalidate();
    }

    public float getStrokeSize() {
        return bezierLinePaint.getStrokeWidth();
    }

    public int getColor() {
        return bezierLinePaint.getColor();
    }

    public void setStrokeSize(float size) {
        bezierLinePaint.setStrokeWidth(size);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The path is a reused field, so it must be reset; without this, every redraw would append
        // new segments to the old curve.
        bezierPath.reset();
        bezierPath.moveTo(width / 2, 0);
        // The first segment bulges toward the right edge, running from (w/2, 0) to the midpoint
        // (w/2, h/2). For example, w = 200 and h = 400 give control point (200, 100) and end point
        // (100, 200).
        bezierPath.quadTo(width, height / 4, width / 2, height / 2);
        // The second segment mirrors the first, bulging toward the left edge through control point
        // (0, 3h/4) to the bottom centre, which completes the S shape.
        bezierPath.quadTo(0, 3 * height / 4, width / 2, height);
        canvas.drawPath(bezierPath, bezierLinePaint);
    }
}
