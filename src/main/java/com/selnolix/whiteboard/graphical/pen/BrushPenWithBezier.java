/*
 * Renders a stroke as a filled outline built from a small three-vertex shape placed around each
 * input point, sized by pen size and, when given, pressure. moveTo stamps that shape as a closed
 * rounded blob and stores its vertices in prevPointArray. Each lineTo builds the current shape,
 * averages it with the previous raw shape, and joins successive shapes with a four-sided patch
 * whose long sides are Bezier curves. end adds a cap extrapolated from the last movement. All
 * geometry is appended to the inherited toDrawPath under its lock, and draw copies that path
 * before filling it; moveTo must come before lineTo because lineTo reads prevPointArray.
 */
package com.selnolix.whiteboard.graphical.pen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;

/** 基于贝塞尔曲线的画笔
 * <p/>
 * 画笔类型，每个点由三个点围成的图形表示
 */
public class BrushPenWithBezier extends Pen {
    public static final String TAG = "BrushPenWithBezier";
    private Paint brushPenPaint;           //画笔
    private Paint backgroundPaint;       // 背景绘制器
    private Paint strokePaint;  //边框
    /**
     * Snapshot of toDrawPath taken by draw, so the canvas is filled outside the lock.
     */
    private Path drawedPath = new Path();  //已经绘制过的路径

    /**
     * Vertices of the raw shape from the most recent lineTo, in the order startPoint, point0,
     * point1.
     */
    private PointF[] lastPointArray = new PointF[3];    //上次绘制的三个点
    /**
     * After moveTo this holds the stamped shape; after each lineTo that draws a patch it holds the
     * midpoint shape, which becomes the start edge of the next patch.
     */
    private PointF[] prevPointArray = new PointF[3];     //上上次绘制的三个点
    /**
     * Largest distance, in canvas units, a quadratic control may lie from its vertex before that
     * side is drawn as a cubic with two controls this far out.
     */
    private static final float MAX_LENGTH = 6f;

    /**
     * Vertex indices of the edge the last patch ended on, as chosen by getSelectedLineIndex; they
     * stay -1 until a lineTo draws a patch.
     */
    private int lastUsePointIndex1 = -1;
    private int lastUsePointIndex2 = -1;

    public BrushPenWithBezier() {
        brushPenPaint = new Paint();
        brushPenPaint.setXfermode(null);
        brushPenPaint.setStyle(Paint.Style.FILL);
        brushPenPaint.setAntiAlias(true);
        brushPenPaint.setStrokeWidth(1);
        brushPenPaint.setDither(true);

        strokePaint = new Paint();
        strokePaint.setXfermode(null);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(0.5f);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);

