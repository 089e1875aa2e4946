/*
 * Builds a matrix that undoes a rotate-scale-translate matrix. It reads the rotation angle from
 * atan2 of the skew-Y and scale-X entries and derives the two scale factors. It then translates
 * back, rotates by the negative angle and divides by the scales.
 */
package com.selnolix.whiteboard.utils;

import android.graphics.Matrix;

public class MatrixUtil {

    public static Matrix getReverseMatrix(Matrix matrix) {
        Matrix result = new Matrix();
        float[] values = new float[9];
        matrix.getValues(values);
        double rotate = Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]);
        double scaleX = Math.sqrt(Math.pow(values[Matrix.MSCALE_X], 2) + Math.pow(values[Matrix.MSKEW_Y], 2));
        double scaleY = (values[Matrix.MSCALE_X] * values[Matrix.MSCALE_Y] - values[Matrix.MSKEW_X] * values[Matrix.MSKEW_Y]) / scaleX;
        result.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
        result.postRotate(-(float)(180.0 * rotate / Math.PI));
        result.postScale((float) (1 / scaleX), (float) (1 / scaleY));
        return result;
    }
}
