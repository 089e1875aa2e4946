/*
 * Image view that, when marked selected, outlines the bounds of its current drawable with a 5 px
 * red stroke on top of the normal image. setBorderSelected stores the flag and posts a redraw.
 * onDraw draws the image first and then the border, and draws the border only on Lollipop and
 * later.
 */
package com.selnolix.whiteboard.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class BitmapBorderImageView extends ImageView {

    private static final String TAG = "BitmapBorderImageView";

    private boolean isSelected = false;
    private Paint selectedPaint = new Paint();

    public BitmapBorderImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setStrokeWidth(5);
        selectedPaint.setColor(Color.RED);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Because this uses postInvalidate, it may be called from a thread other than the UI thread.
     */
    public void setBorderSelected(boolean select) {
        isSelected = select;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getDrawable() != null) {
                Rect rect = getDrawable().getBounds();
                // The image matrix maps drawable coordinates to view coordinates. Concatenating it
                // makes the rectangle follow the image's scale and offset rather than the view's
                // bounds.
                Matrix matrix = getImageMatrix();

                // Restoring to the saved count undoes the concat, so later drawing on this canvas
                // is not transformed.
                int count = canvas.getSaveCount();
                canvas.save();
                canvas.concat(matrix);
                canvas.drawRect(rect, selectedPaint);
                canvas.restoreToCount(count);
            } else {
                Log.e(TAG, "get drawable is  null:::::::::");
            }
        }
    }
}
