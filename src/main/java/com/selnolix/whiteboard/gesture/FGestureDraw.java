/*
 * Turns finger touches on a page into freehand drawing actions, waiting until a touch is judged to
 * be drawing rather than another gesture. While undecided (STATE_NONE), it buffers each pointer's
 * points and down time by pointer id. A move at least 30 ms after the first DOWN, a third finger
 * that is not a near-simultaneous triple press, or a lift of the last finger makes
 * enterDrawPathMode replay the buffers into one draw action per pointer. In STATE_DRAWPATH, later
 * moves go straight to the actions in fingerActions. Three fingers landing within 25 ms switch to
 * STATE_OTHER, where events are left unconsumed for other gestures until the next DOWN.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDrawPath;
import com.selnolix.whiteboard.page.FPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FGestureDraw extends FGesture {
    private static final String TAG = "FGestureDraw";

    /**
     * STATE_NONE buffers points while undecided, STATE_DRAWPATH feeds live actions, and
     * STATE_OTHER ignores the rest of the touch.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_DRAWPATH = 1;
    private static final int STATE_OTHER = 2;

    private int drawLineState = STATE_NONE;

    private static final PointF ADDED_POINT = new PointF(10f, 17.2f);//单击未移动时补加的偏移点

    /**
     * Points recorded per pointer id before drawing starts. enterDrawPathMode replays them once
     * and then clears the map.
     */
    private Map<Integer, List<PointF>> historyPoints;
    /**
     * The live draw action for each pointer id while in STATE_DRAWPATH.
     */
    private Map<Integer, FAction> fingerActions;
    /**
     * Down time per pointer id, used by the triple-press test and by the tap-duration check on UP.
     */
    private Map<Integer, Long> downTimes;

    /**
     * Time of the DOWN that began the current touch, which is what is2EnterDraw measures from.
     */
    private long firstDownTime;

    private FPage attacedPage;

    private FAction firstDownAction;

    private int paintColor;
    private int paintStrokeSize;

    public FGestureDraw(FPage page) {
        historyPoints = new HashMap<>();
        fingerActions = new HashMap<>();
        downTimes = new HashMap<>();
        firstDownTime = 0;
        attacedPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
        // A DOWN resets the buffers and the state. Returning false leaves the DOWN unconsumed, so
        // callers such as FGesture.dispatchEvent still offer it elsewhere.
        case MotionEvent.ACTION_DOWN: {
            historyPoints.clear();
            downTimes.clear();
            int pointerId = event.getPointerId(event.getActionIndex());
            addHistoryPoint(event);
            downTimes.put(pointerId, event.getEventTime());
            drawLineState = STATE_NONE;
            firstDownTime = event.getEventTime();
            return false;
        }
        case MotionEvent.ACTION_MOVE: {
            // Once in STATE_OTHER, every move is ignored until a new DOWN resets the state.
            if (drawLineState == STATE_OTHER) {
                return false;
            } else if (drawLineState == STATE_NONE) {
                // An empty buffer while undecided (for example after stop) means the move is
                // consumed without drawing anything.
                if (historyPoints.size() <= 0) {
                    return true;
                }

                addHistoryMovePoint(event);
                // Example: DOWN at t=1000 and a move at t=1020 gives 20 ms, so buffering
                // continues. A move at t=1035 gives 35 ms, which is at least 30, so the buffers
                // are replayed and drawing begins.
                if (is2EnterDraw(event)) {
                    drawLineState = STATE_DRAWPATH;
                    enterDrawPathMode();
                    return true;
                }
            } else if (drawLineState == STATE_DRAWPATH) {
                // Uses the event's index i for coordinates. Each pointer present is expected to
                // have an action in fingerActions.
                int count = event.getPointerCount();
                for (int i = 0; i < count; i++) {
                    int pid = event.getPointerId(i);
                    FAction action1 = fingerActions.get(pid);
                    action1.doing(new PointF(event.getX(i), event.getY(i)));
                }
                return true;
            }
            return false;
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
            if (drawLineState == STATE_OTHER) {
                return false;
            } else if (drawLineState == STATE_NONE) {
                if (historyPoints.size() <= 0) {
                    return true;
                }
                int pointerId = event.getPointerId(event.getActionIndex());
                downTimes.put(pointerId, event.getEventTime());
                addHistoryPoint(event);
                // Only the third finger triggers a decision. Downs at 100, 110 and 120 ms span 20
                // ms, which is at most 25, so the touch goes to STATE_OTHER. Downs at 100, 110 and
                // 140 ms span 40 ms, so drawing starts with all three buffered paths.
                if (event.getPointerCount() == 3) {
                    if (is2EnterClear()) {
                        drawLineState = STATE_OTHER;
                        return false;
                    } else {
                        drawLineState = STATE_DRAWPATH;
                        enterDrawPathMode();
                        return true;
                    }
                }
                // With fewer than three fingers the gesture keeps buffering and consumes the
                // event.
                return true;
            } else if (drawLineState == STATE_DRAWPATH) {
                // A finger added during drawing gets its own fresh action starting at the point
                // where it landed.
                int id = event.getPointerId(event.getActionIndex());
                FAction action1 = createDrawAction();
                action1.start(new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex())));
                fingerActions.put(id, action1);
                return true;
            }
        }
        case MotionEvent.ACTION_POINTER_UP: {
            if (drawLineState == STATE_OTHER) {
                return false;
            }
            int index = event.getActionIndex();
            int id = event.getPointerId(index);
            // The lifted finger's action gets its last point and is finished, then removed so
            // later moves skip it.
            if (drawLineState == STATE_DRAWPATH) {
                PointF p = new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                FAction liftedAction = fingerActions.get(id);
                liftedAction.doing(p);
                liftedAction.finish(null);
                fingerActions.remove(id);

                return true;
            } else if (drawLineState == STATE_NONE) {
                if (historyPoints.size() <= 0) {
                    return true;
                }
                // While undecided, a lifted finger's buffered points are thrown away, so that
                // finger is never drawn.
                historyPoints.remove(id);
                downTimes.remove(id);
                return false;
            }
        }
        case MotionEvent.ACTION_UP: {
            int pointerId = event.getPointerId(event.getActionIndex());
            if (drawLineState == STATE_DRAWPATH) {
                PointF p = new PointF(event.getX(), event.getY());
                // Finishes the lifted finger's action, then every remaining one, and empties the
                // map.
                fingerActions.get(pointerId).finish(null);
                fingerActions.remove(pointerId);

                for (Map.Entry<Integer, FAction> entry : fingerActions.entrySet()) {
                    entry.getValue().finish(null);
                }
                fingerActions.clear();
                return true;
            } else if (drawLineState == STATE_NONE) {
                if (historyPoints.size() <= 0) {
                    return true;
                }

                // The last buffered point of the finger being lifted, compared below to see
                // whether it moved.
                List<PointF> l = historyPoints.get(pointerId);
                PointF last = l.get(l.size() - 1);

                long time = event.getEventTime();
                // 单点按下后未移动：按住足够久时补一个偏移点，画出点迹
                if (l.size() == 1 && event.getX() == last.x && event.getY() == last.y) {
                    if (!downTimes.containsKey(pointerId)) {
                        return true;
                    }
                    long time2 = downTimes.get(pointerId);
                    if (time - time2 >= 75.0f) {
                        historyPoints.get(pointerId).add(new PointF(event.getX()
                                + ADDED_POINT.x, event.getY() + ADDED_POINT.y));
                        enterDrawPathMode();
                        for (Map.Entry<Integer, FAction> entry : fingerActions.entrySet()) {
                            entry.getValue().finish(null);
                        }
                        fingerActions.clear();
                    }
                    return true;
                }
                // A stroke released before the 30 ms move threshold still draws: the final point
                // is appended, every buffered pointer is replayed, and the actions are finished at
                // once.
                historyPoints.get(pointerId).add(new PointF(event.getX(), event.getY()));
                enterDrawPathMode();
                for (Map.Entry<Integer, FAction> entry : fingerActions.entrySet()) {
                    entry.getValue().finish(null);
                }
                fingerActions.clear();
                return true;
            }
        }
        default:
            break;
        }

        return false;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Drops any buffered points without drawing them and returns to the undecided state.
        historyPoints.clear();
        downTimes.clear();
        drawLineState = STATE_NONE;
    }

    /**
     * True only when at least three down times are recorded and the earliest and latest are at
     * most 25 ms apart. A min of 0 marks the first entry seen.
     */
    private boolean is2EnterClear() {
        if (downTimes.size() < 3) {
            return false;
        }
        long min = 0;
        long max = 0;
        for (Map.Entry<Integer, Long> entry : downTimes.entrySet()) {
            if (min == 0) {
                min = entry.getValue();
                max = entry.getValue();
                continue;
            }
            if (entry.getValue() < min) {
                min = entry.getValue();
            }
            if (entry.getValue() > max) {
                max = entry.getValue();
            }
        }

        long interval = max - min;

        return (interval <= 25);
    }

    private boolean is2EnterDraw(MotionEvent event) {
        // Measures from the touch's first DOWN, not from the latest pointer's down.
        return event.getEventTime() - firstDownTime >= 30;
    }

    private void addHistoryPoint(MotionEvent event) {
        // Records the position of the pointer that triggered the event, under its pointer id.
        int pointerId = event.getPointerId(event.getActionIndex());
        ArrayList<PointF> l = null;
        if (!historyPoints.containsKey(pointerId)) {
            l = new ArrayList<>();
            historyPoints.put(pointerId, l);
        }
        l.add(new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex())));
    }

    /**
     * Adds points only for pointers already being tracked, so a finger whose buffer was dropped on
     * lift is not picked up again.
     */
    private void addHistoryMovePoint(MotionEvent event) {
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            int pointerId = event.getPointerId(i);
            if (historyPoints.containsKey(pointerId)) {
                historyPoints.get(pointerId).add(new PointF(event.getX(i), event.getY(i)));
            }
        }
    }

    private FAction createDrawAction() {
        // The page creates the action, which is cast to FActionDrawPath. Color and stroke size are
        // copied in when the action is created, so setter changes apply only to strokes started
        // afterwards.
        FAction action = attacedPage.generateAction(2);
        ((FActionDrawPath) action).setColor(paintColor);
        ((FActionDrawPath) action).setStrokeSize(paintStrokeSize);
        return action;
    }

    private void enterDrawPathMode() {
        // For each buffered pointer, the first point starts a new action and the rest continue it.
        // The map is then cleared, so each buffered point is replayed only once.
        for (Map.Entry<Integer, List<PointF>> entry : historyPoints.entrySet()) {
            FAction action = createDrawAction();
            List<PointF> l = entry.getValue();
            for (int i = 0; i < l.size(); i++) {
                PointF p = l.get(i);
                if (i == 0) {
                    action.start(p);
                } else {
                    action.doing(p);
                }
            }
            fingerActions.put(entry.getKey(), action);
        }
        historyPoints.clear();
    }

    /**
     * Takes effect for the next action created, not for strokes already in progress.
     */
    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }

    public void setPaintStrokeSize(int paintStrokeSize) {
        this.paintStrokeSize = paintStrokeSize;
    }
}
