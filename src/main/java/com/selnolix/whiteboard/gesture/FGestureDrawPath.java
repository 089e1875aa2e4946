/*
 * Turns finger touches into path-drawing actions on the attached page, one action per finger. A
 * touch waits in drawLineState 0 while its points collect in historyPoint. Once it moves more than
 * one unit from the down point, state 1 begins: the collected points are replayed into a new
 * action, and each later finger gets its own action keyed by pointer id. If a second finger lands
 * before that move, state 2 is set, and events are declined until the last finger lifts.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDrawCircle;
import com.selnolix.whiteboard.action.FActionDrawPath;
import com.selnolix.whiteboard.page.FPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 这个类用来拆线和画直线，比如两个手指先后画，就是要拆线
 * 
 */
public class FGestureDrawPath extends FGesture {

	private static final String TAG = "FGestureDrawPath";

	private static final int JUDGEDRAWPATH_MOVE = 10;

	public FPage attacedPage;

	private int paintColor;
	private int paintStrokeSize;

	/**
	 * 0 means waiting for the first move, 1 means drawing with per-finger actions, and 2 means
	 * declined because a second finger came first; ACTION_CANCEL and most ACTION_UP paths set it
	 * back to 0.
	 */
	private int drawLineState = 0;
	private PointF firstDownPoint = new PointF();
	private int firstFingerId = -1;

	/**
	 * Actions in progress during state 1, keyed by pointer id; an entry is removed when its finger
	 * lifts or on ACTION_CANCEL.
	 */
	private Map<Integer, FAction> finger2ActionMap = new HashMap<Integer, FAction>();

	/**
	 * First-finger points gathered in state 0; its first entry is firstDownPoint itself, the same
	 * PointF object.
	 */
	private List<PointF> historyPoint = new ArrayList<PointF>();

	public FGestureDrawPath(FPage page) {
		super();
		attacedPage = page;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		FAction tempAction = null;
		int pointerId1 = 0, pointerId2 = 0;

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			historyPoint.clear();
			firstDownPoint.set(event.getX(), event.getY());

			firstFingerId = event.getPointerId(event.getActionIndex());
			historyPoint.add(firstDownPoint);
			break;
		}
		case MotionEvent.ACTION_UP:
			pointerId1 = event.getPointerId(event.getActionIndex());

			if (drawLineState == 2) {
				drawLineState = 0;
				return false;
			}

			if (drawLineState == 0) {
				// A touch that never moved leaves one point and creates nothing; small moves of at
				// most one unit leave several points, which become an action that is finished at
				// once.
				if (historyPoint.size() == 1) {
				} else if (historyPoint.size() > 1) {
					// Taking the start point out first stops createAction from replaying it a
					// second time through doing().
					PointF firstPoint = historyPoint.remove(0);
					FAction firstAction = createAction(firstPoint);
					firstAction.finish(null);
				}
				return true;
			}

			tempAction = finger2ActionMap.get(pointerId1);
			if (tempAction == null) {
				return true;
			}
			tempAction.finish(new PointF(event.getX(event.getActionIndex()),
					event.getY(event.getActionIndex())));
			finger2ActionMap.remove(pointerId1);
			drawLineState = 0;
			return true;

		case MotionEvent.ACTION_POINTER_DOWN:
			pointerId2 = event.getPointerId(event.getActionIndex());

			// A second finger before the first has moved turns the whole touch into a declined one
			// until ACTION_UP.
			if (drawLineState == 0 || drawLineState == 2) {
				drawLineState = 2;
				return false;
			}

			// historyPoint was cleared on entering state 1, so this new action holds only its
			// start point.
			tempAction = createAction(new PointF(event.getX(event
					.getActionIndex()), event.getY(event.getActionIndex())));
			finger2ActionMap.put(pointerId2, tempAction);

