/*
 * Paints a solid background color and then a grid of vertical and horizontal lines spaced gridStep
 * pixels apart. drawForBitmap paints only the color, with no lines. Each setter stores its value
 * and asks the parent to redraw. The defaults draw white lines on white.
 */
package com.selnolix.whiteboard.background;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class FGridBackgroundDrawable implements FBackgroundDrawable {
    private int gridStep = 10;
    private int gridStrokeSize = 10;
    private int gridLineColor = Color.WHITE;
    private int gridBackgroundColor = Color.WHITE;

    /**
     * 主动修改的外层
     */
    private FBackgroundDrawable parent = null;

    /**
     * Both line methods share this paint and set its color and width each time.
     */
    private Paint gridLinePaint = new Paint();

    public FGridBackgroundDrawable(FBackgroundDrawable parent) {
        this.parent = parent;
    }

    @Override
    public void draw(Canvas canvas) {
        drawBackground(canvas);
        drawVerticalLine(canvas);
        drawHorizontalLine(canvas);
    }

    @Override
    public void drawForBitmap(Canvas canvas) {
        drawBackground(canvas);
    }

    @Override
    public void requestDraw() {
        if (parent != null) {
            parent.requestDraw();
        }
    }

    public void setGridStep(int gridStep) {
        this.gridStep = gridStep;
        if (parent != null) {
            parent.requestDraw();
        }
    }

    public void setGridStrokeSize(int strokeSize) {
        this.gridStrokeSize = strokeSize;
        if (parent != null) {
            parent.requestDraw();
        }
    }

    public void setGridLineColor(int lineColor) {
        this.gridLineColor = lineColor;
        if (parent != null) {
            parent.requestDraw();
        }
    }

    public void setGridBackgroundColor(int backgroundColor) {
        this.gridBackgroundColor = backgroundColor;
        if (parent != null) {
            parent.requestDraw();
        }
    }

    private void drawBackground(Canvas canvas) {
        // SRC mode replaces every pixel, alpha included, so nothing drawn earlier shows through.
        canvas.drawColor(gridBackgroundColor, PorterDuff.Mode.SRC);
    }

    private void drawHorizontalLine(Canvas canvas) {
        gridLinePaint.setColor(gridLineColor);
        gridLinePaint.setStrokeWidth(gridStrokeSize);
        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();

        // Lines start at gridStep, not at 0, and stop before the edge. With a height of 35 and a
        // step of 10, lines are drawn at 10, 20 and 30. gridStep must be positive for the loop to
        // move forward.
        for (int i = gridStep; i < canvasHeight; i += gridStep) {
            canvas.drawLine(0, i, canvasWidth, i, gridLinePaint);
        }
    }

    private void drawVerticalLine(Canvas canvas) {
        gridLinePaint.setColor(gridLineColor);
        gridLinePaint.setStrokeWidth(gridStrokeSize);
        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();
        for (int i = gridStep; i < canvasWidth; i += gridStep) {
            canvas.drawLine(i, 0, i, canvasHeight, gridLinePaint);
        }
    }

    @Override
    public void release() {

    }
}
