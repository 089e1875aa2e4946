/*
 * Draws a single white dashed vertical line, 4 px wide with 4 px dashes and 4 px gaps, down the
 * left edge of the view.
 */
package com.selnolix.whiteboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class VertialDashView extends View {

    private Paint dashPaint = new Paint();

    public VertialDashView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line is centred on x = 0, so half of the 4 px stroke lies left of the view's bounds.
        canvas.drawLine(0, 0, 0, getMeasuredHeight(), dashPaint);
    }
}