			return true;
		case MotionEvent.ACTION_MOVE: {

			int pointerCount = event.getPointerCount();
			if (drawLineState == 2) {
				Log.d(TAG, "ACTION_MOVE state is not right::::::::::::::::::::"
						+ drawLineState);
				return false;
			}

			if (drawLineState == 0) {
				PointF newPoint = new PointF(event.getX(), event.getY());

				historyPoint.add(newPoint);
				// Example: down at (10,10), move to (11,11) gives a distance of about 1.41, which
				// is above 1 and starts drawing; a move to (10.5,10.5) gives about 0.71 and keeps
				// waiting.
				if (checkIsMoved(new PointF(event.getX(), event.getY()))) { // 进入拆线模式
					drawLineState = 1;
					PointF firstPoint = historyPoint.remove(0);
					FAction firstAction = createAction(firstPoint);
					finger2ActionMap.put(firstFingerId, firstAction);
					historyPoint.clear();
				}
				return true;
			} else {
				// Only the current position of each pointer is forwarded; samples batched into the
				// event's history are not used.
				for (int i = 0; i < pointerCount; i++) {
					int id = event.getPointerId(i);
					tempAction = finger2ActionMap.get(id);
					if (tempAction != null) {
						tempAction.doing(new PointF(event.getX(i), event.getY(i)));
					}
				}
			}
		}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// Every pending action gets a null end point before the per-gesture state is reset.
			for (FAction pending : finger2ActionMap.values()) {
				pending.finish(null);
			}
			finger2ActionMap.clear();
			historyPoint.clear();
			drawLineState = 0;
			return true;
		case MotionEvent.ACTION_POINTER_UP:

			int upId = event.getPointerId(event.getActionIndex());
			if (drawLineState == 2) {
				return false;
			}
			if (drawLineState == 0) {
				return false;
			}
			tempAction = finger2ActionMap.get(upId);
			if (tempAction == null) {
				return true;
			}
			tempAction.finish(new PointF(event.getX(event.getActionIndex()),
					event.getY(event.getActionIndex())));
			finger2ActionMap.remove(upId);
			return true;
		}
		return false;
	}

	private void enterTransformAllMode() {
	}

	public void setPaintColor(int color) {
		paintColor = color;

	}

	public void setPaintStrokeSize(int strokeSize) {
		paintStrokeSize = strokeSize;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	private boolean checkIsMoved(PointF secondPoint) {
		float deltaX = Math.abs(secondPoint.x - firstDownPoint.x);
		float deltaY = Math.abs(secondPoint.y - firstDownPoint.y);

		if (Math.sqrt(deltaX * deltaX + deltaY * deltaY) > 1) {
			return true;
		}
		return false;
	}

	/**
	 * The page must return an FActionDrawPath for kind 2, or the casts fail; the action starts at
	 * a copy of firstPoint and then receives every point still in historyPoint through doing().
	 */
	private FAction createAction(PointF firstPoint) {
		FAction tempAction = attacedPage
				.generateAction(2);
		((FActionDrawPath) tempAction).setColor(paintColor);
		((FActionDrawPath) tempAction).setStrokeSize(paintStrokeSize);

		tempAction
				.start(new PointF(firstPoint.x, firstPoint.y));
		for (int i = 0; i < historyPoint.size(); i++) {
			tempAction.doing(historyPoint.get(i));
		}
		return tempAction;
	}

	/**
	 * The first history point starts the action and the rest go through doing(), so an empty
	 * history leaves it unstarted.
	 */
	private FAction createDrawCircleAction() {
		FAction tempAction = attacedPage
				.generateAction(19);
		((FActionDrawCircle) tempAction).setColor(paintColor);
		((FActionDrawCircle) tempAction).setStrokeSize(paintStrokeSize);

		for (int i = 0; i < historyPoint.size(); i++) {
			if (i == 0) {
				tempAction.start((historyPoint.get(i)));
			} else {
				tempAction.doing(historyPoint.get(i));
			}
		}

		return tempAction;
	}
}
