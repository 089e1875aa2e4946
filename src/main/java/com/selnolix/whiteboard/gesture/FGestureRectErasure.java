/*
 * Drives a rectangle eraser action with one finger. The first press creates and starts it, moves
 * of that finger feed doing, and lifting that finger finishes it with its final position in a
 * one-element array. The finger is tracked by pointer id, so other fingers touching or lifting do
 * not end the erase, and stop closes any open action with null.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.selnolix.whiteboard.action.FActionRectErasure;
import com.selnolix.whiteboard.page.FPage;

public class FGestureRectErasure extends FGesture {
    private static final String TAG = "FGestureRectErasure";
    public FPage attacedPage = null;
    private FActionRectErasure activeAction = null;
    private int fingerId = -1;

    @Override
    public void start() {
    }
    public FGestureRectErasure(FPage page) {
        attacedPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (activeAction != null) {
                    activeAction.finish(null);
                    activeAction = null;
                }

                // The cast expects generateAction(3) to return an FActionRectErasure.
                activeAction = (FActionRectErasure) attacedPage.generateAction(3);
                fingerId = event.getPointerId(event.getActionIndex());
                PointF pt = new PointF();
                // The start point is cut to whole pixels, while later move and end points keep
                // their fractions.
                pt.x = (int) event.getX();
                pt.y = (int) event.getY();
                activeAction.start(pt);

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (activeAction != null)
                {
                    int dindex = event.getActionIndex();
                    // Checks the lifting pointer itself, so only the tracked finger ends the
                    // erase; the break here leaves the switch.
                    if (event.getPointerId(dindex) == fingerId) {
                        PointF[] pUs = new PointF[1];
                        pUs[0] = new PointF();
                        pUs[0].x = event.getX(dindex);
                        pUs[0].y = event.getY(dindex);
                        activeAction.finish(pUs);
                        activeAction = null;
                        break;
                    }
                }
                // another finger went up: keep tracking the erasing finger
            case MotionEvent.ACTION_MOVE:
                // Reached for real moves and for other fingers lifting; in both cases the tracked
                // finger's current position, if present, goes to doing.
                if (activeAction != null) {
                    int n = event.getPointerCount();
                    for (int i = 0; i < n; i++) {
                        if (event.getPointerId(i) == fingerId) {
                            PointF pm = new PointF();
                            pm.x = event.getX(i);
                            pm.y = event.getY(i);
                            activeAction.doing(pm);
                            break;
                        }
                    }
                }
                break;
            default:
                break;

        }
        return true;
    }

    @Override
    public void stop() {
        if (activeAction != null) {
            activeAction.finish(null);
            activeAction = null;
        }
    }
}
