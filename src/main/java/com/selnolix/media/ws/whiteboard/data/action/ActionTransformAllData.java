/*
 * Transform action where g is a string list, gtm holds one six-value transform per entry and m
 * holds a single shared transform. Both loaders put the values into an Android 3x3 Matrix in the
 * order scaleX, skewY, skewX, scaleY, translateX, translateY. Only the two translations are
 * converted to screen units through PointScaleUtil.
 */
package com.selnolix.media.ws.whiteboard.data.action;

import android.graphics.Matrix;

import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.List;

//形状变换，多个id同时改变
public class ActionTransformAllData extends ActionData {
    public List<String> g;
    public List<float[]> gtm;
    public float[] m;

    public ActionTransformAllData(){
    }

    //加载GraphicTransforms矩阵
    public Matrix loadGTMMatrix(int index) {
        // Returns null when gtm is absent or index is at or past its size; index must also be zero
        // or more.
        if (gtm == null || gtm.size() <= index) {
            return null;
        }
        // Example: {2, 0, 0, 2, 100, 50} gives a matrix that doubles size and then shifts by the
        // screen equivalents of 100 and 50.
        float[] fs= gtm.get(index);
        float[] f = new float[9];
        f[Matrix.MSCALE_X] = fs[0];
        f[Matrix.MSCALE_Y] = fs[3];
        f[Matrix.MTRANS_X] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(fs[4]);
        f[Matrix.MTRANS_Y] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(fs[5]);
        f[Matrix.MSKEW_X] = fs[2];
        f[Matrix.MSKEW_Y] = fs[1];
        // The bottom row is fixed at 0 0 1, so the result is always affine.
        f[Matrix.MPERSP_0] = 0;
        f[Matrix.MPERSP_1] = 0;
        f[Matrix.MPERSP_2] = 1;
        Matrix matrix = new Matrix();
        matrix.setValues(f);
        return matrix;
    }

    //加载变换矩阵
    public Matrix loadMatrix(){
        // A missing m yields null rather than an identity matrix, so callers must check.
        if (m == null){
            return null;
        }

        float[] f = new float[9];
        f[Matrix.MSCALE_X] = m[0];
        f[Matrix.MSCALE_Y] = m[3];
        f[Matrix.MTRANS_X] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(m[4]);
        f[Matrix.MTRANS_Y] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(m[5]);
        f[Matrix.MSKEW_X] = m[2];
        f[Matrix.MSKEW_Y] = m[1];
        f[Matrix.MPERSP_0] = 0;
        f[Matrix.MPERSP_1] = 0;
        f[Matrix.MPERSP_2] = 1;
        Matrix matrix = new Matrix();
        matrix.setValues(f);
        return matrix;
    }

}
