/*
 * Builds a filled brush stroke from input points. Each point becomes a small triangle of points A,
 * B and C, sized by pen size and optional pressure. moveTo stamps a closed curved shape from that
 * triangle, and each lineTo joins the previous triangle to the new one with three quads, one per
 * edge. All shapes go into the inherited toDrawPath under its lock. draw and drawBackground copy
 * that path into drawedPath, then paint it with the pen or background paint. lineTo falls back to
 * moveTo when no earlier triangle exists.
 */
package com.selnolix.whiteboard.graphical.pen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;

public class BrushPen extends Pen {

    public static final String TAG = "BrushPen";

    /**
     * Its colour follows setPenColor; the background paint follows setBackgroundColor and is drawn
     * without anti-aliasing.
     */
    private Paint brushPenPaint;
    private Paint backgroundPaint;
    /**
     * Scratch copy reused by draw and drawBackground, so the lock is held only while copying, not
     * during the slower canvas draw.
     */
    private Path drawedPath;

    // save to calculate params.
    private PointF lastAPoint, lastBPoint, lastCPoint;

    public BrushPen() {
        brushPenPaint = new Paint();
        drawedPath = new Path();
        brushPenPaint.setXfermode(null);
        brushPenPaint.setStyle(Paint.Style.FILL);
        brushPenPaint.setAntiAlias(true);
        brushPenPaint.setDither(true);

        backgroundPaint = new Paint();
        backgroundPaint.setXfermode(null);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(false);
    }

    @Override
    public void setPenColor(int penColor) {
        // Calls super first so the stored pen colour and the paint colour stay the same.
        super.setPenColor(penColor);
        brushPenPaint.setColor(penColor);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        backgroundPaint.setColor(backgroundColor);
    }

    @Override
    public Paint getPenPaint() {
        return brushPenPaint;
    }

    @Override
    public RectF getBound() {
        // Exact bounds over every shape appended so far; an empty path gives an empty rectangle.
        RectF result = new RectF();
        synchronized (toDrawPath) {
            toDrawPath.computeBounds(result, true);
        }
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (toDrawPath) {
            // Copies under the lock, then paints outside it, so appends from moveTo or lineTo wait
            // only for the copy.
            drawedPath.set(toDrawPath);
        }
        canvas.drawPath(drawedPath, brushPenPaint);
    }

    @Override
    public void drawBackground(Canvas canvas) {
        synchronized (toDrawPath) {
            drawedPath.set(toDrawPath);
        }
        canvas.drawPath(drawedPath, backgroundPaint);
    }

