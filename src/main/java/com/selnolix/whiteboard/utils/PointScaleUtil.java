/*
 * Holds the screen size and one scale factor in static fields; the factor is the screen height
 * divided by 1080. Stroke widths and matrix translations are converted between screen units and
 * stored units with this factor, while point and coordinate conversions hand their input back
 * unchanged. init must run before the conversions, because until then scaleFactor stays at 1.
 */
package com.selnolix.whiteboard.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.WindowManager;

public class PointScaleUtil {
    private static final String TAG = "PointScaleUtil";
    public static int WINDOW_WIDTH, WINDOW_HEIGHT, WINDOW_BUFFER_SIZE;

    public static int SCREEN_WDITH, SCREEN_HEIGHT;


    public static float scaleFactor = 1f;

    public static void init(Context context) {
        Point p = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(p);

        WINDOW_WIDTH = p.x;
        WINDOW_HEIGHT = p.y;
        SCREEN_WDITH = p.x;
        SCREEN_HEIGHT = p.y;
        // Four bytes per pixel, so a 1920 x 1080 window gives 8,294,400.
        WINDOW_BUFFER_SIZE = WINDOW_WIDTH * WINDOW_HEIGHT * 4;

        scaleFactor = SCREEN_HEIGHT * 1.f / 1080;
    }

    /**
     * Updates only the SCREEN_ fields and the factor; the WINDOW_ fields keep the values set by
     * init.
     */
    public static void reinitPaointScale(int screen_width, int screen_height) {
        SCREEN_WDITH = screen_width;
        SCREEN_HEIGHT = screen_height;

        scaleFactor = SCREEN_HEIGHT * 1.f / 1080;
    }


    public static PointF screenPointTo1920Point(PointF point) {
        return point;
    }

    public static float screenCoordiateTo1920Coordiate(float x) {
        float result = x;
        return result;
    }

    public static PointF the1920Point2ScreenPoint(PointF point) {
        return point;
    }

    public static float the1920Coordiate2ScreenCoordiate(float x) {
        float result = x;
        return result;
    }

    public static float screenStrokeTo1920Stroke(float x) {
        // With a screen height of 720 the factor is about 0.667, so a 3 px stroke is stored as
        // 4.5; the reverse method multiplies it back to 3.
        float result = x / scaleFactor;
        return result;
    }

    public static float the1920Stroke2ScreenStroke(float x) {
        float result = x * scaleFactor;
        return result;
    }

    public static Matrix screenMatrixTo1920Matrix(Matrix matrix) {
        Matrix result = new Matrix();
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the translation is divided; the scale and skew entries pass through untouched.
        values[Matrix.MTRANS_X] /= scaleFactor;
        values[Matrix.MTRANS_Y] /= scaleFactor;
        result.setValues(values);
        return result;
    }

    public static Matrix the1920Matrix2ScreenMatrix(Matrix matrix) {
        Matrix result = new Matrix();
        float[] values = new float[9];
        matrix.getValues(values);
        values[Matrix.MTRANS_X] *= scaleFactor;
        values[Matrix.MTRANS_Y] *= scaleFactor;
        result.setValues(values);
        return result;
    }
}
