/*
 * Draws the selection overlay for a chosen graphic and hit-tests touches against it. The overlay
 * is a translucent filled quadrilateral with eight orange scale handles, a rotate handle on a
 * stalk, and a delete icon under the box. setBound seeds the four corners from an axis-aligned
 * rectangle and builds the outline path. After that, transform maps the corners and the path by
 * each incoming matrix and accumulates it into matrix2Original, so the box can rotate and skew.
 * boundPoints is the shared state: the draw methods copy it into drawedBoundPoints before
 * painting, while checkTransformState, isDeleteClick and getCornerPoint read it directly.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.selnolix.whiteboard.canvasui.BitmapCache;

public class FGraphicSelectedUI extends FGraphic {
    private static final String TAG = "FCanvasGraphic";

    private Rect bitmapBound = new Rect();
    private Paint graphicPaint = null;
    private Paint bitmapPaint = null;
    private Paint circlePaint = null;
    private Paint rotateLinePaint = null;

    /**
     * Slots 8 and 9 are never filled from the rectangle; calculateRotetaPoint derives them from
     * the corners, so every change to slots 0..7 must be followed by that call.
     */
    private float boundPoints[] = new float[10];  // left top, right top, right bottom, left bottom, rotate point
    private float sourceBoundPoints[] = new float[10];
    /**
     * Snapshot of boundPoints taken at the start of each draw; the circle and rotate-stalk drawing
     * read from it.
     */
    private float drawedBoundPoints[] = new float[10];
    private Path graphicPath = new Path();
    private Path rotateLinePath = new Path();

    /**
     * Copy of graphicPath that is handed to the canvas on each draw.
     */
    private Path destGraphicPath = new Path();
    private Path destRotatePath = new Path();

    /**
     * Also sizes the touch targets: each handle hit box reaches radius plus 5 px on every side, a
     * 34 px square around the handle centre.
     */
    private float circleRadius = 12;
    private boolean is2DrawBitmap = true;
    private boolean is2DrawCircles = true;
    /**
     * Distance in pixels from the top-edge midpoint to the rotate handle, kept constant under
     * scaling because the point is recomputed after every transform.
     */
    private static final int RORATELINE_LENGTH = 100;

    /**
     * Product of every matrix passed to transform; postConcat means later matrices apply after
     * earlier ones, starting from identity.
     */
    private Matrix matrix2Original = new Matrix();

    private Bitmap graphicDeleteBitmap;
    private Bitmap graphicZOderUpBitmap;
    private Bitmap graphicZOderDownBitmap;

    public void setIs2DrawBitmap(boolean is2DrawBitmap) {
        this.is2DrawBitmap = is2DrawBitmap;
    }

    public void setIs2DrawCircles(boolean is2DrawCircles) {
        this.is2DrawCircles = is2DrawCircles;
    }

    public FGraphicSelectedUI(String id) {
        super(id);

        if (null == graphicPaint) graphicPaint = new Paint();

        graphicPaint.setAntiAlias(true);
        graphicPaint.setStyle(Paint.Style.FILL);
        graphicPaint.setColor(Color.parseColor("#5559ACFF"));

        if (null == bitmapPaint) bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        if (null == circlePaint) circlePaint = new Paint();

        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.parseColor("#FF9900"));

        rotateLinePaint = new Paint();
        rotateLinePaint.setAntiAlias(true);
        rotateLinePaint.setStyle(Paint.Style.STROKE);
        rotateLinePaint.setStrokeWidth(3);
        rotateLinePaint.setColor(Color.parseColor("#FF9900"));

        // 2: delete, 1: z-order down, 0: z-order up
        graphicDeleteBitmap = BitmapCache.getBitmap(2);
        graphicZOderDownBitmap = BitmapCache.getBitmap(1);
        graphicZOderUpBitmap = BitmapCache.getBitmap(0);
        // The tap box in isDeleteClick takes its width and height from these bounds.
        bitmapBound = BitmapCache.getBounds(2);
    }

    @Override
    public boolean draw(Canvas canvas, int loop) {
        // Only paints on its own layer level, and only while dirty and not invalidated; any failed
        // guard returns false so the caller knows nothing was drawn.
        if (drawLayerLevel != loop) return false;

        if (!isDirty()) return false;

        if (isInvalidate()) return false;

        // The handles are drawn from this snapshot, so corner values read later in the pass come
        // from one consistent state.
        System.arraycopy(boundPoints, 0, drawedBoundPoints, 0, boundPoints.length);
        destGraphicPath.set(graphicPath);
        canvas.drawPath(destGraphicPath, graphicPaint);

        if (is2DrawCircles) {
            drawScaleCircles(canvas);
            drawRotateCircles(canvas);
        }

        if (is2DrawBitmap) drawBitmaps(canvas);

        // Clearing dirty here means later draw calls on this layer return false until transform or
        // forceDraw marks the overlay dirty again.
        if (drawLayerLevel == loop) undirty();

        return true;
    }

    /**
     * Edge handles sit at the average of the two adjacent corners rather than at axis-aligned
     * offsets, so they stay on the edges when the box is rotated or skewed.
     */
    private void drawScaleCircles(Canvas canvas) {
        // left top
        canvas.drawCircle(drawedBoundPoints[0], drawedBoundPoints[1], circleRadius, circlePaint);

        // top
        canvas.drawCircle((drawedBoundPoints[0] + drawedBoundPoints[2]) * 0.5f,
                (drawedBoundPoints[1] + boundPoints[3]) * 0.5f, circleRadius, circlePaint);

        // right top
        canvas.drawCircle(drawedBoundPoints[2], drawedBoundPoints[3], circleRadius, circlePaint);

        // left
        canvas.drawCircle((drawedBoundPoints[0] + drawedBoundPoints[6]) * 0.5f,
                (drawedBoundPoints[1] + drawedBoundPoints[7]) * 0.5f, circleRadius, circlePaint);

        // left bottom
        canvas.drawCircle(drawedBoundPoints[6], drawedBoundPoints[7], circleRadius, circlePaint);

        // bottom
        canvas.drawCircle((drawedBoundPoints[6] + drawedBoundPoints[4]) * 0.5f,
                (drawedBoundPoints[7] + drawedBoundPoints[5]) * 0.5f, circleRadius, circlePaint);

        // right bottom
        canvas.drawCircle(drawedBoundPoints[4], drawedBoundPoints[5], circleRadius, circlePaint);

        //right
        canvas.drawCircle((drawedBoundPoints[2] + drawedBoundPoints[4]) * 0.5f,
                (drawedBoundPoints[3] + drawedBoundPoints[5]) * 0.5f, circleRadius, circlePaint);
    }

    /**
     * The stalk runs from the top-edge midpoint to the rotate point. The circle is drawn after the
     * line so it covers the line's end.
     */
    private void drawRotateCircles(Canvas canvas) {
        // rotate line
        rotateLinePath.reset();
        rotateLinePath.moveTo((drawedBoundPoints[0] + drawedBoundPoints[2]) * 0.5f,
                (drawedBoundPoints[1] + drawedBoundPoints[3]) * 0.5f);
        rotateLinePath.lineTo(drawedBoundPoints[8], drawedBoundPoints[9]);
        canvas.drawPath(rotateLinePath, rotateLinePaint);

        //  drawedBoundPoints[8], drawedBoundPoints[9]
        canvas.drawCircle(drawedBoundPoints[8], drawedBoundPoints[9], circleRadius, circlePaint);
    }

    /**
     * The delete icon's top-left is the left-bottom corner's x, and radius plus 10 px below its y;
     * isDeleteClick uses the same offsets, so the two must change together.
     */
    private void drawBitmaps(Canvas canvas) {
        float x;
        float y;


        // delete
        x = boundPoints[0];
        y = boundPoints[7] + circleRadius + 10;
        canvas.drawBitmap(graphicDeleteBitmap, x, y, bitmapPaint);
    }

    /**
     * Returns a handle code: corners 5, 6, 9, 10, left 1, right 2, top 4, bottom 8, rotate 16,
     * inside the box 0, miss -1. Each corner code is the sum of its two edge codes, e.g. 5 = left
     * 1 + top 4. The first match wins, so corners take priority where boxes overlap on a small
     * selection. Example: box (0,0)-(100,100), a touch at (3,2) falls within 17 px of (0,0) and
     * returns 5.
     */
    public int checkTransformState(PointF point) {
        // left top
        if (point.x > boundPoints[0] - circleRadius - 5 && point.x < boundPoints[0] + circleRadius + 5
                && point.y > boundPoints[1] - circleRadius - 5 && point.y < boundPoints[1] + circleRadius + 5) {
            return 5;
        }

        // left bottom
        if (point.x > boundPoints[6] - circleRadius - 5 && point.x < boundPoints[6] + circleRadius + 5
                && point.y > boundPoints[7] - circleRadius - 5 && point.y < boundPoints[7] + circleRadius + 5) {
            return 9;
        }

        // left
        float left = (boundPoints[6] + boundPoints[0]) * 0.5f;
        float top = (boundPoints[1] + boundPoints[7]) * 0.5f;
        if (point.x > left - circleRadius - 5 && point.x < left + circleRadius + 5
                && point.y > top - circleRadius - 5 && point.y < top + circleRadius + 5) {
            return 1;
        }


        // right top
        if (point.x > boundPoints[2] - circleRadius - 5 && point.x < boundPoints[2] + circleRadius + 5
                && point.y > boundPoints[3] - circleRadius - 5 && point.y < boundPoints[3] + circleRadius + 5) {
            return 6;
        }

        // right bottom
        if (point.x > boundPoints[4] - circleRadius - 5 && point.x < boundPoints[4] + circleRadius + 5
                && point.y > boundPoints[5] - circleRadius - 5 && point.y < boundPoints[5] + circleRadius + 5) {
            return 10;
        }

        // right
        float right = (boundPoints[2] + boundPoints[4]) * 0.5f;
        float bottom = (boundPoints[3] + boundPoints[5]) * 0.5f;
        if (point.x > right - circleRadius - 5  && point.x < right + circleRadius + 5
                && point.y > bottom - circleRadius - 5 && point.y < bottom + circleRadius + 5) {
            return 2;
        }

        // Despite the names, this is the top-edge midpoint.
        float yCenter = (boundPoints[0] + boundPoints[2]) * 0.5f;
        float yTop = (boundPoints[1] + boundPoints[3]) * 0.5f;
        if (point.x > yCenter - circleRadius - 5 && point.x < yCenter + circleRadius + 5
                && point.y > yTop - circleRadius - 5 && point.y < yTop + circleRadius + 5) {
            return 4;
        }

        // Bottom-edge midpoint, averaged from right-bottom and left-bottom.
        float xCenter = (boundPoints[4] + boundPoints[6]) * 0.5f;
        float xBottom = (boundPoints[5] + boundPoints[7]) * 0.5f;
        if (point.x > xCenter - circleRadius - 5 && point.x < xCenter + circleRadius + 5
                && point.y > xBottom - circleRadius - 5 && point.y < xBottom + circleRadius + 5) {
            return 8;
        }


        // rotate point
        if (point.x > boundPoints[8] - circleRadius - 5 && point.x < boundPoints[8] + circleRadius + 5
                && point.y > boundPoints[9] - circleRadius - 5 && point.y < boundPoints[9] + circleRadius + 5) {
            return 16;
        }

        // Region.setPath needs a clip region, so the path's own bounds are used, truncated to ints
        // like the touch point below.
        RectF rect = new RectF();
        graphicPath.computeBounds(rect, true);

        Region region = new Region();
        region.setPath(graphicPath, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));

        if (region.contains((int) point.x, (int) point.y)) return 0;

        return -1;
    }

    @Override
    public RectF getBound() {
        return null;
    }

    @Override
    public boolean intersect(PointF point, PointF point1) {
        return false;
    }

    @Override
    public boolean intersect(Region region) {
        return false;
    }

    /**
     * Rebuilds the icon rectangle with the offsets drawBitmaps uses. All four sides are
     * overwritten, so only the icon's size carries over from bitmapBound. Returns false whenever
     * icons are hidden.
     */
    public boolean isDeleteClick(PointF pos) {
        if (!is2DrawBitmap) return false;

        RectF deleteRect = new RectF(bitmapBound);

        deleteRect.left = boundPoints[0];
        deleteRect.right = bitmapBound.width() + deleteRect.left;
        deleteRect.top = boundPoints[7] + circleRadius + 10;
        deleteRect.bottom = deleteRect.top + bitmapBound.height();

        if (deleteRect.contains(pos.x, pos.y)) return true;

        return false;
    }

    @Override
    public Matrix getTransformMatrix() {
        return null;
    }

    @Override
    public void setTransform(Matrix matrix) {

    }

    /**
     * Fills the corners clockwise from left top. The rotate point must be computed before the
     * stalk path is built from slots 8 and 9.
     */
    public void setBound(RectF box) {
        boundPoints[0] = box.left;
        boundPoints[1] = box.top;
        boundPoints[2] = box.right;
        boundPoints[3] = box.top;
        boundPoints[4] = box.right;
        boundPoints[5] = box.bottom;
        boundPoints[6] = box.left;
        boundPoints[7] = box.bottom;

        calculateRotetaPoint();

        graphicPath.reset();
        graphicPath.moveTo(boundPoints[0], boundPoints[1]);
        graphicPath.lineTo(boundPoints[2], boundPoints[3]);
        graphicPath.lineTo(boundPoints[4], boundPoints[5]);
        graphicPath.lineTo(boundPoints[6], boundPoints[7]);
        graphicPath.close();

        rotateLinePath.reset();
        rotateLinePath.moveTo((boundPoints[0] + boundPoints[2]) * 0.5f,
                (boundPoints[1] + boundPoints[3]) * 0.5f);
        rotateLinePath.lineTo(boundPoints[8], boundPoints[9]);
    }

    /**
     * Paints even when not dirty and then marks the overlay dirty, so the next draw on this layer
     * repaints as well.
     */
    @Override
    public void forceDraw(Canvas canvas, int loop) {
        if (drawLayerLevel != loop) return;

        if (isInvalidate()) return;

        System.arraycopy(boundPoints, 0, drawedBoundPoints, 0, 10);
        destGraphicPath.set(graphicPath);
        canvas.drawPath(destGraphicPath, graphicPaint);

        if (is2DrawBitmap) drawBitmaps(canvas);
        if (is2DrawCircles) {
            drawScaleCircles(canvas);
            drawRotateCircles(canvas);
        }

        dirty();
    }

    @Override
    public void drawForBitmap(Canvas canvas) {

    }

    /**
     * mapPoints maps all ten slots in place, including the old rotate point. calculateRotetaPoint
     * then replaces that point from the mapped corners, so the stalk keeps its fixed length.
     * rotateLinePath is not updated here; drawRotateCircles rebuilds it on each paint.
     */
    @Override
    public void transform(Matrix matrix) {
        matrix2Original.postConcat(matrix);

        matrix.mapPoints(boundPoints);
        graphicPath.transform(matrix);
        calculateRotetaPoint();

        dirty();
    }

    @Override
    public void release() {

    }

    @Override
    public void reload() {

    }

    /**
     * Length of the top edge, from left top to right top, so the value stays correct for a rotated
     * box.
     */
    public float getGraphicWidth() {
        PointF pos1 = getCornerPoint(0);
        PointF pos2 = getCornerPoint(2);

        pos1.x -= pos2.x;
        pos1.y -= pos2.y;

        return pos1.length();
    }

    /**
     * Length of the left edge, from left top to left bottom.
     */
    public float getGraphicHeight() {
        PointF pos1 = getCornerPoint(0);
        PointF pos2 = getCornerPoint(6);

        pos1.x -= pos2.x;
        pos1.y -= pos2.y;

        return pos1.length();
    }

    // 0..7: corners and edge midpoints clockwise from left top, 8: center
    public PointF getCornerPoint(int transformState) {
        if (transformState == 0) {
            return new PointF(boundPoints[0], boundPoints[1]);
        } else if (transformState == 1) {
            return new PointF((boundPoints[0] + boundPoints[2]) * 0.5f, (boundPoints[1] + boundPoints[3]) * 0.5f);
        } else if (transformState == 2) {
            return new PointF(boundPoints[2], boundPoints[3]);
        } else if (transformState == 3) {
            return new PointF((boundPoints[2] + boundPoints[4]) * 0.5f, (boundPoints[3] + boundPoints[5]) * 0.5f);
        } else if (transformState == 4) {
            return new PointF(boundPoints[4], boundPoints[5]);
        } else if (transformState == 5) {
            return new PointF((boundPoints[4] + boundPoints[6]) * 0.5f, (boundPoints[5] + boundPoints[7]) * 0.5f);
        } else if (transformState == 6) {
            return new PointF(boundPoints[6], boundPoints[7]);
        } else if (transformState == 7) {
            return new PointF((boundPoints[6] + boundPoints[0]) * 0.5f, (boundPoints[7] + boundPoints[1]) * 0.5f);
        } else if (transformState == 8) {
            // Centre as the midpoint of the left-top to right-bottom diagonal.
            return new PointF((boundPoints[0] + boundPoints[4]) * 0.5f, (boundPoints[1] + boundPoints[5]) * 0.5f);
        }

        // Any index outside 0..8 yields null.
        return null;
    }

    /**
     * Takes the unit direction from left bottom to left top, scales it to the stalk length and
     * adds it to the top-edge midpoint. Example: box (0,0,200,100) gives direction (0,-1), so the
     * point is (100,0) + (0,-100) = (100,-100). A zero-height box makes length 0 and the division
     * yields NaN coordinates.
     */
    private void calculateRotetaPoint() {
        PointF rotateLine = new PointF(boundPoints[0] - boundPoints[6], boundPoints[1] - boundPoints[7]);
        float length = rotateLine.length();
        rotateLine.x = (rotateLine.x / length * RORATELINE_LENGTH);
        rotateLine.y = (rotateLine.y / length * RORATELINE_LENGTH);
        rotateLine.x += (boundPoints[0] + boundPoints[2]) * 0.5f;
        rotateLine.y += (boundPoints[1] + boundPoints[3]) * 0.5f;

        boundPoints[8] = rotateLine.x;
        boundPoints[9] = rotateLine.y;
    }

    /**
     * Returns the field itself, so changes made by a caller alter the accumulated matrix.
     */
    public Matrix getMatrix2Original() {
        return matrix2Original;
    }
}
