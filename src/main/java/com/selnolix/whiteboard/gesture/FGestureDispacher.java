/*
 * Owns one gesture per drawing mode for a page and keeps exactly one of them active, chosen
 * through setActiveGesture. onTouchEvent passes each event to the active gesture if it is also
 * enabled. Events that come before any DOWN are dropped. A registered listener is told the old and
 * new mode on each switch.
 */
package com.selnolix.whiteboard.gesture;

import android.view.MotionEvent;

import com.selnolix.whiteboard.page.FPage;

public class FGestureDispacher {
    private static final String TAG = "FGestureDispacher";

    public static final int GESTURE_DRAWPATH = 0x0;
    public static final int GESTURE_RECTERASURE = 0x1;
    public static final int GESTURE_LINEERASURE = 0x2;
    public static final int GESTURE_EDIT = 0x3;
    public static final int GESTURE_TRANSFORMPANEL = 0x4;

    public static final int GESTURE_START = GESTURE_DRAWPATH;
    /**
     * Comes to 5: it is both the array length and the exclusive upper bound for valid indices.
     */
    public static final int GESTURE_END = GESTURE_TRANSFORMPANEL + 1;

    private FGesture gestures[] = null;
    private boolean hasDown = false;
    /**
     * -1 until the first activation, so the first switch reports an old state of -1.
     */
    private int lastActiveGestureIndex = -1;

    public interface GestureStateChangeListener {
        public void onGestureStateChange(int oldstat, int stat, boolean byUser);
    }
    private GestureStateChangeListener gestureStateChangeListener;

    public FGestureDispacher(FPage attachedPage) {

        gestures = new FGesture[GESTURE_END];
        gestures[GESTURE_DRAWPATH] = new FGestureDrawTrace(attachedPage);
        gestures[GESTURE_RECTERASURE] = new FGestureRectErasure(attachedPage);
        gestures[GESTURE_LINEERASURE] = new FGestureLineErasure(attachedPage);
        gestures[GESTURE_EDIT] = new FGestureEdit(attachedPage);
        gestures[GESTURE_TRANSFORMPANEL] = new FGestureTransformPanel(attachedPage);
        // The transform-panel gesture starts disabled, so it gets no events even while active
        // until enabled through getGesture(GESTURE_TRANSFORMPANEL).setEnable(true).
        gestures[GESTURE_TRANSFORMPANEL].setEnable(false);

        // No listener can be set yet, so this first activation notifies nobody.
        setActiveGesture(GESTURE_START);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP compare as plain
        // action codes.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Any event without a DOWN since the last UP, stop or start is dropped. For example, after
        // stop in the middle of a stroke, the remaining MOVE and UP events are ignored until the
        // next DOWN.
        if (action != MotionEvent.ACTION_DOWN) {
            if (!hasDown) {
                return false;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            hasDown = true;
        }
        // hasDown is cleared before dispatch, so the UP itself is still delivered.
        if (action == MotionEvent.ACTION_UP) {
            hasDown = false;
        }
        // setActiveGesture leaves only one gesture active, so at most one gesture sees the event.
        for (int i = 0; i < gestures.length; i++) {
            FGesture g = gestures[i];
            if (g.isActive() && g.isEnable()) {
                if (g.dispatchEvent(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stop() {
        hasDown = false;
        stopActiveGesture();
    }

    public void start() {
        hasDown = false;
    }

    /**
     * Stops every gesture currently marked active, so the active gesture's stop runs even when the
     * index check does not match.
     */
    public void stopActiveGesture() {
        if (lastActiveGestureIndex > 0 && lastActiveGestureIndex < GESTURE_END) {
            gestures[lastActiveGestureIndex].stop();
        }
        for (int i = 0; i < gestures.length; i++) {
            if (gestures[i].isActive()) {
                gestures[i].stop();
            }
        }
    }

    public boolean setActiveGesture(int index) {
        return setActiveGesture(index, false);
    }

    public boolean setActiveGesture(int index, boolean isUserEvent) {
        // Choosing the current mode again does nothing and returns false, with no start, stop or
        // notification.
        if (lastActiveGestureIndex == index) {
            return false;
        }
        // Every gesture is deactivated before the new one is activated. The index must be in 0..4,
        // or the array access throws.
        for (int i = 0; i < gestures.length; i++) {
            gestures[i].setActive(false);
        }
        gestures[index].setActive(true);

        if (lastActiveGestureIndex > 0 && lastActiveGestureIndex < GESTURE_END) {
            gestures[lastActiveGestureIndex].stop();
        }
        gestures[index].start();
        // The listener is called after the new gesture has started and before the old one is
        // stopped.
        if (gestureStateChangeListener != null) {
            gestureStateChangeListener.onGestureStateChange(lastActiveGestureIndex, index, isUserEvent);
        }
        if (lastActiveGestureIndex >= 0 && lastActiveGestureIndex < GESTURE_END) {
            gestures[lastActiveGestureIndex].stop();
        }
        // For example, switching from 0 to 3 makes 3 active and starts it, reports (0, 3,
        // isUserEvent), stops 0, and records 3.
        lastActiveGestureIndex = index;
        return true;
    }

    public FGesture getGesture(int index) {
        return gestures[index];
    }

    public void setGesstureStateChangeListener(GestureStateChangeListener listener) {
        this.gestureStateChangeListener = listener;
    }
}
