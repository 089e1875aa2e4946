/*
 * Wraps a MotionEvent and passes its values through unchanged, except that the x and y
 * coordinates, for the primary pointer and for any indexed pointer, are scaled through a Matrix.
 * Pressure, size, action, time and pointer data are read straight from the event. The matrix
 * reference is read on each call, so changes made to that Matrix after construction affect later
 * reads.
 */
package com.selnolix.whiteboard;

import android.graphics.Matrix;
import android.view.MotionEvent;

public class MotionEventProxy {

    private MotionEvent motionEvent;
    private Matrix scaleMatrix;

    public MotionEventProxy(MotionEvent event,Matrix scaleMatrix){
        this.motionEvent = event;
        this.scaleMatrix = scaleMatrix;
    }

    public final int getAction(){
        return motionEvent.getAction();
    }

    public final int getActionMasked(){
        return  motionEvent.getActionMasked();
    }

    public final int getActionIndex() {
        return motionEvent.getActionIndex();
    }

    public final long getDownTime(){
        return motionEvent.getDownTime();
    }

    public final long getEventTime(){
        return motionEvent.getEventTime();
    }

    public final float getX(){
        float x = motionEvent.getX();
        // Each axis is mapped as a vector, not a point, so translation is ignored. With scale 2, x=10
        // gives 20. Each axis uses its own scale and keeps its sign: sx=2 maps -10 to -20.
        return  scaleX(x);
    }

    public final float getY(){
        float y = motionEvent.getY();
        return scaleY(y);
    }

    /**
     * With y set to 0, only the matrix's x scale entry reaches v[0]; any skew term lands in v[1]
     * and is dropped.
     */
    private float scaleX(float x){
        float[] v = {x, 0f};
        scaleMatrix.mapVectors(v);
        return v[0];
    }

    /**
     * x is set to 0, so only the y scale entry reaches v[1]: with sy=0.5, y=40 becomes 20.
     */
    private float scaleY(float y){
        float[] v = {0f, y};
        scaleMatrix.mapVectors(v);
        return v[1];
    }

    public final float getPressure(){
        return motionEvent.getPressure();
    }

    public final float getSize(){
        return motionEvent.getSize();
    }

    public final int getPointerCount(){
        return motionEvent.getPointerCount();
    }

    public final int getPointerId(int pointerIndex){
        return motionEvent.getPointerId(pointerIndex);
    }

    /**
     * The index must lie in 0 to getPointerCount()-1; the scaling is the same as in getX().
     */
    public final float getX(int pointerIndex){
        float x = motionEvent.getX(pointerIndex);
        return scaleX(x);
    }

    public final float getY(int pointerIndex){
        float y = motionEvent.getY(pointerIndex);
        return scaleY(y);
    }

    public final float getPressure(int pointerIndex){
        return motionEvent.getPressure(pointerIndex);
    }

    public final float getSize(int pointerIndex)
    {
        return motionEvent.getSize(pointerIndex);
    }

}
