/*
 * Base class for nested gestures. A subclass handles an event in onTouchEvent, and if it declines,
 * the event is offered to the child gestures in the order they were added. Only children that are
 * both active and enabled are asked, and the first one that consumes the event ends the dispatch.
 * stop passes down to every child.
 */
package com.selnolix.whiteboard.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class FGesture {
    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract void start();

    /**
     * A new gesture starts inactive and enabled, and dispatch needs both to be true.
     */
    private boolean isActive = false;
    private boolean isEnable = true;

    private List<FGesture> childGestureArray = new ArrayList<>();

    public boolean dispatchEvent(MotionEvent event) {
        if (!this.onTouchEvent(event)) {
            return dispatchTouchEvent2Child(event);
        }
        return true;
    }

    /**
     * Children receive onTouchEvent directly, not dispatchEvent, so a child's own children are not
     * reached from here.
     */
    public boolean dispatchTouchEvent2Child(MotionEvent event) {
        for (int i = 0; i < this.childGestureArray.size(); i ++) {
            FGesture g = this.childGestureArray.get(i);
            if (g.isActive() && g.isEnable()) {
                if (g.onTouchEvent(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addChildGesture(FGesture g) {
        this.childGestureArray.add(g);
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    public FGesture getChildGesture(int index) {
        if (index < this.childGestureArray.size() && index >= 0) {
            return this.childGestureArray.get(index);
        }
        return null;
    }
    /**
     * The base stop only forwards to children, so a subclass that overrides it without calling
     * super does not stop its children.
     */
    public void stop() {
        for (int i = 0; i < this.childGestureArray.size(); i ++) {
            FGesture gesture = this.childGestureArray.get(i);
            gesture.stop();
        }
    }
    public boolean isActive() {
        return this.isActive;
    }
    public void setActive(boolean f) {
        this.isActive = f;
    }
    public void setEnable(boolean f) {
        this.isEnable = f;
    }
    public boolean isEnable() {
        return this.isEnable;
    }
}
