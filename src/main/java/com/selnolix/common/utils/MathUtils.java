/*
 * Computes the angle in degrees between two vectors from their dot product and the arc cosine.
 */
package com.selnolix.common.utils;

import android.graphics.PointF;

public class MathUtils {
    public static double  getAngle(PointF a, PointF b){
        if (a.length() == 0 || b.length() == 0)
            return 180;

        double r =(double) ((a.x * b.x + a.y * b.y) / (a.length() * b.length()));
        return Math.acos(r) * 180 / 3.141592653589793;
    }

}
