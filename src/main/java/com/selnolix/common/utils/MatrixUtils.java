/*
 * Rotates a point's offset from a center by a given angle in degrees with an Android Matrix,
 * returning the rotated offset rather than an absolute position.
 */
package com.selnolix.common.utils;

import android.graphics.Matrix;
import android.graphics.PointF;

public class MatrixUtils {
    public static PointF getVertialVector(PointF center, PointF point){
        return getAngleVector(center, point, 90);
    }

    public static PointF getAngleVector(PointF center, PointF point, float angle){
        Matrix m = new Matrix();
        m.reset();
        m.setRotate(angle);
        float[] in = {point.x - center.x, point.y - center.y};
        m.mapPoints(in);
        return new PointF(in[0], in[1]);
    }
}
