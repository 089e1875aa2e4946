/*
 * Stroke-width preview that draws a horizontal white line with round caps at a width read from its
 * layout attributes. While selected, it also draws a thin blue rounded frame around the line.
 * setSelected stores the flag and redraws, and onDraw chooses the line ends and frame based on
 * that flag. getStrokeSize reports the width so callers can apply it.
 */
package com.selnolix.whiteboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.selnolix.tvapp.R;

public class StrokeView extends View {

    private Paint selectedPaint = new Paint();
    private boolean isSelected = false;

    private Paint linePaint = new Paint();
    private float strokeSize = 10;

    public StrokeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StrokeView);
        // getDimension converts the attribute to pixels and falls back to 10 if it is absent.
        strokeSize = typedArray.getDimension(0, 10);
        typedArray.recycle();

        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.parseColor("#FFFFFF"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeSize);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);


        selectedPaint.setColor(Color.parseColor("#1E7FB4"));
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(1);
        selectedPaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int offsetX = 20;

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (isSelected) {
            // When selected, the line ends are inset a fixed 20 px from each side.
            PointF left = new PointF(offsetX, height / 2.0f);
            PointF right = new PointF(width - offsetX, height / 2.0f);
            canvas.drawLine(left.x, left.y, right.x, right.y, linePaint);

            // The frame spans the full width and reaches strokeSize + 10 above and below the
            // centre. For example, height 60 and stroke 10 give a frame from y = 10 to y = 50.
            RectF roundRect = new RectF(0, height / 2.0f - strokeSize - 10, width, height/2.0f + strokeSize + 10);
            canvas.drawRoundRect(roundRect, 5, 5, selectedPaint);
        } else {

            // When unselected, the ends are inset by the stroke size, so the round caps, which
            // extend half the stroke beyond each end, stay inside the view.
            PointF left = new PointF(strokeSize, height / 2.0f);
            PointF right = new PointF(width - strokeSize, height / 2.0f);
            canvas.drawLine(left.x, left.y, right.x, right.y, linePaint);
        }
    }


    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
        invalidate();
    }


    public float getStrokeSize() {
        return strokeSize;
    }

}
