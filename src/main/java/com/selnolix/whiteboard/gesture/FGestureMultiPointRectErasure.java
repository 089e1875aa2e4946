/*
 * Erases with several fingers held together: a rectangle eraser action follows the average
 * position of a group of fingers. The group forms on the second finger down from every pointer
 * then on screen. Later fingers join only when they land within 100 px of the last stored center.
 * Each move recomputes the group's average and stores it in lastCenterPoint for that join test,
 * and the action ends when the group empties or the last finger lifts.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.selnolix.whiteboard.action.FActionRectErasure;
import com.selnolix.whiteboard.page.FPage;

import java.util.ArrayList;
import java.util.List;

public class FGestureMultiPointRectErasure extends FGesture {

    private final static String TAG = "FGestureMultiPoint";

    private FPage attacedPage = null;

    private FActionRectErasure erasureAction = null;
    /**
     * Pointer ids of the fingers in the group; only their positions are averaged into the eraser
     * center.
     */
    private List<Integer> fingerPointers = new ArrayList<Integer>();
    /**
     * Center from the start or the latest move, used to decide whether a newly pressed finger is
     * close enough to join.
     */
    private PointF lastCenterPoint = new PointF();

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    public FGestureMultiPointRectErasure(FPage page) {
        attacedPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A single finger is not claimed, so the action starts only once a second finger
                // arrives.
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (erasureAction == null) {
                    int count = event.getPointerCount();
                    float totalX = 0.0f;
                    float totalY = 0.0f;
                    fingerPointers.clear();
                    for (int i = 0; i < count; i++) {
                        int id = event.getPointerId(i);
                        float x = event.getX(i);
                        float y = event.getY(i);
                        fingerPointers.add(id);
                        totalX += x;
                        totalY += y;
                    }
                    // Plain average of every pointer: fingers at (100, 200) and (300, 400) give a
                    // start center of (200, 300).
                    PointF center = new PointF(totalX / count, totalY / count);
                    // The cast expects generateAction(3) to return an FActionRectErasure; any
                    // other type throws ClassCastException.
                    erasureAction = (FActionRectErasure) attacedPage.generateAction(3);
                    erasureAction.start(center);
                    lastCenterPoint.x = center.x;
                    lastCenterPoint.y = center.y;
                } else {
                    int fingerId = event.getPointerId(event.getActionIndex());
                    PointF pt = new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));

                    // Distance from the new finger to the stored center; a finger 100 px or more
                    // away is ignored and never enters the group.
                    float delta = PointF.length(lastCenterPoint.x - pt.x, lastCenterPoint.y - pt.y );
                    if (delta < 100) {
                        fingerPointers.add(fingerId);
                        int n = event.getPointerCount();
                        float totalX = 0.0f;
                        float totalY = 0.0f;
                        // Averages only the group's fingers, so other fingers on screen do not
                        // shift the center; lastCenterPoint is left unchanged here.
                        for(int i = 0; i < n; i++) {
                            if (!fingerPointers.contains(event.getPointerId(i))) {
                                continue;
                            }
                            float x = event.getX(i);
                            float y = event.getY(i);
                            totalX += x;
                            totalY += y;
                        }
                        PointF center = new PointF(totalX/fingerPointers.size(), totalY/fingerPointers.size());
                        erasureAction.doing(center);
                    }
                }

                return true;
            case MotionEvent.ACTION_UP:
                if (erasureAction != null) {
                    erasureAction.finish(null);
                    erasureAction = null;
                }
                return  true;
            case MotionEvent.ACTION_POINTER_UP:
                if (erasureAction != null) {
                    int removeId = event.getPointerId(event.getActionIndex());
                    for(int i = 0; i < fingerPointers.size(); ++i) {
                        if (fingerPointers.get(i).intValue() == removeId) {
                            // i is an int, so this is List.remove(int), which removes by position,
                            // the position just matched; passing removeId would be read as an
                            // index rather than a value.
                            fingerPointers.remove(i);
                            break;
                        }
                    }
                    // The action ends only when every group finger has lifted; fingers outside the
                    // group lifting do not affect it.
                    if (fingerPointers.size() == 0) {
                        erasureAction.finish(null);
                        erasureAction = null;
                    }

                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int count = event.getPointerCount();
                if (erasureAction != null) {
                    float totalX = 0.0f;
                    float totalY = 0.0f;

                    // Sums the positions of group fingers present in this event, then divides by
                    // the group size.
                    for(int i = 0; i < fingerPointers.size(); ++i) {
                        int curfinger = fingerPointers.get(i).intValue();
                        for (int k = 0; k < count; ++k) {
                            if (event.getPointerId(k) == curfinger) {
                                float x = event.getX(k);
                                float y = event.getY(k);
                                totalX += x;
                                totalY += y;
                            }
                        }
                    }

                    PointF center = new PointF(totalX/fingerPointers.size(), totalY/fingerPointers.size());
                    // Saved so the join test in ACTION_POINTER_DOWN measures against where the
                    // group is now.
                    lastCenterPoint.x = center.x;
                    lastCenterPoint.y = center.y;
                    erasureAction.doing(center);
                }
                return true;
            default:
                break;

        }
        // Unhandled actions such as ACTION_CANCEL are reported as not consumed.
        return false;
    }

    private PointF calculateCurrentCenterPoint(MotionEvent event) {
        PointF center = new PointF();
        int n = event.getPointerCount();
        float totalX = 0.0f;
        float totalY = 0.0f;
        for(int i = 0; i < n; i++) {
            float x = event.getX(i);
            float y = event.getY(i);
            totalX = x;
            totalY = y;
        }
        center.x = totalX/n;
        center.y = totalY/n;
        return center;
    }
}
