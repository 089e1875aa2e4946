/*
 * Abstract writing tool holding the shared toDrawPath and the size and colour settings. Subclasses
 * add geometry through moveTo, lineTo and end, and read it in draw, drawBackground and getBound;
 * the shown code guards these path accesses by synchronizing on toDrawPath itself.
 */
package com.selnolix.whiteboard.graphical.pen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;

/** <b>FileName：</b>Pen <br>
 * <b>Description：</b>书写工具抽象类 <br>
 */
public abstract class Pen {
    /**
     * Also the monitor for every synchronized block here, so it must stay the same object while
     * drawing and input share it.
     */
    protected Path toDrawPath = new Path();

    //画笔大小
    private float penSize;
    private int penColor;
    //背景颜色
    private int backgroundColor;

    // 返回路径的外接矩形
    public abstract RectF getBound();

    public abstract Paint getPenPaint();

    public abstract void end();
    //	绘制笔迹
    public abstract void draw(Canvas canvas);

    //	绘制背景
    public abstract void drawBackground(Canvas canvas);

    public void reset() {
        // Only the path is cleared; point and state fields kept by subclasses stay as they are.
        synchronized (toDrawPath) {
            toDrawPath.reset();
        }
    }

    public abstract void moveTo(GraphicPathPoint point);

    public abstract void lineTo(GraphicPathPoint point);

    public float getPenSize() {
        return penSize;
    }

    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    /** 设置背景颜色
     *
     * @param backgroundColor 背景颜色
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