    @Override
    public void moveTo(GraphicPathPoint point) {

        // Half the pen size, or pressure times half the pen size: pen size 10 with pressure 0.5
        // gives 2.5.
        float paintWidth = getPenSize() / 2.0f;
        if (point.pressure != null) {
            paintWidth = point.pressure * getPenSize() / 2;
        }

        // Width 5 at (100,100) gives A=(90,90), B=(100,105) and C=(100,92.5): a skewed triangle
        // around the point.
        float diameter = 2 * paintWidth;
        PointF a = new PointF(point.point.x - diameter, point.point.y - diameter);
        PointF b = new PointF(point.point.x, point.point.y + paintWidth);
        PointF c = new PointF(point.point.x, point.point.y - paintWidth * 1.5f);

        Path focusPath = new Path();
        focusPath.moveTo(a.x, a.y);
        // The first quad uses A as its control point, so it is a straight segment; the next two
        // bend through B and C toward the edge midpoints, and close() returns straight to A.
        focusPath.quadTo(a.x, a.y, (a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f);
        focusPath.quadTo(b.x, b.y, (b.x + c.x) * 0.5f, (c.y + b.y) * 0.5f);
        focusPath.quadTo(c.x, c.y, (a.x + c.x) * 0.5f, (c.y + a.y) * 0.5f);
        focusPath.close();

        // Appends under the lock so a concurrent draw copies either none or all of the shape.
        synchronized (toDrawPath) {
            toDrawPath.addPath(focusPath);
        }
        // reset
        this.lastAPoint = a;
        this.lastBPoint = b;
        this.lastCPoint = c;

    }

    @Override
    public void lineTo(GraphicPathPoint point) {
        // No earlier triangle means no stroke has started, so this point starts one instead of
        // being bridged.
        if (lastAPoint == null || lastBPoint == null || lastCPoint == null) {
            moveTo(point);
            return;
        }

        // Same width rule as moveTo, so the start and the joins match in size.
        float paintWidth = getPenSize() / 2.0f;
        if (point.pressure != null) {
            paintWidth = point.pressure * getPenSize() / 2;
        }

        float diameter = 2 * paintWidth;
        PointF currentAPoint = new PointF(point.point.x - diameter, point.point.y - diameter);
        PointF currentBPoint = new PointF(point.point.x, point.point.y + paintWidth);
        PointF currentCPoint = new PointF(point.point.x, point.point.y - paintWidth * 1.5f);

        // v1 is how far A moved; v2 and v3 run from the old B and C to the new A. Their cross
        // products give the turn direction used below.
        PointF v1 = new PointF(currentAPoint.x - lastAPoint.x, currentAPoint.y - lastAPoint.y);
        PointF v2 = new PointF(currentAPoint.x - lastBPoint.x, currentAPoint.y - lastBPoint.y);
        PointF v3 = new PointF(currentAPoint.x - lastCPoint.x, currentAPoint.y - lastCPoint.y);

        Path lineTrianglePathAB = new Path();
        Path lineTrianglePathAC = new Path();
        Path lineTrianglePathBC = new Path();

        // the cross product sign picks the winding of each quad
        if (v1.x * v2.y - v1.y * v2.x < 0) {
            // A negative cross product orders the quad as old A, old B, new B, new A; otherwise
            // the same four corners are walked the other way.
            lineTrianglePathAB.moveTo(lastAPoint.x, lastAPoint.y);
            lineTrianglePathAB.lineTo(lastBPoint.x, lastBPoint.y);
            lineTrianglePathAB.lineTo(currentBPoint.x, currentBPoint.y);
            lineTrianglePathAB.lineTo(currentAPoint.x, currentAPoint.y);
            lineTrianglePathAB.close();
        } else {
            lineTrianglePathAB.moveTo(currentAPoint.x, currentAPoint.y);
            lineTrianglePathAB.lineTo(currentBPoint.x, currentBPoint.y);
            lineTrianglePathAB.lineTo(lastBPoint.x, lastBPoint.y);
            lineTrianglePathAB.lineTo(lastAPoint.x, lastAPoint.y);
            lineTrianglePathAB.close();
        }

        // Same choice for the A–C edge, using v3 in place of v2.
        if (v1.x * v3.y - v1.y * v3.x < 0) {
            lineTrianglePathAC.moveTo(lastAPoint.x, lastAPoint.y);
            lineTrianglePathAC.lineTo(lastCPoint.x, lastCPoint.y);
            lineTrianglePathAC.lineTo(currentCPoint.x, currentCPoint.y);
            lineTrianglePathAC.lineTo(currentAPoint.x, currentAPoint.y);
            lineTrianglePathAC.close();
        } else {
            lineTrianglePathAC.moveTo(currentAPoint.x, currentAPoint.y);
            lineTrianglePathAC.lineTo(currentCPoint.x, currentCPoint.y);
            lineTrianglePathAC.lineTo(lastCPoint.x, lastCPoint.y);
            lineTrianglePathAC.lineTo(lastAPoint.x, lastAPoint.y);
            lineTrianglePathAC.close();
        }

        // The B–C edge is tested against the new B, measured from the old C and the old B.
        v1 = new PointF(currentBPoint.x - lastCPoint.x, currentBPoint.y - lastCPoint.y);
        v2 = new PointF(currentBPoint.x - lastBPoint.x, currentBPoint.y - lastBPoint.y);

        if (v1.x * v2.y - v1.y * v2.x < 0) {
            lineTrianglePathBC.moveTo(currentBPoint.x, currentBPoint.y);
            lineTrianglePathBC.lineTo(currentCPoint.x, currentCPoint.y);
            lineTrianglePathBC.lineTo(lastCPoint.x, lastCPoint.y);
            lineTrianglePathBC.lineTo(lastBPoint.x, lastBPoint.y);
            lineTrianglePathBC.close();
        } else {
            lineTrianglePathBC.moveTo(lastBPoint.x, lastBPoint.y);
            lineTrianglePathBC.lineTo(lastCPoint.x, lastCPoint.y);
            lineTrianglePathBC.lineTo(currentCPoint.x, currentCPoint.y);
            lineTrianglePathBC.lineTo(currentBPoint.x, currentBPoint.y);
            lineTrianglePathBC.close();
        }

        // All three quads go in one locked block, so draw never copies only part of a join.
        synchronized (toDrawPath) {
            toDrawPath.addPath(lineTrianglePathAB);
            toDrawPath.addPath(lineTrianglePathAC);
            toDrawPath.addPath(lineTrianglePathBC);
        }

        // The new triangle becomes the base for the next lineTo.
        this.lastAPoint = currentAPoint;
        this.lastBPoint = currentBPoint;
        this.lastCPoint = currentCPoint;
    }

    @Override
    public void end() {
    }

}
