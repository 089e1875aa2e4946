/*
 * Pans or zooms the page view from multi-finger touches by handing a per-frame matrix to
 * attacedPage.updateTransformMatrix. pointMap keeps the last known position of each tracked finger
 * and is updated in place on every frame. The gesture waits in GESTURESTATE_NONE until a tracked
 * finger moves more than 20 px; exactly two fingers then enter GESTURESTATE_SCALE, and three or
 * more enter GESTURESTATE_MOVE. Move frames translate by the average finger motion, scale frames
 * zoom about the two fingers' midpoint, and only the next ACTION_DOWN or stop returns the gesture
 * to GESTURESTATE_NONE.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.selnolix.whiteboard.page.FPage;

import java.util.HashMap;
import java.util.Map;

public class FGestureTransformPanel extends FGesture {

    private final static String TAG = "FGestureTransformPanel";
    public FPage attacedPage = null;
    private Map<Integer, PointF> pointMap = new HashMap<Integer, PointF>();
    private Map<Integer, PointF> nextPoint = new HashMap<Integer, PointF>();
    private Matrix matrix = new Matrix();
    private static final int GESTURESTATE_NONE = 0;
    private static final int GESTURESTATE_SCALE = 1;
    private static final int GESTURESTATE_MOVE = 2;
    private int state = GESTURESTATE_NONE;

    @Override
    public void start() {
    }

    public FGestureTransformPanel(FPage page) {
        attacedPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                state = GESTURESTATE_NONE;
                pointMap.clear();
                nextPoint.clear();
                matrix.reset();
                // A lone finger is not claimed; this only clears state left from the last gesture.
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (state == GESTURESTATE_NONE) {
                    // Before a mode is chosen, every new finger resets the snapshot to all
                    // pointers on screen, so the 20 px test measures from the latest finger count.
                    pointMap.clear();
                    int n = event.getPointerCount();
                    for (int i = 0; i < n; ++i) {
                        pointMap.put(event.getPointerId(i),
                                new PointF(event.getX(i), event.getY(i)));
                    }
                } else if (state == GESTURESTATE_MOVE) {
                    int upId = event.getPointerId(event.getActionIndex());
                    float x = event.getX(event.getActionIndex());
                    float y = event.getY(event.getActionIndex());
                    // The center is averaged from pointMap, not from the event; if pointMap is
                    // empty the division gives NaN, the comparison below fails and the finger is
                    // not added.
                    PointF centerPoint = calculateCurrentCenterPoint(event);
                    float delta = PointF.length(x - centerPoint.x, y - centerPoint.y);
                    // A new finger joins the pan only if it lands within 100 px of the tracked
                    // fingers' center.
                    if (delta < 100) {
                        pointMap.put(upId, new PointF(x, y));
                    }

                } else if (state == GESTURESTATE_SCALE) {
                    int n = event.getPointerCount();
                    // A new pair is taken only when the press leaves exactly two fingers down,
                    // such as after one of the pair lifted and another landed; a third finger
                    // during a pinch is ignored.
                    if (n == 2) {
                        pointMap.clear();

                        for (int i = 0; i < n; ++i) {
                            pointMap.put(event.getPointerId(i),
                                    new PointF(event.getX(i), event.getY(i)));
                        }
                    }

                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only the matrix resets; the state stays until the next ACTION_DOWN.
                matrix.reset();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // In every state the lifted finger leaves pointMap and the state does not change,
                // so a pinch left with one finger simply stops producing frames.
                if (state == GESTURESTATE_NONE) {
                    int upId = event.getPointerId(event.getActionIndex());
                    pointMap.remove(upId);
                    return true;
                }
                if (state == GESTURESTATE_MOVE) {
                    int upId = event.getPointerId(event.getActionIndex());
                    pointMap.remove(upId);
                }
                if (state == GESTURESTATE_SCALE) {
                    int upId = event.getPointerId(event.getActionIndex());
                    pointMap.remove(upId);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state == GESTURESTATE_NONE) {
                    // The two tests exclude each other, since one needs exactly two tracked
                    // fingers and the other at least three.
                    if (pointMap.size() == 2 && isEnterScaleState(event)) { //接下来可以进行缩放了
                        state = GESTURESTATE_SCALE;
                    }
                    if (pointMap.size() >= 3 && isEnterMoveState(event)) {
                        state = GESTURESTATE_MOVE;
                    }

                    if (state != GESTURESTATE_NONE) {

                        // Rebasing positions at this moment makes the first transform frame start
                        // here, so the movement spent crossing the 20 px threshold is not applied
                        // as a jump.
                        int n = event.getPointerCount();
                        for (int i = 0; i < n; ++i) {
                            int fingerID = event.getPointerId(i);
                            if (pointMap.containsKey(fingerID)) {
                                PointF pt = pointMap.get(fingerID);
                                pt.x = event.getX(i);
                                pt.y = event.getY(i);
                            }
                        }
                    }
                    return true;

                }
                if (state == GESTURESTATE_MOVE) {
                    int n = event.getPointerCount();

                    float dx = 0.0f, dy = 0.0f;

                    for (int i = 0; i < n; ++i) {
                        int fingerID = event.getPointerId(i);
                        if (pointMap.containsKey(fingerID)) {
                            float x = event.getX(i);
                            float y = event.getY(i);
                            PointF pt = pointMap.get(fingerID);
                            // Displacements of tracked fingers are summed, then divided by the
                            // tracked count: moves of (+6, 0), (+3, 0) and (+3, 0) give a
                            // translation of (+4, 0).
                            dx = dx + x - pt.x;
                            dy = dy + y - pt.y;

                            //更新pointMap
                            pt.x = x;
                            pt.y = y;
                        }
                    }

                    // Guards the division below for the case where every tracked finger has
                    // lifted.
                    if (pointMap.size() <= 0) {
                        return true;
                    }


                    dx /= pointMap.size();
                    dy /= pointMap.size();

                    matrix.reset();
                    matrix.setTranslate(dx, dy);
                    if (attacedPage != null) {
                        attacedPage.updateTransformMatrix(matrix);
                    }
                }
                if (state == GESTURESTATE_SCALE) {
                    if (pointMap.size() < 2) {
                        return true;
                    }
                    int n = event.getPointerCount();
                    if (n < 2) {
                        return true;
                    }

                    float ratio = 1.0f;

                    PointF tempCurrent = null;
                    PointF tempTarget = null;
                    // Holds the sum of the pointers' positions, which is halved below, so it gives
                    // the midpoint only for two pointers.
                    PointF centerPoint = new PointF();
                    //用了两个点
                    for (int i = 0; i < n; ++i) {
                        int fingerID = event.getPointerId(i);
                        // A pointer missing from pointMap abandons the whole frame, even when
                        // earlier pointers were already updated.
                        if (!pointMap.containsKey(fingerID)) {
                            return true;
                        }
                        //连续两个点
                        float x = event.getX(i);
                        float y = event.getY(i);
                        PointF pt = pointMap.get(fingerID);
                        // The first pointer's position is stored and the second is subtracted from
                        // it, so tempCurrent and tempTarget end as the vectors between the two
                        // fingers now and on the last frame.
                        if (tempCurrent == null) {
                            tempCurrent = new PointF();
                            tempCurrent.x = x;
                            tempCurrent.y = y;
                        } else {
                            tempCurrent.x -= x;
                            tempCurrent.y -= y;
                        }
                        if (tempTarget == null) {
                            tempTarget = new PointF();
                            tempTarget.x = pt.x;
                            tempTarget.y = pt.y;
                        } else {
                            tempTarget.x -= pt.x;
                            tempTarget.y -= pt.y;
                        }
                        //更新pointMap
                        pt.x = x;
                        pt.y = y;

                        centerPoint.x += x;
                        centerPoint.y += y;
                    }
                    centerPoint.x /= 2;
                    centerPoint.y /= 2;

                    // Current separation over previous separation, clamped to a 1.5% change per
                    // frame: a gap growing from 200 to 206 px gives 1.03, cut to 1.015.
                    ratio = tempCurrent.length() / tempTarget.length();
                    if (ratio > 1.015f) {
                        ratio = 1.015f;
                    } else if (ratio < 0.985f) {
                        ratio = 0.985f;
                    }

                    if (ratio <= 0) {
                        return true;
                    }

                    matrix.reset();
                    // Scaling about the midpoint keeps the spot between the fingers fixed on
                    // screen.
                    matrix.setScale(ratio, ratio, centerPoint.x, centerPoint.y);
                    if (attacedPage != null) {
                        attacedPage.updateTransformMatrix(matrix);
                    }
                }
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Drops the mode, the finger positions and the matrix, so the next touch starts from
     * GESTURESTATE_NONE.
     */
    @Override
    public void stop() {
        state = GESTURESTATE_NONE;
        pointMap.clear();
        nextPoint.clear();
        matrix.reset();
    }

    private boolean isEnterScaleState(MotionEvent event) {
        // Needs exactly two pointers on screen, both tracked; the first tracked finger found to
        // have moved more than 20 px triggers scaling.
        int fingerCount = event.getPointerCount();
        if (fingerCount != 2) {
            return false;
        }


        for (int i = 0; i < fingerCount; ++i) {
            int fingerID = event.getPointerId(i);
            if (!pointMap.containsKey(fingerID)) {
                return false;
            }
            float x = event.getX(i);
            float y = event.getY(i);
            PointF pt = pointMap.get(fingerID);
            float dx = x - pt.x;
            float dy = y - pt.y;
            if (PointF.length(dx, dy) > 20.0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reported as active in every case.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    private boolean isEnterMoveState(MotionEvent event) {
        int n = event.getPointerCount();
        if (n < 3) {
            return false;
        }

        if (pointMap.size() < 3) {
            return false;
        }

        // Unlike the scale test, untracked pointers are skipped rather than failing the check, and
        // any one tracked finger moving more than 20 px is enough.
        for (int i = 0; i < n; ++i) {
            int fingerID = event.getPointerId(i);
            if (pointMap.containsKey(fingerID)) {
                PointF pt = pointMap.get(fingerID);
                float x = event.getX(i);
                float y = event.getY(i);
                float dx = x - pt.x;
                float dy = y - pt.y;

                float len = PointF.length(dx, dy);
                if (len > 20.0f) {
                    return true;
                }

            }

        }
        return false;
    }

    private PointF calculateCurrentCenterPoint(MotionEvent event) {
        PointF center = new PointF();
        for (Map.Entry<Integer, PointF> pt : pointMap.entrySet()) {
            center.x += pt.getValue().x;
            center.y += pt.getValue().y;
        }

        center.x /= pointMap.size();
        center.y /= pointMap.size();
        return center;
    }

}
