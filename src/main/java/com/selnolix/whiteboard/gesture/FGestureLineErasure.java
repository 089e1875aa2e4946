/*
 * Turns a single-finger drag into an erasing stroke on the attached page. A press asks the page
 * for a fresh action and starts it, each move feeds the tracked finger's position to doing, and
 * lifting ends it with finish. Only the finger that pressed first is followed, by pointer id, and
 * stop closes any stroke still open with a null point.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.page.FPage;

public class FGestureLineErasure extends FGesture {

    public FPage attacedPage = null;
    private FAction activeAction = null;
    private int fingerId = -1;
    @Override
    public void start() {
    }

    public FGestureLineErasure(FPage page) {
        attacedPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked with ACTION_MASK, so pointer up or down events for a pointer
        // index above zero carry extra index bits and fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke left open from an earlier press is closed with no end point before a
                // new one replaces it.
                if (activeAction != null) {
                    activeAction.finish(null);
                }
                activeAction = attacedPage.generateAction(5);
                fingerId = event.getPointerId(event.getActionIndex());
                PointF pt = new PointF();
                // Coordinates are truncated to whole pixels here and for every later point, so a
                // touch at 12.7 becomes 12.0.
                pt.x = (int) event.getX();
                pt.y = (int) event.getY();
                activeAction.start(pt);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (activeAction != null) {
                    // Searches every pointer in the event, not only the one lifting, and ends the
                    // stroke at the tracked finger's position whenever that finger is still
                    // listed.
                    for(int i = 0; i < event.getPointerCount(); i++) {
                        if (event.getPointerId(i) == fingerId) {
                            PointF pU = new PointF();
                            pU.x = (int) event.getX(i);
                            pU.y = (int) event.getY(i);
                            activeAction.finish(pU);
                            activeAction = null;
                            break;
                        }
                    }

                }break;
            case MotionEvent.ACTION_MOVE:
                if (activeAction != null) {
                    for(int i = 0; i < event.getPointerCount(); i++) {
                        if (event.getPointerId(i) == fingerId) {
                            PointF pm = new PointF();
                            pm.x = (int) event.getX(i);
                            pm.y = (int) event.getY(i);
                            activeAction.doing(pm);
                            break;
                        }
                    }
                }

                break;
            default:
                break;

        }
        // Every event is reported as consumed.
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
