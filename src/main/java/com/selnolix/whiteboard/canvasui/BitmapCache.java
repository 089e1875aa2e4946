/*
 * Holds four canvas UI icons as static bitmaps, each scaled once from a drawable resource to a
 * size read from dimension resources, together with their target rectangles and the spacing and
 * dot radius of the whiteboard background grid. loadUI must run before any getter: until then the
 * arrays are null, and the getters fail for indices in range. Callers look up entries by the
 * INDEX_ constants. recycleAll frees the bitmaps when they are no longer drawn.
 */
package com.selnolix.whiteboard.canvasui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.selnolix.tvapp.R;

public class BitmapCache {
    /**
     * Scaled icons indexed by the INDEX_ constants; null before loadUI and after recycleAll.
     */
    private static Bitmap[] bitamps;
    /**
     * Destination rectangles anchored at the origin, each sized to the edge its icon was scaled
     * to.
     */
    private static Rect[] bounds;
    /**
     * Full-bitmap source rectangles; only the pen slot is filled, so getBitmapRect returns null
     * for the other three indices.
     */
    private static Rect[] sourceBounds;
    private static final String TAG = "BitmapCache";

    /**
     * Defaults used until loadUI replaces both with pixel values from dimension resources.
     */
    public static int GRID_STEP_SIZE = 100;
    public static int GRID_POINT_RADIUS = 5;

    public static final int INDEX_CANVASUIGRAPHICUP = 0;
    public static final int INDEX_CANVASUIGRAPHICDOWN = 1;
    public static final int INDEX_CANVASUIGRAPHICDELETE = 2;
    public static final int INDEX_CANVASUIPEN = 3;

    /**
     * Size of all three tables; every getter rejects indices outside 0 to INDEX_LENGTH - 1.
     */
    private static final int INDEX_LENGTH = 4;

    /**
     * Bounds are filled before decoding because each icon is scaled to its rectangle's width and
     * height.
     */
    public static void loadUI(Context context) {
        bitamps = new Bitmap[INDEX_LENGTH];
        // getDimensionPixelSize rounds to a whole pixel and keeps a nonzero size at least one
        // pixel, while getDimensionPixelOffset truncates, so a pen size of 20.6px gives 20.
        int actionBarEdge = context.getResources().getDimensionPixelSize(R.dimen.canvasui_actionbutton_size);
        int penEdge = context.getResources().getDimensionPixelOffset(R.dimen.canvasui_iconpen_size);

        bounds = new Rect[INDEX_LENGTH];
        sourceBounds = new Rect[INDEX_LENGTH];
        bounds[BitmapCache.INDEX_CANVASUIGRAPHICUP] = new Rect(0, 0, actionBarEdge, actionBarEdge);
        bounds[BitmapCache.INDEX_CANVASUIGRAPHICDOWN] = new Rect(0, 0, actionBarEdge, actionBarEdge);
        bounds[BitmapCache.INDEX_CANVASUIGRAPHICDELETE] = new Rect(0, 0, actionBarEdge, actionBarEdge);
        bounds[BitmapCache.INDEX_CANVASUIPEN] = new Rect(0, 0, penEdge, penEdge);

        bitamps[INDEX_CANVASUIGRAPHICUP] = BitmapCache.readBitmapFromResource(context.getResources(),
                R.drawable.canvasui_graphicup, bounds[INDEX_CANVASUIGRAPHICUP].width(), bounds[INDEX_CANVASUIGRAPHICUP].height());
        bitamps[INDEX_CANVASUIGRAPHICDOWN] = BitmapCache.readBitmapFromResource(context.getResources(),
                R.drawable.canvasui_graphicdown, bounds[INDEX_CANVASUIGRAPHICDOWN].width(), bounds[INDEX_CANVASUIGRAPHICDOWN].height());
        bitamps[INDEX_CANVASUIGRAPHICDELETE] = BitmapCache.readBitmapFromResource(context.getResources(),
                R.drawable.canvasui_graphicdelete, bounds[INDEX_CANVASUIGRAPHICDELETE].width(), bounds[INDEX_CANVASUIGRAPHICDELETE].height());
        bitamps[INDEX_CANVASUIPEN] = BitmapCache.readBitmapFromResource(context.getResources(),
                R.drawable.canvasui_graphicpen, bounds[INDEX_CANVASUIPEN].width(), bounds[INDEX_CANVASUIPEN].height());

        GRID_STEP_SIZE = context.getResources().getDimensionPixelSize(R.dimen.whiteboard_background_stepsize);
        GRID_POINT_RADIUS = context.getResources().getDimensionPixelOffset(R.dimen.whiteboard_background_point_radius);

        // Built from the scaled bitmap, so it spans the icon as scaled rather than as stored in
        // the resource.
        sourceBounds[INDEX_CANVASUIPEN] = new Rect(0, 0, bitamps[INDEX_CANVASUIPEN].getWidth(), bitamps[INDEX_CANVASUIPEN].getHeight());
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public static Bitmap getBitmap(int index) {
        if (index < 0 || index >= INDEX_LENGTH) {
            return null;
        }
        return bitamps[index];
    }

    public static Rect getBounds(int index) {
        if (index < 0 || index >= INDEX_LENGTH) {
            return null;
        }
        return bounds[index];
    }

    public static Rect getBitmapRect(int index) {
        if (index < 0 || index >= INDEX_LENGTH) {
            return null;
        }
        return sourceBounds[index];
    }

    /**
     * Recycles every bitmap and drops the array, so getBitmap fails until loadUI runs again;
     * bounds and sourceBounds are kept.
     */
    public static void recycleAll() {
        if (bitamps != null) {
            for (int i = 0; i < bitamps.length; i++) {
                bitamps[i].recycle();
            }
            bitamps = null;
        }
    }

    /**
     * Decodes the resource, then scales each axis on its own so the result is width by height,
     * without keeping the aspect ratio; a 96x48 source with a 48x48 target gives ratios 0.5 and
     * 1.0.
     */
    private static Bitmap readBitmapFromResource(Resources resources, int resourceId, int width, int height) {
        Bitmap sourceBitmap = BitmapFactory.decodeResource(resources, resourceId);
        float widthRatio = (float) width / sourceBitmap.getWidth();
        float heightRatio = (float) height / sourceBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(widthRatio, heightRatio);
        // The true flag turns on filtering, which smooths the scaled pixels.
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }
}
