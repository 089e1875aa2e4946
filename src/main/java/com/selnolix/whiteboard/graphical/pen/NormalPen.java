/*
 * Draws a stroke as one polyline in toDrawPath, stroked with round joins and caps and with corners
 * softened by a 15-unit CornerPathEffect. moveTo starts the path and records firstPoint; lineTo
 * appends segments, falling back to moveTo while the path is empty. draw and drawBackground copy
 * the path under its lock before painting, and the background pass also stamps a dot at firstPoint
 * in the background colour. The size and colour setters forward values to the paints, and getBound
 * pads the path bounds by the stroke width.
 */
package com.selnolix.whiteboard.graphical.pen;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;

/** 普通画笔
 * <p/>
 * 画笔类型,每次move相当于划一条线
 */
public class NormalPen extends Pen {
    private static final String TAG = "NormalPen";
    private Paint brushPenPaint;           //画笔
    private Paint backgroundPaint;       // 背景绘制器
    private Paint backgroundCirclePaint; // 背景点绘制器
    private Path drawedPath = new Path();  //已经绘制过的路径
    private Paint circlePaint;
    private PointF firstPoint = new PointF();
    /**
     * Set by the first appended segment; until then getBound returns a square around firstPoint
     * instead of the path bounds.
     */
    private boolean isHas2Point = false;

    public NormalPen() {
        brushPenPaint = new Paint();
        brushPenPaint.setXfermode(null);
        brushPenPaint.setStyle(Paint.Style.STROKE);
        brushPenPaint.setStrokeJoin(Paint.Join.ROUND);    // 设置笔刷转弯处的连接风格
        brushPenPaint.setStrokeCap(Paint.Cap.ROUND);      // 设置笔刷的图形样式
        brushPenPaint.setPathEffect(new CornerPathEffect(15));
        brushPenPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setXfermode(null);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setPathEffect(new CornerPathEffect(15));
        backgroundPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);

        backgroundCirclePaint = new Paint();
        backgroundCirclePaint.setStyle(Paint.Style.FILL);
        backgroundCirclePaint.setAntiAlias(true);


    }

    @Override
    public void draw(Canvas canvas) {
        Log.d(TAG, "drawPath::::::");
        synchronized (toDrawPath) {
            drawedPath.set(toDrawPath);
        }
        canvas.drawPath(drawedPath, brushPenPaint);
    }

    @Override
    public void end() {

    }

    @Override
    public void drawBackground(Canvas canvas) {
        synchronized (toDrawPath) {
            drawedPath.set(toDrawPath);
        }
        //	第一个点不为空时画一个圆，半径稍加大防止出现白点
        if (firstPoint != null) {
            // Radius is half the pen size plus 0.4, e.g. 5.4 for size 10, so the dot covers the
            // round cap with no gap at its edge.
            canvas.drawCircle(firstPoint.x, firstPoint.y, getPenSize() * 0.5f + 0.4f, backgroundCirclePaint);
        }
        canvas.drawPath(drawedPath, backgroundPaint);
    }

    @Override
    public void moveTo(GraphicPathPoint point) {
        Log.d(TAG, "moveto::::::" + point);
        synchronized (toDrawPath) {
            toDrawPath.moveTo(point.point.x, point.point.y);
            // Stores the caller's PointF object itself, not a copy.
            firstPoint = point.point;
        }
    }

    @Override
    public void lineTo(GraphicPathPoint point) {
        // On an empty path the point opens the stroke instead of joining a line to it.
        if (toDrawPath.isEmpty()) {
            moveTo(point);
        } else {
            synchronized (toDrawPath) {
                toDrawPath.lineTo(point.point.x, point.point.y);
            }
            isHas2Point = true;
        }
    }

    @Override
    public void setPenSize(float penSize) {
        super.setPenSize(penSize);
        // Both stroke paints get the same width, so the background pass covers the pen stroke
        // exactly.
        brushPenPaint.setStrokeWidth(penSize);
        backgroundPaint.setStrokeWidth(penSize);
    }

    @Override
    public void setPenColor(int color) {
        super.setPenColor(color);
        brushPenPaint.setColor(color);
        circlePaint.setColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundPaint.setColor(color);
        backgroundCirclePaint.setColor(color);
    }

    @Override
    public Paint getPenPaint() {
        return brushPenPaint;
    }

    @Override
    public RectF getBound() {
        if (isHas2Point) {
            RectF bound = new RectF();
            synchronized (toDrawPath) {
                toDrawPath.computeBounds(bound, true);//获取路径的边界
            }
            // Padding is a full stroke width left and right but half a width top and bottom:
            // stroke 8 with path bounds (10,20,50,60) gives (2,16,58,64).
            bound.left -= brushPenPaint.getStrokeWidth(); //修正左边界
            bound.right += brushPenPaint.getStrokeWidth(); //修正右边界
            bound.top -= brushPenPaint.getStrokeWidth() / 2.0f; //修正上边界
            bound.bottom += brushPenPaint.getStrokeWidth() / 2.0f; //修正下边界
            return bound;
        } else {
            RectF bound = new RectF();
            // A lone point is bounded by a square one stroke width wide, centred on firstPoint.
            bound.left = firstPoint.x - brushPenPaint.getStrokeWidth() / 2.0f;
            bound.top = firstPoint.y - brushPenPaint.getStrokeWidth() / 2.0f;
            bound.right = firstPoint.x + brushPenPaint.getStrokeWidth() / 2.0f;
            bound.bottom = firstPoint.y + brushPenPaint.getStrokeWidth() / 2.0f;
            return bound;
        }
    }
}
