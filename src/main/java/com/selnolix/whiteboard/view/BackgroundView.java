/*
 * Draws a square grid of evenly spaced horizontal and vertical lines across the whole view as a
 * drawing background. onDraw paints the horizontal lines first and then the vertical ones. Both
 * passes read the measured size and share the same step, colour and stroke fields.
 */
package com.selnolix.whiteboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundView extends View {
    private static final String TAG = BackgroundView.class.getSimpleName();

    /**
     * These are field defaults only; the constructor replaces them with a 30 px step, white lines
     * and a 1 px stroke.
     */
    private int gridStep = 50;
    private int gridColor = Color.BLACK;
    private int gridStrokeSize = 3;

    public BackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        gridStep = 30;
        gridColor = Color.WHITE;
        gridStrokeSize = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHorizontalLine(canvas);
        drawVerticalLine(canvas);
    }


    private void drawHorizontalLine(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(gridColor);
        paint.setStrokeWidth(gridStrokeSize);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // The loop starts at one step rather than zero, so no line sits on the top edge. With step
        // 30 and height 100, lines fall at y = 30, 60 and 90, and none at 100 because the bound is
        // exclusive.
        for (int h = gridStep; h < height; h += gridStep) {
            float y = h;
            canvas.drawLine(0, y, width, y, paint);
        }
    }

    private void drawVerticalLine(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(gridColor);
        paint.setStrokeWidth(gridStrokeSize);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // This uses the same spacing as the horizontal pass, so vertical lines fall at x = step,
        // 2·step and so on, stopping before the right edge.
        for (int w = gridStep; w < width; w += gridStep) {
            float x = w;
            canvas.drawLine(x, 0, x, height, paint);
        }
    }
}
