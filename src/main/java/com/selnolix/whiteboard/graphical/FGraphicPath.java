/*
 * Freehand stroke shape. Each incoming touch point is cloned into a source list and a parallel
 * transformed list, and is also fed to a pen object that builds and paints the stroke. The
 * transform matrix starts as identity and is concatenated onto the canvas at draw time, so moving
 * or scaling the stroke never rewrites the pen's geometry. setTransform replaces the matrix and
 * recomputes the transformed points from the source points. transform only composes onto the
 * matrix. Hit tests use the transformed points, and bounds come from the pen mapped through the
 * matrix. Points arrive one at a time through start, move2 and end, or all at once through
 * setPointList, which skips points closer than 5 units to the last kept one.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.graphical.pen.BrushPenWithBezier;
import com.selnolix.whiteboard.graphical.pen.NormalPen;
import com.selnolix.whiteboard.graphical.pen.Pen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FGraphicPath extends FGraphic {
    private static final String TAG = "FGraphicPath";

    /**
     * The matrix is applied to the canvas, not to the pen, so the pen's geometry stays in source
     * coordinates.
     */
    private Matrix transformMatrix = new Matrix();    //默认生成的就是单位矩阵

    private AtomicBoolean   idTransformedOK = new AtomicBoolean(true);

    private List<GraphicPathPoint> pointList = new ArrayList<>();//只记录手指移动过的点
    /**
     * Same length and order as pointList. It holds the source points mapped through
     * transformMatrix as of the last setTransform, and both intersect methods read it.
     */
    private List<GraphicPathPoint> transformedPointList = new ArrayList<>();

    private Pen penBrush;

    public FGraphicPath(String id) {
        super(id);

        // BrushPenWithBezier is the default pen until setUseBrush(false).
        penBrush = new BrushPenWithBezier();
    }

    public int getPaintColor(){
        return penBrush.getPenColor();
    }

    public void setUseBrush(boolean bUseBrush){
        // A new pen object replaces the old one together with the color, size and points it held.
        // Call this before setting color or size and before adding points.
        if (bUseBrush){
            penBrush = new BrushPenWithBezier();
        }
        else {
            penBrush = new NormalPen();
        }
    }

    public boolean isUseBrush(){
        if(penBrush instanceof BrushPenWithBezier){
            return true;
        }
        return false;
    }

    public void setPaintColor(int paintColor) {
        penBrush.setPenColor(paintColor);
    }

    public void setBackgroundColor(int backgroundColor){
        penBrush.setBackgroundColor(backgroundColor);
    }
    
    public float getStrokeSize(){
        return penBrush.getPenSize();
    };

    public void setStrokeSize(float size){
        penBrush.setPenSize(size);
    }

    @Override
    public void drawForBitmap(Canvas canvas) {
        if(isInvalidate()){
            return;
        }

        canvas.save();

        // concat multiplies onto the canvas's current matrix instead of replacing it, and the
        // earlier save lets restore undo it afterwards.
        canvas.concat(transformMatrix);

        drawPath(canvas);

        canvas.restore();
    }

    @Override
    public boolean draw(Canvas canvas, int level){
        if(level != drawLayerLevel){
            return false;
        }

        if(!isDirty()){
            return false;
        }

        if (isInvalidate()){
            return false;
        }

        if(drawLayerLevel != level){
            return false;
        }

        canvas.save();
        canvas.concat(transformMatrix);

        // The pen paints its background before the stroke only on the middle layer.
        if (level == FGraphicDrawLevel.LEVEL_MIDDLE){
            penBrush.drawBackground(canvas);
        }

        drawPath(canvas);

        canvas.restore();

        undirty();

        return true;
    }

    private void drawPath(Canvas canvas){

        penBrush.draw(canvas);
    }

    @Override
    public void forceDraw(Canvas canvas, int level) {
        // Unlike draw, this does not check the level or the dirty flag; the level only decides
        // whether the background is painted.
        if (isInvalidate()){
            return;
        }

        canvas.save();
        canvas.concat(transformMatrix);

        if (level == FGraphicDrawLevel.LEVEL_MIDDLE){
            penBrush.drawBackground(canvas);
        }

        drawPath(canvas);

        canvas.restore();

        undirty();
    }

    @Override
    public void reload() {

    }

    @Override
    public void release() {

    }

    @Override
    public void transform(Matrix matrix) {
        if(matrix == null){
            return;
        }

        idTransformedOK.set(false);

        // postConcat applies the new matrix after the existing one. For example, a translate by
        // (10,0) after a scale by 2 moves the scaled stroke 10 units right. The transformed point
        // list is not refreshed here.
        transformMatrix.postConcat(matrix);

        idTransformedOK.set(true);

        dirty();
    }

    @Override
    public boolean intersect(PointF start, PointF end) {

        // At least two points are needed to form one segment.
        if (transformedPointList.size() <= 1){
            return false;
        }

        RectF rectIntersect = new RectF(start.x, start.y, end.x, end.y);
        rectIntersect.sort();

        RectF segmentRect = new RectF();
        PointF point1,point2;
        boolean bIntersect;
        for (int i=0; i<transformedPointList.size()-1; i++){
            point1 = transformedPointList.get(i).point;
            point2 = transformedPointList.get(i+1).point;

            // Each consecutive pair becomes its segment's bounding box, so the test is
            // approximate. A diagonal segment whose box overlaps the query rectangle counts as a
            // hit even if the line itself misses it.
            segmentRect.left = point1.x;
            segmentRect.right = point2.x;

            segmentRect.top = point1.y;
            segmentRect.bottom = point2.y;

            segmentRect.sort();

            // RectF.intersect shrinks rectIntersect only when it returns true, and the method
            // returns right away in that case, so later iterations always see the original
            // rectangle.
            bIntersect = rectIntersect.intersect(segmentRect);
            if (bIntersect){
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean intersect(Region region) {
        boolean bIntersect = false;

        for (int i=0; i<transformedPointList.size(); i++){
            PointF point = transformedPointList.get(i).point;
            // Coordinates are truncated to integers for Region.contains. Only the points
            // themselves are tested, not the segments between them.
            bIntersect = region.contains((int)point.x, (int)point.y);
            if(bIntersect){
                return true;
            }
        }

        return false;
    }

    @Override
    public RectF getBound() {
        // Pen bounds are in source coordinates; mapRect converts them to canvas coordinates in the
        // rectangle the pen returned.
        RectF rectBound = penBrush.getBound();
        transformMatrix.mapRect(rectBound);

        return rectBound;
    }

    @Override
    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    public void start(GraphicPathPoint point){
        // Two separate clones keep the source and transformed entries independent, so
        // transformPoints can overwrite one without touching the other or the caller's object.
        GraphicPathPoint sourcePoint = point.clone();
        GraphicPathPoint destPoint = point.clone();

        pointList.add(sourcePoint);
        transformedPointList.add(destPoint);

        penBrush.moveTo(point);

        dirty();
    }

    public void move2(GraphicPathPoint point){
        GraphicPathPoint sourcePoint = point.clone();
        GraphicPathPoint destPoint = point.clone();

        pointList.add(sourcePoint);
        transformedPointList.add(destPoint);

        penBrush.lineTo(point);

        dirty();
    }

    public List<GraphicPathPoint> getSourcePointList(){
        return pointList;
    }

    public List<GraphicPathPoint> getPointList(){
        return transformedPointList;
    }

    public void setPointList(List<GraphicPathPoint> pointList){

        GraphicPathPoint sourcePoint, destPoint;
        GraphicPathPoint tempPoint = null;
        this.pointList.clear();
        this.transformedPointList.clear();
        // Resetting the pen makes the loaded points replace any earlier stroke instead of being
        // appended to it.
        penBrush.reset();

        for (int i=0; i<pointList.size(); i++){
            GraphicPathPoint point = pointList.get(i);
            sourcePoint = point.clone();
            destPoint = point.clone();

            if (i == 0){
                penBrush.moveTo(sourcePoint);
            }
            else {
                //连续两次手指移动坐标离得很近时，忽略第二个坐标
                if(tempPoint != null) {
                    float dis = PointF.length(tempPoint.point.x - sourcePoint.point.x, tempPoint.point.y - sourcePoint.point.y);
                    // Example of the filter: after keeping (0,0), the point (3,4) is exactly 5
                    // away and is kept, while (3,3) at about 4.24 is skipped. Because tempPoint
                    // moves only on kept points, the next point is again measured from (0,0).
                    if(dis < 5){
                        continue;
                    }
                }
                penBrush.lineTo(sourcePoint);
            }

            this.pointList.add(sourcePoint);
            this.transformedPointList.add(destPoint);

            tempPoint = sourcePoint;
        }

        // Loading finishes the stroke immediately, unlike streamed input, where end is a separate
        // call.
        penBrush.end();

        dirty();
    }

    @Override
    public void setTransform(Matrix matrix) {
        if(matrix == null){
            return;
        }

        this.transformMatrix.set(matrix);

        transformPoints();

        dirty();
    }

    //用当前的transformMatrix对pointList进行变换，保存到transformedPointList中
    public void transformPoints(){
        int pointCount  = pointList.size();
        float[] floatPoints = new float[pointCount * 2];

        for (int i=0; i<pointCount; i++){
            floatPoints[2 * i] = pointList.get(i).point.x;
            floatPoints[2 * i + 1] = pointList.get(i).point.y;
        }

        // mapPoints transforms the packed x,y pairs in place.
        transformMatrix.mapPoints(floatPoints);

        // Relies on both lists having the same length, which start, move2 and setPointList keep by
        // adding to both together.
        for (int i=0; i<transformedPointList.size(); i++){
            PointF point = transformedPointList.get(i).point;
            point.x = floatPoints[2 * i];
            point.y = floatPoints[2 * i + 1];
        }
    }

    public void end(GraphicPathPoint point){
        if (penBrush != null){
            penBrush.end();
        }

    }
}
