/*
 * Caches the chosen background in an offscreen bitmap and copies that bitmap to each canvas. It
 * wraps a grid background, which is the default, and a bitmap background. Setters switch to the
 * matching one. Both children report changes through requestDraw on this proxy. That marks the
 * cache dirty and asks the page to redraw the background layer. The next draw then repaints the
 * cache.
 */
package com.selnolix.whiteboard.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selnolix.whiteboard.FWhiteboard;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

public class FBackgroundDrawableProxy implements FBackgroundDrawable {
    /**
     * 背景图片
     */
    private Bitmap drawedBimtap = null;
    /**
     * Draws into drawedBimtap. It exists whenever the bitmap does.
     */
    private Canvas drawedCanvas = null;

    /**
     * 背景图片是否脏，如果脏了，需要进行重绘
     */
    private boolean isBitmapDirty = true;

    private FBitmapBackground bitmapBackground;

    private FGridBackgroundDrawable gridBackgroundDrawable;

    private FBackgroundDrawable drawedBackgroundDrawable;

    private FWhiteboard whiteboard;

    public FBackgroundDrawableProxy(Context context, FWhiteboard whiteboard) {
        gridBackgroundDrawable = new FGridBackgroundDrawable(this);
        bitmapBackground = new FBitmapBackground(context, this);
        drawedBackgroundDrawable = gridBackgroundDrawable;
        this.whiteboard = whiteboard;
    }

    @Override
    public void draw(Canvas canvas) {
        // The cache is created at the size of the first canvas drawn. release drops it, so the
        // next draw creates it again.
        if (drawedBimtap == null) {
            drawedBimtap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            drawedCanvas = new Canvas(drawedBimtap);
        }

        if (isBitmapDirty && drawedBackgroundDrawable != null) {
            // The chosen background is painted only when the cache is dirty. Otherwise the cached
            // pixels are reused.
            drawedBackgroundDrawable.draw(drawedCanvas);
            isBitmapDirty = false;
        }
        canvas.drawBitmap(drawedBimtap, 0, 0, null);
    }

    @Override
    public void drawForBitmap(Canvas canvas) {
        // Only copies the cached bitmap; before the first draw nothing is drawn.
        if (drawedBimtap != null) {
            canvas.drawBitmap(drawedBimtap, 0, 0, null);
        }
    }

    @Override
    public void requestDraw() {
        isBitmapDirty = true;
        // With no whiteboard, the cache is only marked dirty, and no page redraw is requested.
        if (whiteboard != null) {
            whiteboard.getPage().requestDraw(
                    FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.BACKGROUNDLAYER,
                            FDrawRequestData.BACKGROUNDLAYER));
        }
    }

    @Override
    public void release() {
        if (bitmapBackground != null) {
            bitmapBackground.release();
        }

        if (gridBackgroundDrawable != null) {
            gridBackgroundDrawable.release();
        }

        if (drawedBimtap != null) {
            drawedBimtap.recycle();
            drawedBimtap = null;
            drawedCanvas = null;
            // Set back to dirty so the cache created by the next draw is painted before it is
            // shown.
            isBitmapDirty = true;
        }
    }

    public void setGridStep(int gridStep) {
        if (gridBackgroundDrawable != null) {
            // Switches back to the grid. The grid's setter calls requestDraw on this proxy, which
            // marks the cache dirty.
            drawedBackgroundDrawable = gridBackgroundDrawable;
            gridBackgroundDrawable.setGridStep(gridStep);
        }
    }

    public void setGridStrokeSize(int strokeSize) {
        if (gridBackgroundDrawable != null) {
            drawedBackgroundDrawable = gridBackgroundDrawable;
            gridBackgroundDrawable.setGridStrokeSize(strokeSize);
        }
    }

    public void setGridLineColor(int color) {
        if (gridBackgroundDrawable != null) {
            drawedBackgroundDrawable = gridBackgroundDrawable;
            gridBackgroundDrawable.setGridLineColor(color);
        }
    }

    public void setGridBackgroundColor(int color) {
        if (gridBackgroundDrawable != null) {
            drawedBackgroundDrawable = gridBackgroundDrawable;
            gridBackgroundDrawable.setGridBackgroundColor(color);
        }
    }

    public void setBackgroundBitmap(Bitmap bmp) {
        if (bmp != null && bitmapBackground != null) {
            drawedBackgroundDrawable = bitmapBackground;
            bitmapBackground.setBackgroundBitmap(bmp);
            // Called here because FBitmapBackground.setBackgroundBitmap stores the bitmap without
            // requesting a redraw.
            requestDraw();
        }
    }

    public void setBackground(String backgroundWallpeperUrl) {
        if (bitmapBackground != null) {
            // The switch happens now, but the loaded image arrives later. Until then the bitmap
            // background draws its previous bitmap, or nothing.
            drawedBackgroundDrawable = bitmapBackground;
            bitmapBackground.setBackground(backgroundWallpeperUrl);
        }
    }
}
