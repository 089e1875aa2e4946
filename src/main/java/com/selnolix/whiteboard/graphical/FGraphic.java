/*
 * Abstract base for every shape on the whiteboard canvas. It holds an id, a position index, a
 * creation timestamp, a selection flag, a layer level and two atomic flags, and it declares the
 * drawing, transform, hit-test and bounds operations that subclasses supply. The dirty flag starts
 * true and is set again by setters that change how the shape looks. Subclasses clear it after
 * drawing, so repeated draw passes can skip shapes that have not changed. The invalidate flag
 * makes subclass draw methods skip the shape, and changing it marks the shape dirty so the change
 * is picked up.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 画布中图形的抽象类
 */
public abstract class FGraphic {
    /**
     * Starts true so that a newly created shape is painted on its first draw pass. Reads and
     * writes are atomic.
     */
    protected AtomicBoolean isGraphicDirty = new AtomicBoolean(true);

    /**
     * 条件成立时，在onDraw中draw会返回false,什么都不做
     */
    private AtomicBoolean isInvalidate = new AtomicBoolean(false);

    private boolean isSelected = false;

    /**
     * Shapes start on the bottom layer. Most implementations compare this value with the level
     * passed to draw and do nothing when they differ.
     */
    protected int drawLayerLevel = FGraphicDrawLevel.LEVEL_BOTTOM;

    private String id;
    private int index;
    /**
     * Holds the largest possible long until setCreateTimeStamp is called.
     */
    private long createTimeStamp = Long.MAX_VALUE;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public FGraphic(String id){
        this.id = id;
    }

    public String getId(){
        return this.id;
    }

    public long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public void setDrawLayerLevel(int level){
        this.drawLayerLevel = level;
        dirty();
    }

    public int getDrawLayerLevel(){
        return this.drawLayerLevel;
    }

    public boolean isDirty(){
        return this.isGraphicDirty.get();
    }

    public void setInvalidate(boolean isInvalidate){
        this.isInvalidate.set(isInvalidate);
        dirty();
    }

    public boolean isSelected(){
        return isSelected;
    }

    public void setSelect(boolean bSelect){
        // An unchanged selection returns early, so reselecting a selected shape does not force a
        // redraw.
        if(bSelect == isSelected){
            return;
        }
        isSelected = bSelect;
        dirty();
    }


    public boolean isInvalidate(){
        return this.isInvalidate.get();
    }

    public void dirty(){
        this.isGraphicDirty.set(true);
    }

    public void undirty(){
        this.isGraphicDirty.set(false);
    }

    abstract public boolean draw(Canvas canvas, int level);

    abstract public void forceDraw(Canvas canvas, int level);

    abstract public void drawForBitmap(Canvas canvas);

    abstract public void reload();

    abstract public void release();

    abstract public void transform(Matrix matrix);

    abstract public void setTransform(Matrix matrix);

    abstract public boolean intersect(Region region);

    /**
     * 判断图形是否与这个矩形相交
     */
    abstract public boolean intersect(PointF start, PointF end);

    abstract public RectF getBound();

    abstract public Matrix getTransformMatrix();
}
