/*
 * Moves and scales the page's current graphics with two fingers through one transform action per
 * gesture. The second finger down creates that action, attaches the current graphics and starts
 * it. From then on, each move compares the farthest-apart pair of fingers with their previous
 * positions and sends a single-frame matrix to doing. When both fingers travel in nearly the same
 * direction the matrix translates by their average motion; otherwise it scales about their
 * midpoint once their separation has changed enough. currentPointMap holds the latest position of
 * each finger and is rebuilt from each event, and lifting or cancelling finishes the action and
 * clears the per-gesture state.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.selnolix.common.utils.MathUtils;
import com.selnolix.whiteboard.action.FActionTransformAll;
import com.selnolix.whiteboard.page.FPage;

import java.util.HashMap;
import java.util.Map;

public class FGestureTransformAll extends FGesture {
    private static final String TAG = "FGestureTransformAll";
    private static final int GESTURESTATE_NONE = 0;
    private static final int GESTURESTATE_TRANSFORM = 1;
    private static final float SCALE_MIN_DELTA = 5.0f;
    private static final float SCALE_MAX_DELTA = 30.0f;

    /**
     * Change in separation, in pixels, that a pinch must exceed before scaling. It halves after
     * each applied scale down to SCALE_MIN_DELTA, and returns to SCALE_MAX_DELTA on a translate
     * frame or when a driving finger lifts. Being static, it is shared by every instance.
     */
    private static float SCALE_DELTA = SCALE_MAX_DELTA;
    private int state = GESTURESTATE_NONE;
    private PointF lastTransPoint1;
    private PointF lastTransPoint2;
    private PointF lastScalePoint1;
    private PointF lastScalePoint2;
    private FActionTransformAll actionTransformAll = null;
    private Map<Integer, PointF> currentPointMap = new HashMap<>();
    /**
     * Pointer ids of the pair that drives the transform, or -1 when fewer than two fingers are
     * known.
     */
    private int usedPointFingerId1 = -1;
    private int usedPointFinterId2 = -1;
    private static final float MAX_TRANSFORM_ANGLE = 45.0f;
    private Matrix transformedMatrix = new Matrix();
    public FPage attacedPage = null;

    public FGestureTransformAll(FPage page) {
        attacedPage = page;
    }

    @Override
    public void start() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                state = GESTURESTATE_NONE;
                lastScalePoint1 = null;
                lastScalePoint2 = null;
                lastTransPoint2 = null;
                lastTransPoint1 = null;
                currentPointMap.clear();
                transformedMatrix.reset();
                usedPointFingerId1 = -1;
                usedPointFinterId2 = -1;
                // The first finger only resets state and is not claimed; the gesture begins with
                // ACTION_POINTER_DOWN.
                return false;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (state == GESTURESTATE_NONE) {
                    state = GESTURESTATE_TRANSFORM;
                }
                if (actionTransformAll == null) {
                    // Created once per gesture; further fingers reuse it and only re-pick the
                    // driving pair.
                    actionTransformAll = (FActionTransformAll) attacedPage.generateAction(8);
                    actionTransformAll.attachCurrentGraphics();
                    actionTransformAll.start(null);
                }
                initPoints(event);
                calculateUsedPoint();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                doPointUp(event);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (state == GESTURESTATE_NONE) {
                    return true;
                }

                if (usedPointFinterId2 == -1 || usedPointFingerId1 == -1) {
                    return true;
                }

                int pointCount = event.getPointerCount();
                if (pointCount > 1) {
                    // These are the positions from the previous event, read before initPoints
                    // replaces every entry with new objects; reading them afterwards would make
                    // both motion vectors zero.
                    PointF point1 = currentPointMap.get(usedPointFingerId1);
                    PointF point2 = currentPointMap.get(usedPointFinterId2);

                    if (point1 == null || point2 == null) {
                        return true;
                    }
                    initPoints(event);

                    PointF current1 = currentPointMap.get(usedPointFingerId1);
                    PointF current2 = currentPointMap.get(usedPointFinterId2);
                    if (current1 == null || current2 == null) {
                        return true;
                    }

                    PointF vector12 = new PointF(current1.x - point1.x, current1.y - point1.y);
                    PointF vector21 = new PointF(current2.x - point2.x, current2.y - point2.y);

                    // Angle between the two fingers' motion vectors; a result of exactly 0 skips
                    // the frame.
                    double angle = MathUtils.getAngle(vector12, vector21);
                    if (angle == 0.0f) {
                        return true;
                    }

                    // The matrix carries only this frame's change, never a running total.
                    transformedMatrix.reset();

                    if ((angle > 0.0f) && (angle < MAX_TRANSFORM_ANGLE)) {
                        SCALE_DELTA = SCALE_MAX_DELTA;
                        // Average of the two motions: vectors (10, 0) and (14, 4) translate by
                        // (12, 2).
                        transformedMatrix.postTranslate((vector12.x + vector21.x) / 2.0f, (vector12.y + vector21.y) / 2.0f);
                    } else {

                        // The first scaling frame after a re-pick takes the previous positions as
                        // its baseline.
                        if (lastScalePoint1 == null || lastScalePoint2 == null) {
                            lastScalePoint1 = point1;
                            lastScalePoint2 = point2;
                        }

                        PointF beforeScalePoint = new PointF(lastScalePoint1.x - lastScalePoint2.x,
                                lastScalePoint1.y - lastScalePoint2.y);

                        PointF afterScalePoint = new PointF((current1.x - current2.x), (current1.y - current2.y));

                        float distanceBefore = beforeScalePoint.length();
                        float distanceAfter = afterScalePoint.length();

                        if (afterScalePoint.length() == 0.0f || beforeScalePoint.length() == 0.0f) {
                            return true;
                        }

                        // Small wobbles are ignored: with SCALE_DELTA at 30, a 200 px gap must
                        // pass 230 or drop below 170 first, and until then the identity matrix
                        // still goes to doing.
                        if (Math.abs(distanceBefore - distanceAfter) > SCALE_DELTA) {
                            SCALE_DELTA /= 2;
                            if (SCALE_DELTA < SCALE_MIN_DELTA) {
                                SCALE_DELTA = SCALE_MIN_DELTA;
                            }

                            float scalePer = 1.0f;
                            if (distanceAfter < distanceBefore) {
                                // The threshold is taken off the before distance, so each step is
                                // gentle: 200 to 240 px sets SCALE_DELTA to 15 and scalePer to 240
                                // / 215, about 1.116.
                                scalePer = distanceAfter / (distanceBefore - SCALE_DELTA);
                            } else {
                                scalePer = distanceAfter / (distanceBefore + SCALE_DELTA);
                            }


                            // Each frame scales by at most 15% up or 10% down.
                            if (scalePer > 1.15f) {
                                scalePer = 1.15f;
                            } else if (scalePer < 0.9f) {
                                scalePer = 0.9f;
                            }

                            transformedMatrix.setScale(scalePer, scalePer, (current1.x + current2.x) / 2.0f, (current1.y + current2.y) / 2.0f);

                            // The baseline moves only when a scale is applied, so a slow pinch
                            // keeps building until it crosses the threshold.
                            lastScalePoint1 = current1;
                            lastScalePoint2 = current2;
                        }
                    }

                    if (actionTransformAll != null) {
                        actionTransformAll.doing(transformedMatrix);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                lastScalePoint1 = null;
                lastScalePoint2 = null;
                lastTransPoint2 = null;
                lastTransPoint1 = null;

                if (actionTransformAll != null) {
                    actionTransformAll.finish(null);
                    actionTransformAll = null;
                    transformedMatrix.reset();
                }

                usedPointFingerId1 = -1;
                usedPointFinterId2 = -1;
                state = GESTURESTATE_NONE;
                break;
            }
            default:
                return false;
        }

        return true;
    }

    /**
     * Finishes any open action and clears the pair and the scale baselines, so the next gesture
     * starts from GESTURESTATE_NONE.
     */
    @Override
    public void stop() {
        if (actionTransformAll != null) {
            actionTransformAll.finish(null);
            actionTransformAll = null;
        }
        lastScalePoint1 = null;
        lastScalePoint2 = null;
        lastTransPoint2 = null;
        lastTransPoint1 = null;
        usedPointFingerId1 = -1;
        usedPointFinterId2 = -1;
        state = GESTURESTATE_NONE;
    }

    private void initPoints(MotionEvent event) {
        currentPointMap.clear();
        int pointCount = event.getPointerCount();
        for (int i = 0; i < pointCount; i++) {
            int id = event.getPointerId(i);
            PointF point = new PointF(event.getX(i), event.getY(i));
            currentPointMap.put(id, point);
        }
    }

    private void doPointUp(MotionEvent event) {
        int upFingerId = event.getPointerId(event.getActionIndex());
        // The lifted finger is dropped at once so the re-pick below cannot choose it.
        currentPointMap.remove(upFingerId);

        if (upFingerId == usedPointFingerId1 || upFingerId == usedPointFinterId2) {
            // Only losing a driving finger forces a new pair; the scale threshold then restarts at
            // its maximum.
            calculateUsedPoint();
            SCALE_DELTA = SCALE_MAX_DELTA;
        }
    }

    private void calculateUsedPoint() {

        lastScalePoint1 = null;
        lastScalePoint2 = null;
        lastTransPoint2 = null;
        lastTransPoint1 = null;

        // With one finger or none left, the ids become -1 and ACTION_MOVE does nothing until
        // another finger lands.
        if (currentPointMap.size() <= 1) {
            usedPointFingerId1 = -1;
            usedPointFinterId2 = -1;
            return;
        }

        // pick the two fingers that are farthest apart
        float maxDistance = 0;
        int i = 0, j = 0;
        for (Map.Entry<Integer, PointF> fingerEntry : currentPointMap.entrySet()) {
            PointF point = fingerEntry.getValue();
            j = 0;
            for (Map.Entry<Integer, PointF> fingerEntry2 : currentPointMap.entrySet()) {
                // Both loops walk the same unmodified map in the same order, so skipping j <= i
                // visits each unordered pair once. With fingers at (0, 0), (30, 40) and (0, 10),
                // the pair 50 px apart wins, and the strict comparison keeps the first pair on a
                // tie.
                if (j <= i) {
                    j++;
                    continue;
                }
                PointF point2 = fingerEntry2.getValue();
                PointF vector = new PointF(point.x - point2.x, point.y - point2.y);

                if (maxDistance < vector.length()) {
                    maxDistance = vector.length();
                    usedPointFingerId1 = fingerEntry.getKey();
                    usedPointFinterId2 = fingerEntry2.getKey();
                }
                j++;
            }
            i++;
        }
    }
}
