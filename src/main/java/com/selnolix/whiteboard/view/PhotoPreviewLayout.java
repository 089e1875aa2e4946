/*
 * Sizes a whiteboard surface to the largest 16:9 area that fits the space offered by its parent,
 * centres it there and gives it a black background. onMeasure records the full offered size and
 * measures the 16:9 size. layout then shifts the bounds so the smaller area sits in the middle of
 * the recorded size. layout relies on onMeasure having run first, since it reads targetWidth and
 * targetHeight.
 */
package com.selnolix.whiteboard.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.background.FBackgroundColorDrawable;

/**
 * 视频预览窗口
 */

public class PhotoPreviewLayout extends FSurfaceViewWhiteboard {
    private static final String TAG = PhotoPreviewLayout.class.getSimpleName();
    /**
     * Full size offered by the last measure pass, kept so layout can centre the view.
     */
    private int targetWidth;
    private int targetHeight;

    public PhotoPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundDrawable(new FBackgroundColorDrawable(Color.BLACK));
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        targetWidth = specWidth;
        targetHeight = specHeight;

        float specRadio = specWidth / ((float)specHeight);
        float actualRadio = 16f / 9;
        int actualWidth = specWidth;
        int actualHeight = specHeight;
        // A space wider than 16:9 keeps its height and trims the width; otherwise the width is
        // kept and the height is trimmed. For example, 1920x1200 has a ratio of 1.6, so the height
        // becomes 1920·9/16 = 1080.
        if (specRadio > actualRadio) {
            actualWidth = (int) (actualHeight * 16.0f / 9);
        } else {
            actualHeight = (int) (actualWidth * 9.0f / 16);
        }

        setMeasuredDimension(actualWidth, actualHeight);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // The left and top passed in are replaced by half the leftover space. In the 1920x1200
        // example, additionX is 0 and additionY is (1200 − 1080)/2 = 60.
        int additionX = (targetWidth - width) / 2;
        int additionY = (targetHeight - height) / 2;

        super.layout(additionX, additionY, width + additionX, height + additionY);
    }

    /**
     * @return 原始的SurfaceView对象
     */
    public FSurfaceViewWhiteboard getSurfaceViewWhiteboard() {
        return this;
    }

}
