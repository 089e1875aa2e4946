/*
 * Text graphic record holding a center point x,y, a box size w,h, padding pa, a font size ps,
 * color strings and a list of styled text runs. The loaders convert these stored values to screen
 * units through PointScaleUtil. The position is the top-left corner with padding included, and
 * width and height include the padding once. TextStyle holds per-run font settings with its own
 * size and color loaders, and its clone copies all five fields.
 */
package com.selnolix.media.ws.whiteboard.data.graphic;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;
import java.util.List;

public class GraphicTextData extends GraphicData {
    public float[] m;
    public float x;
    public float y;
    public List<Text> texts = new ArrayList<>();
    public String bg;
    public int pa;
    public float w;
    public float h;
    public int ps;
    public String pc;

    /**
     * One run of text paired with the style that applies to it.
     */
    public static class Text {
        public String text;
        public TextStyle style;
    }

    public static class TextStyle {
        /**
         * -1 means unset; loadTextSize scales whatever value is present.
         */
        public int fontSize = -1;
        public String fontFamily;
        public String fill;
        public int fontWeight;
        public String textAlign;

        //加载字体大小
        public int loadTextSize() {
            return (int) PointScaleUtil.the1920Stroke2ScreenStroke(fontSize);
        }

        //加载字体颜色
        public int loadTextColor() {
            // fill must hold a string parseColor accepts, such as "#RRGGBB".
            return Color.parseColor(fill);
        }

        //判断字体居中
        public boolean isAlignCenter() {
            // A null textAlign matches none of center, left or right, so all three checks return
            // false.
            if (textAlign == null) {
                return false;
            }
            return textAlign.equals("center");
        }

        //判断字体居左
        public boolean isAlignLeft() {
            if (textAlign == null) {
                return false;
            }
            return textAlign.equals("left");
        }

        //判断字体居右
        public boolean isAlignRight() {
            if (textAlign == null) {
                return false;
            }
            return textAlign.equals("right");
        }

        @Override
        public TextStyle clone(){
            TextStyle newTextStyle = new TextStyle();
            newTextStyle.fontFamily = this.fontFamily;
            newTextStyle.fill = this.fill;
            newTextStyle.fontSize = this.fontSize;
            newTextStyle.textAlign = this.textAlign;
            newTextStyle.fontWeight = this.fontWeight;
            return newTextStyle;
        }
    }

    public GraphicTextData() {
    }

    //加载变换矩阵
    public Matrix loadMatrix() {
        if (m == null) {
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

    //加载字体颜色
    public int loadTextColor() {
        // pc must be a string parseColor accepts.
        return Color.parseColor(pc);
    }

    //加载背景颜色
    public int loadBgColor() {
        // Null, empty and "transparent" all give fully transparent white; any other value goes to
        // parseColor.
        if (bg == null || bg.equals("")) {
            return Color.parseColor("#00FFFFFF");
        }
        if(bg.equals("transparent")){
            return Color.parseColor("#00FFFFFF");
        }
        return Color.parseColor(bg);
    }

    //加载字体大小
    public float loadTextSize() {
        // Size comes from ps, not from the per-run TextStyle.fontSize.
        return PointScaleUtil.the1920Stroke2ScreenStroke(this.ps);
    }

    //加载坐标点
    public PointF loadPosition() {
        // x,y is the box center, so half the box and half the padding are subtracted. Example:
        // x=500, w=200, pa=20 gives 500-100-10 = 390 before scaling. pa / 2 is integer division,
        // so pa=21 also subtracts 10.
        float tx = x - w / 2 - pa / 2;
        float ty = y - h / 2 - pa / 2;
        return new PointF(PointScaleUtil.the1920Coordiate2ScreenCoordiate(tx), PointScaleUtil.the1920Coordiate2ScreenCoordiate(ty));
    }

    //加载文字宽度
    public float loadTextWidth() {
        // Padding is added once, so with an even pa the box runs from loadPosition to x + w/2 +
        // pa/2.
        return PointScaleUtil.the1920Coordiate2ScreenCoordiate(this.w + this.pa);
    }

    //加载文字高度
    public float loadTextHeight() {
        // Same rule as the width: h plus pa once, then scaled.
        return PointScaleUtil.the1920Coordiate2ScreenCoordiate(this.h + this.pa);
    }

    //加载文字padding
    public float loadTextPadding() {
        return PointScaleUtil.the1920Coordiate2ScreenCoordiate(this.pa);
    }
}
