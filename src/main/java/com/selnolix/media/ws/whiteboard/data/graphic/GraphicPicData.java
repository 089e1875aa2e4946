/*
 * Picture graphic record with a six-value transform m and the strings a, lurl and rurl. loadMatrix
 * maps m onto an Android Matrix and scales only the translations to screen units. data2Graphic
 * builds an FGraphicPic from the id, the delete flag and that matrix, and uses none of the
 * strings.
 */
package com.selnolix.media.ws.whiteboard.data.graphic;

import android.graphics.Matrix;

import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.utils.PointScaleUtil;

public class GraphicPicData extends GraphicData {
    public float[] m;
    public String a;
    public String lurl;
    public String rurl;

    public GraphicPicData(){
    }

    //加载变换矩阵
    public Matrix loadMatrix(){
        // A missing m gives null, which data2Graphic passes on as the transform.
        if (m == null){
            return null;
        }
        float[] f = new float[9];
        f[Matrix.MSCALE_X] = m[0];
        f[Matrix.MSCALE_Y] = m[3];
        // Values follow the order scaleX, skewY, skewX, scaleY, translateX, translateY.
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

    //加载返回FGraphicPic
    public static FGraphicPic data2Graphic(GraphicPicData data){
        FGraphicPic graphicPic = new FGraphicPic(data.id);
        // Any delete value above zero marks the picture invalid.
        graphicPic.setInvalidate(data.delete > 0);
        graphicPic.setTransform(data.loadMatrix());
        return graphicPic;
    }
}
