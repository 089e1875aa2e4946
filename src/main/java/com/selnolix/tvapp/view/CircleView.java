/*
 * Draws one palette swatch as a filled circle inside a fixed pixel size. Selection is shown as a
 * gray ring drawn around the fill, and each selection change triggers a redraw.
 */
package com.selnolix.tvapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round colour swatch of the pen palette. A selected swatch gets a ring around it.
 */
public class CircleView extends View {

    private int color;
    private int size;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context, AttributeSet attrs, int color, int size) {
        super(context, attrs);
        this.color = color;
        this.size = size;
    }

    public int getBgColor() {
        return color;
    }

    /**
     * Returns the same value as getBgColor: the colour passed to the constructor.
     */
    public int getColor() {
        return color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the requested size unless the parent's measure spec caps or fixes it.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // A fifth of the radius is kept free around the fill for the ring. With a 50 px view the
        // radius is 25 and the ring 5, so the fill has radius 20. The 2.5 px stroke is centred at
        // 23.75 and spans 22.5 to 25, staying inside the view.
        float ring = radius / 5;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius - ring, paint);
        if (isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring / 2);
            paint.setColor(Color.GRAY);
            canvas.drawCircle(cx, cy, radius - ring / 4, paint);
        }
    }
}