        backgroundPaint = new Paint();
        backgroundPaint.setXfermode(null);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(false);
    }


    @Override
    public void setPenColor(int color) {
        super.setPenColor(color);
        brushPenPaint.setColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundPaint.setColor(color);
    }

    @Override
    public Paint getPenPaint() {
        return brushPenPaint;
    }

    @Override
    public RectF getBound() {
        // Bounds of the filled geometry only; no stroke padding is added because the pen paint
        // fills rather than strokes.
        RectF bound = new RectF();
        synchronized (toDrawPath) {
            toDrawPath.computeBounds(bound, true);
        }
        return bound;
    }

    @Override
    public void end() {
        // The cap needs the edge indices from a drawn patch, so nothing is added while either
        // index is -1.
        if (lastPointArray[0] != null && lastPointArray[1] != null && lastPointArray[2] != null && lastUsePointIndex1 != -1 && lastUsePointIndex2 != -1) {
            // Each control is the last vertex pushed further by its own last movement: with prev
            // (10,10) and last (14,12) the offset is (4,2) and the control is (18,14).
            PointF endControlPoint1 = new PointF(lastPointArray[lastUsePointIndex1].x - prevPointArray[lastUsePointIndex1].x, lastPointArray[lastUsePointIndex1].y - prevPointArray[lastUsePointIndex1].y);
            PointF endControlPoint2 = new PointF(lastPointArray[lastUsePointIndex2].x - prevPointArray[lastUsePointIndex2].x, lastPointArray[lastUsePointIndex2].y - prevPointArray[lastUsePointIndex2].y);
            PointF endControlPointNew1 = new PointF(lastPointArray[lastUsePointIndex1].x + endControlPoint1.x, lastPointArray[lastUsePointIndex1].y + endControlPoint1.y);
            PointF endControlPointNew2 = new PointF(lastPointArray[lastUsePointIndex2].x + endControlPoint2.x, lastPointArray[lastUsePointIndex2].y + endControlPoint2.y);
            //	新建一个Path
            Path last = new Path();
            // The outline crosses the previous edge, runs to the last shape, curves between the
            // two last vertices through the extrapolated controls, and returns, closing the end of
            // the stroke.
            last.moveTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
            last.lineTo(prevPointArray[lastUsePointIndex2].x, prevPointArray[lastUsePointIndex2].y);
            last.lineTo(lastPointArray[lastUsePointIndex2].x, lastPointArray[lastUsePointIndex2].y);
            last.cubicTo(endControlPointNew2.x, endControlPointNew2.y, endControlPointNew1.x, endControlPointNew1.y, lastPointArray[lastUsePointIndex1].x, lastPointArray[lastUsePointIndex1].y);
            last.lineTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
            //	同步添加到路径
            synchronized (toDrawPath) {
                toDrawPath.addPath(last);
            }
        }
    }


    @Override
    public void draw(Canvas canvas) {
        synchronized (toDrawPath) {
            // Copying under the lock lets other threads keep appending to toDrawPath while the
            // canvas draws the copy.
            drawedPath.set(toDrawPath);
        }
        canvas.drawPath(drawedPath, brushPenPaint);
    }

    @Override
    public void drawBackground(Canvas canvas) {

    }

    @Override
    public void moveTo(GraphicPathPoint point) {

        // Half the pen size, scaled by pressure when present: pen size 10 with pressure 0.5 gives
        // 2.5.
        float length = getPenSize() / 2f;
        if (point.pressure != null) length = point.pressure * getPenSize() / 2f;

        //计算各个点的位置，注意计算时，要考虑屏幕坐标系
        PointF startPoint = new PointF(point.point.x - length, point.point.y - length);
        // With length 5 at (100,100) the three vertices are (95,95), (98,103.5) and (101,101); y
        // grows downward, so point0 sits below the centre.
        PointF point0 = new PointF(point.point.x - 0.4f * length, point.point.y + 0.7f * length);
        float temp = length * 0.2f;
        PointF point1 = new PointF(point.point.x + temp, point.point.y + temp);
        Path path = new Path();
        path.moveTo(startPoint.x, startPoint.y);
        // Each quadratic control sits at a corner of the box spanned by its two end vertices,
        // which rounds the stamp into a blob.
        path.quadTo(startPoint.x, point0.y, point0.x, point0.y);
        path.quadTo(point1.x, point0.y, point1.x, point1.y);
        path.quadTo(point1.x, startPoint.y, startPoint.x, startPoint.y);
        path.close();
        synchronized (toDrawPath) {
            toDrawPath.addPath(path);
        }
        prevPointArray[0] = startPoint;
        prevPointArray[1] = point0;
        prevPointArray[2] = point1;
    }

    @Override
    public void lineTo(GraphicPathPoint point) {
        float length = getPenSize() / 2f;
        if (point.pressure != null) length = point.pressure * getPenSize() / 2f;
        //	计算各个点的位置，注意计算时，要考虑屏幕坐标系
        PointF startPoint = new PointF(point.point.x - length, point.point.y - length);
        PointF point0 = new PointF(point.point.x - 0.4f * length, point.point.y + 0.7f * length);
        float temp = length * 0.2f;
        PointF point1 = new PointF(point.point.x + temp, point.point.y + temp);
        PointF[] newPointArray = new PointF[3];
        //	初始化数组
        if (lastPointArray[0] == null || lastPointArray[1] == null || lastPointArray[2] == null) {
            lastPointArray[0] = startPoint;
            lastPointArray[1] = point0;
            lastPointArray[2] = point1;
            return;
        }

        // Midpoint shape, vertex by vertex, halfway between the last and current raw shapes;
        // patches end here, which smooths the outline by trailing half a step behind the input.
        newPointArray[0] = new PointF(lastPointArray[0].x / 2 + startPoint.x / 2, lastPointArray[0].y / 2 + startPoint.y / 2);
        newPointArray[1] = new PointF(lastPointArray[1].x / 2 + point0.x / 2, lastPointArray[1].y / 2 + point0.y / 2);
        newPointArray[2] = new PointF(lastPointArray[2].x / 2 + point1.x / 2, lastPointArray[2].y / 2 + point1.y / 2);
        //	获得内部相邻两点
        int[] lastCommonLine = getSelectedLineIndex(prevPointArray, lastPointArray);

        if (lastCommonLine[0] == -1 || lastCommonLine[1] == -1) {
            lastPointArray[0] = startPoint;
            lastPointArray[1] = point0;
            lastPointArray[2] = point1;
            return;
        }
        //	斜线相邻点
        int[] newCommonLine = getSelectedLineIndex(lastPointArray, newPointArray);
        if (newCommonLine[0] == -1 || newCommonLine[1] == -1) {
            lastPointArray[0] = startPoint;
            lastPointArray[1] = point0;
            lastPointArray[2] = point1;
            return;
        }
        //	组成四条直线
        Line oldLine = new Line(prevPointArray[lastCommonLine[0]], lastPointArray[lastCommonLine[0]]);
        Line oldLine2 = new Line(prevPointArray[lastCommonLine[1]], lastPointArray[lastCommonLine[1]]);
        Line newCLine = new Line(lastPointArray[newCommonLine[0]], newPointArray[newCommonLine[0]]);
        Line newCLine2 = new Line(lastPointArray[newCommonLine[1]], newPointArray[newCommonLine[1]]);

        PointF myControlPoint1 = null;
        PointF crossOnNewLine1 = null;
        PointF crossOnNewLine2 = null;
        PointF myControlPoint2 = null;
        PointF myControlPointNew1 = null;
        PointF myControlPointNew2 = null;

        // Matching endpoints mean the side bends at that vertex, which itself serves as the
        // quadratic control.
        if (oldLine.end.equals(newCLine.start)) {
            //	二线端点重合的情况下
            crossOnNewLine1 = oldLine.end;
        } else {//二线有交点的情况下
            // Otherwise the control is where the two infinite lines meet; parallel lines give null
            // and fall back to oldLine.end.
            crossOnNewLine1 = oldLine.getCrossPoint(newCLine);
            if (crossOnNewLine1 == null) {
                crossOnNewLine1 = oldLine.end;
            }
            //	如有必要画扣线
            if (crossOnNewLine1 != null && getLineLength(crossOnNewLine1, lastPointArray[lastCommonLine[0]]) > MAX_LENGTH) {
                crossOnNewLine1 = null;
                //	计算内控制点
                myControlPoint1 = getUnitVector(prevPointArray[lastCommonLine[0]], lastPointArray[lastCommonLine[0]], MAX_LENGTH);
                myControlPoint2 = getUnitVector(newPointArray[newCommonLine[0]], lastPointArray[newCommonLine[0]], MAX_LENGTH);
            }
        }

        // Same choice for the second side, using the other index of each edge pair.
        if (oldLine2.end.equals(newCLine2.start)) {
            //	二线端点重合的情况下
            crossOnNewLine2 = oldLine2.end;
        } else {
            //二线有交点的情况下
            crossOnNewLine2 = oldLine2.getCrossPoint(newCLine2);
            if (crossOnNewLine2 == null) {
                crossOnNewLine2 = oldLine2.end;
            }
            //	如有必要画扣线
            if (crossOnNewLine2 != null && getLineLength(crossOnNewLine2, lastPointArray[lastCommonLine[1]]) > MAX_LENGTH) {
                crossOnNewLine2 = null;
                //	计算内控制点
                myControlPointNew1 = getUnitVector(prevPointArray[lastCommonLine[1]], lastPointArray[lastCommonLine[1]], MAX_LENGTH);
                myControlPointNew2 = getUnitVector(newPointArray[newCommonLine[1]], lastPointArray[newCommonLine[1]], MAX_LENGTH);
            }
        }

        // The edge the previous patch ended on and the edge this one starts on are compared as
        // unordered pairs; when they differ the two patches share no side, so the whole
        // prevPointArray shape is filled to close the gap.
        if (lastUsePointIndex1 != -1 && lastUsePointIndex2 != -1 && ((lastUsePointIndex1 != lastCommonLine[0] || lastUsePointIndex2 != lastCommonLine[1]) && (lastUsePointIndex2 != lastCommonLine[0] || lastUsePointIndex1 != lastCommonLine[1]))) {
            Log.d(TAG, "miss triangle:::::::::::::::::::::::::::::::::::");
            Path tri = new Path();
            tri.moveTo(prevPointArray[0].x, prevPointArray[0].y);
            tri.lineTo(prevPointArray[1].x, prevPointArray[1].y);
            tri.lineTo(prevPointArray[2].x, prevPointArray[2].y);
            tri.close();
            //	同步添加到路径
            synchronized (toDrawPath) {
                toDrawPath.addPath(tri);
            }
        }
        // Kept for the next call's gap test and for the cap drawn by end.
        lastUsePointIndex1 = newCommonLine[0];
        lastUsePointIndex2 = newCommonLine[1];

        // Patch outline: along the start edge, a curve to the new edge, across it, then a curve
        // back; each side is quadratic when its crossing survived and cubic otherwise.
        Path rectPath = new Path();
        rectPath.moveTo(prevPointArray[lastCommonLine[0]].x, prevPointArray[lastCommonLine[0]].y);
        rectPath.lineTo(prevPointArray[lastCommonLine[1]].x, prevPointArray[lastCommonLine[1]].y);
        if (crossOnNewLine2 == null) {
            rectPath.cubicTo(myControlPointNew1.x, myControlPointNew1.y, myControlPointNew2.x, myControlPointNew2.y, newPointArray[newCommonLine[1]].x, newPointArray[newCommonLine[1]].y);
        } else {
            rectPath.quadTo(crossOnNewLine2.x, crossOnNewLine2.y, newPointArray[newCommonLine[1]].x, newPointArray[newCommonLine[1]].y);
        }

        rectPath.lineTo(newPointArray[newCommonLine[0]].x, newPointArray[newCommonLine[0]].y);
        if (crossOnNewLine1 == null) {
            rectPath.cubicTo(myControlPoint2.x, myControlPoint2.y, myControlPoint1.x, myControlPoint1.y, prevPointArray[lastCommonLine[0]].x, prevPointArray[lastCommonLine[0]].y);
        } else {
            rectPath.quadTo(crossOnNewLine1.x, crossOnNewLine1.y, prevPointArray[lastCommonLine[0]].x, prevPointArray[lastCommonLine[0]].y);
        }
        rectPath.close();
        synchronized (toDrawPath) {
            toDrawPath.addPath(rectPath);
        }
        //	交换点
        prevPointArray = newPointArray;
        lastPointArray[0] = startPoint;
        lastPointArray[1] = point0;
        lastPointArray[2] = point1;
    }


    //	计算长度
    private float getLineLength(PointF start, PointF end) {
        PointF vector = new PointF(end.x - start.x, end.y - start.y);
        return vector.length();
    }

    //	计算单位向量以这个向量求出新的坐标点
    private PointF getUnitVector(PointF start, PointF end, float length) {
        // Returns end pushed by length along the direction from start to end: start (0,0), end
        // (3,4) and length 6 give (6.6,8.8).
        PointF vector = new PointF(end.x - start.x, end.y - start.y);
        float l = vector.length();
        vector.x = vector.x * length / l;
        vector.y = vector.y * length / l;
        vector.x = end.x + vector.x;
        vector.y = end.y + vector.y;
        return vector;
    }

    //	获得包含看不到的边的点，这一步有点难懂
    public int[] getSelectedLineIndex(PointF[] p1, PointF[] p2) {
        // For each edge i to i+1 of p1 (0-1, 1-2, 2-0), a negative 2D cross product of the edge
        // with the step from p1[i] to p2[i] puts p2[i] on the negative side. One such edge returns
        // its own indices ({0,1}, {1,2} or {2,0}); two return the vertices other than the one they
        // share ({0,2}, {2,1} or {1,0}); all three end as {2,1}; none leaves {-1,-1}.
        int[] etu = new int[]{-1, -1};
        PointF v1 = new PointF(p1[1].x - p1[0].x, p1[1].y - p1[0].y);
        PointF v2 = new PointF(p2[0].x - p1[0].x, p2[0].y - p1[0].y);
        float ny1 = v1.x * v2.y - v1.y * v2.x;
        if (ny1 < 0) {
            etu[0] = 0;
            etu[1] = 1;
        }
        PointF v3 = new PointF(p1[2].x - p1[1].x, p1[2].y - p1[1].y);
        PointF v4 = new PointF(p2[1].x - p1[1].x, p2[1].y - p1[1].y);
        float ny2 = v3.x * v4.y - v3.y * v4.x;
        if (ny2 < 0) {
            if (etu[0] == -1) {
                etu[0] = 1;
                etu[1] = 2;
            } else {
                etu[0] = 0;
                etu[1] = 2;
            }
        }
        PointF v5 = new PointF(p1[0].x - p1[2].x, p1[0].y - p1[2].y);
        PointF v6 = new PointF(p2[2].x - p1[2].x, p2[2].y - p1[2].y);
        float ny3 = v5.x * v6.y - v5.y * v6.x;
        if (ny3 < 0) {
            if (etu[0] == -1) {
                etu[0] = 2;
                etu[1] = 0;
            } else if (etu[0] == 0) {
                etu[0] = 2;
                etu[1] = 1;
            } else {
                etu[0] = 1;
                etu[1] = 0;
            }
        }
        return etu;
    }

    private static class Line {
        public PointF start;
        public PointF end;
        public PointF lineVector;

        public Line(PointF start, PointF end) {
            this.start = start;
            this.end = end;
            lineVector = new PointF(this.end.x - this.start.x, this.end.y - this.start.y);
        }

        //	不考虑线段重合，只判断二线是否有交点
        public PointF getCrossPoint(Line line) {

            PointF ret = new PointF(0, 0);
            // b is the cross product of the two directions and a that of this direction with the
            // offset between the starts; a/b is the parameter along line at which it meets this
            // line extended.
            float a = (end.y - start.y) * (start.x - line.start.x) - (end.x - start.x) * (start.y - line.start.y);
            float b = (end.y - start.y) * (line.end.x - line.start.x) - (end.x - start.x) * (line.end.y - line.start.y);
            // Parallel or degenerate lines have no single crossing; when b is not zero, the point
            // found is not limited to either segment.
            if (b == 0) {
                return null;
            }
            ret.x = line.start.x + (line.end.x - line.start.x) * a / b;
            ret.y = line.start.y + (line.end.y - line.start.y) * a / b;
            return ret;
        }

        //	获得交点如果交点在有效线上
        public PointF getCrossOnLine(Line line) {
            // The crossing is kept only if it lies strictly between this line's ends, where the
            // vectors from it to start and to end point opposite ways and so have a negative dot
            // product.
            PointF temp = getCrossPoint(line);
            if (temp == null) {
                return null;
            }
            PointF t = new PointF(start.x - temp.x, start.y - temp.y);
            PointF v = new PointF(end.x - temp.x, end.y - temp.y);
            if (t.x * v.x + t.y * v.y < 0) {
                return temp;
            } else {
                return null;
            }
        }
    }
}
