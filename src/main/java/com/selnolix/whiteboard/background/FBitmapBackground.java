/*
 * Draws one bitmap scaled by the same factor on both axes so that it covers the canvas. The bitmap
 * is set directly or loaded from a URL with Glide. The load callback stores the result and asks
 * the parent to redraw. The class recycles the bitmap it held when a new one is set, and again on
 * release.
 */
package com.selnolix.whiteboard.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class FBitmapBackground implements FBackgroundDrawable {
    /**
     * 主动修改的外层
     */
    private FBackgroundDrawable parent;

    /**
     * 要绘制bitmap背景
     */
    private Bitmap drawedBitmap;

    private Context context;

    private int canvasWidth;
    private int canvasHeight;

    private int bitmapWidth;
    private int bitmapHeight;

    private Matrix scaledMatrix = new Matrix();

    public FBitmapBackground(Context context, FBackgroundDrawable parent) {
        this.context = context;
        this.parent = parent;
    }

    @Override
    public void draw(Canvas canvas) {
        // The canvas size is read only while a stored size is 0. If a bitmap arrived earlier, its
        // scale is computed again here with the real size.
        if (canvasWidth == 0 || canvasHeight == 0) {
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            if (bitmapWidth > 0 && bitmapHeight > 0) {
                calculateDrawedBitmapRect();
            }
        }
        if (drawedBitmap == null || drawedBitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(drawedBitmap, scaledMatrix, null);
    }

    @Override
    public void drawForBitmap(Canvas canvas) {
        if (drawedBitmap == null || drawedBitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(drawedBitmap, scaledMatrix, null);
    }

    @Override
    public void requestDraw() {
        if (parent != null) {
            parent.requestDraw();
        }
    }

    public void setBackgroundBitmap(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        this.bitmapHeight = bmp.getHeight();
        this.bitmapWidth = bmp.getWidth();

        // Before the first draw both canvas sizes are 0, so the scale comes out as 0 until draw
        // computes it again.
        calculateDrawedBitmapRect();

        // The old bitmap is recycled, so whoever passed it in must not draw it afterwards.
        if (drawedBitmap != null && !drawedBitmap.isRecycled()) {
            drawedBitmap.recycle();
        }

        this.drawedBitmap = bmp;
    }

    public void setBackground(String backgroundWallpeperUrl) {
        // Glide calls back when the image is ready. Storing it and then calling requestDraw
        // reaches the proxy, which repaints its cache.
        Glide.with(context).asBitmap().load(backgroundWallpeperUrl).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                setBackgroundBitmap(resource);
                requestDraw();
            }
        });
    }

    @Override
    public void release() {
        if (drawedBitmap != null && !drawedBitmap.isRecycled()) {
            drawedBitmap.recycle();
        }
        drawedBitmap = null;
    }

    /**
     * 根据canvas和bitmap 的长宽计算绘制用的缩放矩阵
     */
    private void calculateDrawedBitmapRect() {
        scaledMatrix.reset();
        // The larger ratio is used so the bitmap covers the whole canvas. For a 1000x500 canvas
        // and a 500x500 bitmap the ratios are 2 and 1, so the bitmap becomes 1000x1000. With no
        // translation, the lower 500 pixels fall outside the canvas.
        float scaledWidth = canvasWidth / (float) bitmapWidth;
        float scaledHeight = canvasHeight / (float) bitmapHeight;
        if (scaledWidth > scaledHeight) {
            scaledMatrix.postScale(scaledWidth, scaledWidth);
        } else {
            scaledMatrix.postScale(scaledHeight, scaledHeight);
        }
    }

}
