package com.selnolix.tvapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch: a filled dot of one colour, drawn smaller inside a ring while selected.
 */
public class CircleView extends View {
    private final int color;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param size the diameter in px when the layout does not fix one
     */
    public CircleView(Context context, AttributeSet attrs, int color, int size) {
        super(context, attrs);
        this.color = color;
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public int getBgColor() {
        return color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (isSelected()) {
            float ring = Math.max(2f, radius / 6f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(cx, cy, radius - ring / 2f, paint);
            radius -= ring * 2f;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
        // A thin grey edge keeps a white swatch visible on a white popup.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
