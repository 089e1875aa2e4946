/*
 * Holds an off-screen ARGB_8888 bitmap of the given size and a Canvas that draws into it, so
 * whatever is painted through getCanvas ends up in the bitmap from getBitmap.
 */
package com.selnolix.whiteboard.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 *
 * 这是画板上的图层,作用是,用来保存用户画的东西;
 *
 */
public class FDrawLayer {
    private static final String TAG = FDrawLayer.class.getSimpleName();
    private Bitmap bitmap;
    private Canvas canvas;

    public FDrawLayer(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Frees the pixel memory once; later calls do nothing because bitmap is already null.
     */
    public void release() {
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
