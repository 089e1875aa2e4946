/*
 * Colour swatch button that fills a small rounded rectangle with a colour and outlines it in white
 * while selected. The colour comes from the layout attributes or is set later. setRectFillColor
 * and setSelected store state and request a redraw, and onDraw reads both each time. getColor
 * returns the current fill so callers can use the chosen colour.
 */
package com.selnolix.whiteboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.selnolix.tvapp.R;

public class RectColorButton extends View {
    private final static String TAG = "CircleColorButton";

    private Paint paint = new Paint();
    private Paint selectedPaint = new Paint();
    private boolean isSelected = false;

    private int rectFillColor;

    public RectColorButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RectColorButton);
        // Reads attribute index 0 of the styleable. The TypedArray is recycled immediately
        // afterwards because it is a pooled resource.
        rectFillColor = typedArray.getColor(0, Color.parseColor("#44000000")); //填充色 默认是半透明的黑色
        typedArray.recycle();
        paint.setStyle(Paint.Style.FILL);//默认填充样式

        selectedPaint.setColor(Color.parseColor("#FFFFFF"));
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(rectFillColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Width and height are shrunk by 6, and the fill is then inset by another 3 on each side.
        // For example, a 60x40 view fills from (3, 3) to (51, 31).
        int width = getMeasuredWidth() - 6;
        int height = getMeasuredHeight() - 6;
        int offsetX = 3;
        int offsetY = 3;

        canvas.drawRoundRect(new RectF(offsetX, offsetY, width - offsetX, height - offsetY), 5, 5, paint);
        if (isSelected) {
            // The selection outline uses the same shrunk size with a 1 px inset, so for 60x40 it
            // spans (1, 1) to (53, 33). It is drawn after the fill so it lies on top.
            canvas.drawRoundRect(new RectF(1, 1, width - 1, height - 1), 5, 5, selectedPaint);
        }
    }

    public void setRectFillColor(int color) {
        rectFillColor = color;
        invalidate();
    }

    /**
     * Stores the flag in a private field without calling the superclass, and onDraw reads that
     * field to draw the outline.
     */
    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
        invalidate();
    }
    public int getColor() {
        return rectFillColor;
    }

}
