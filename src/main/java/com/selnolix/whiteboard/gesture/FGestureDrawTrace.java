/*
 * Draws freehand strokes and decides, for each touch, whether it draws, transforms or erases. The
 * first finger shows a preview FGraphicPath on layer 2 until it moves 7 units; enterDrawPathMode
 * then replays it into an FActionDrawPath and enters STATE_TRACE, where each further finger draws
 * its own action keyed by pointer id. A second finger during preview enables the child transform
 * gesture, and a single large contact enables the child erasure gesture. Both modes last until
 * ACTION_UP or ACTION_CANCEL resets to STATE_NONE.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDrawPath;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FGestureDrawTrace extends FGesture {

	private static final String TAG = "FGestureDrawTrace";

	/**
	 * Example: down at (100,100) and a move to (104,105) measures about 6.4, so the preview stays;
	 * a move to (105,105) measures about 7.07 and commits it as an action.
	 */
	private static final float TOTRACESTATE_MINLENGTH = 7.0f; // 超过这个距离就进入画线状态

	private static final int STATE_NONE = 0; // 最初的状态默认状态
	private static final int STATE_TRACE = 1; // 在画线状态
	private static final int STATE_TRANSFORM = 2; // 在放缩模式
	private static final int STATE_BACKHANDERASURE = 3; // 在背手擦模式
	/**
	 * Preview paths shown during STATE_NONE; only ACTION_DOWN adds one, after clearing the map, so
	 * it holds at most one entry.
	 */
	private Map<Integer, FGraphic> graphicMap = new HashMap<Integer, FGraphic>();
	/**
	 * Stroke actions in progress during STATE_TRACE, keyed by pointer id; these continue the
	 * previews or start with extra fingers.
	 */
	private Map<Integer, FAction> drawActionMap = new HashMap<Integer, FAction>();
	/**
	 * Down position of the previewed pointer, used as the origin for the 7-unit distance test.
	 */
	private Map<Integer, PointF> firstDownPointMap = new HashMap<Integer, PointF>();

	private FGestureErasureByBackHand gestureErasureByBackHand;
	private FGestureTransformAll gestureTransformAll;

	private int actionState = STATE_NONE;

	private FPage page;

	private boolean is2OpenBrush;

	private int paintColor;
	private int paintStrokeSize;
	private int backgroundColor;

	public FGestureDrawTrace(FPage page) {
		super();

		this.page = page;

		gestureErasureByBackHand = new FGestureErasureByBackHand(page);
		gestureErasureByBackHand.setActive(false);

		gestureTransformAll = new FGestureTransformAll(page);
		gestureTransformAll.setActive(false);

		this.addChildGesture(gestureErasureByBackHand);
		this.addChildGesture(gestureTransformAll);

	}

	/*
	 * STATE_NONE 状态包括背手擦和放缩模式 我们是通过此手势来转换 背手擦模式 放缩模式 画线
	 * 状态的时候只有接收到ACTION_UP消息才会结束
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		int pointerCount = 0;
		int pointerId = 0;
		FAction tempAction = null;
		boolean result = true;
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		int pointIndex = 0;
		PointF newPoint = null;
		GraphicPathPoint finalPoint = null;

		// Once transform or erasure owns the gesture, this class ignores every event except the
		// final ACTION_UP or ACTION_CANCEL. That event resets the state.
		if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// go on
			} else {
				return false;
			}
		}

		// Checked on every event except in transform or erasure mode. Strokes already in trace
		// mode are committed, and previews from STATE_NONE are discarded.
		if (actionState != STATE_TRANSFORM && actionState != STATE_BACKHANDERASURE
				&& checkIsInRectErasure(event)) {
			if (actionState == STATE_TRACE) {
				finishAllAction();
			}

			if (actionState == STATE_NONE) {
				clearHistory();
			}

			gestureTransformAll.setActive(false);
			gestureErasureByBackHand.setActive(true);
			actionState = STATE_BACKHANDERASURE;
			return false;
		}

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			gestureErasureByBackHand.setActive(false);
			gestureTransformAll.setActive(false);

			// A new ACTION_DOWN starts over in STATE_NONE with a single preview path for this
			// finger.
			firstDownPointMap.clear();
			graphicMap.clear();
			drawActionMap.clear();
			actionState = STATE_NONE;

			addHistoryDown(event);

			result = false;

			break;
		case MotionEvent.ACTION_POINTER_DOWN:

			// The preview is removed here so a half-drawn stroke is not left on the page while
			// transforming.
			if (actionState == STATE_NONE) { // 进入createTransformAllMode
				actionState = STATE_TRANSFORM;
				gestureTransformAll.setActive(true);
				gestureErasureByBackHand.setActive(false);
				clearHistory();
				result = false;
				break;
			}

			// In STATE_TRACE an extra finger draws straight away, with no preview phase, starting
			// at its own down point and event time.
			pointerId = event.getPointerId(event.getActionIndex());
			tempAction = createDrawAction();
			newPoint = new PointF(event.getX(event.getActionIndex()),
					event.getY(event.getActionIndex()));
			finalPoint = new GraphicPathPoint();
			finalPoint.point = newPoint;
			finalPoint.eventTime = event.getEventTime();
			tempAction.start(finalPoint);
			// The background is applied only when the action already exposes a graphic after
			// start().
			if (((FActionDrawPath) tempAction).getDrawPathGraphic() != null) {
				((FActionDrawPath) tempAction).getDrawPathGraphic().setBackgroundColor(backgroundColor);
			}

			drawActionMap.put(pointerId, tempAction);
			break;
		case MotionEvent.ACTION_POINTER_UP: {

			pointerId = event.getPointerId(event.getActionIndex());

			// Lifting a finger in STATE_NONE drops its preview and down point without creating an
			// action.
			if (actionState == STATE_NONE) {
				if (graphicMap.containsKey(pointerId)) {

					FGraphic ts = graphicMap.get(pointerId);
					if (ts != null) {
						page.getGraphicManager().removeGraphic(ts);
					}
					graphicMap.remove(pointerId);
				}
				firstDownPointMap.remove(pointerId);

				break;
			}

			newPoint = new PointF(event.getX(event.getActionIndex()),
					event.getY(event.getActionIndex()));
			tempAction = drawActionMap.get(pointerId);
			if (tempAction == null) {
				break;
			}
			finalPoint = new GraphicPathPoint();
			finalPoint.point = newPoint;
			finalPoint.eventTime = event.getEventTime();

			// The lift position is added as the last point before finishing; removing the entry
			// makes later moves skip this pointer.
			tempAction.doing(finalPoint);
			tempAction.finish(null);
			drawActionMap.remove(pointerId);

			break;
		}
		case MotionEvent.ACTION_MOVE: {

			if (actionState == STATE_NONE) {
				// The preview is extended first, then each pointer is tested. The first one past
				// the threshold converts the preview; the inner break leaves only the loop.
				addHistoryMove(event);
				int actionCount = event.getPointerCount();
				for (pointIndex = 0; pointIndex < actionCount; pointIndex++) {
					pointerId = event.getPointerId(pointIndex);
					if (firstDownPointMap.containsKey(pointerId)) {
						PointF tempPoint = firstDownPointMap.get(pointerId);
						PointF newFace = new PointF(event.getX(pointIndex),
								event.getY(pointIndex));
						PointF deltaFace = new PointF(
								tempPoint.x - newFace.x, tempPoint.y
										- newFace.y);
						if (deltaFace.length() < TOTRACESTATE_MINLENGTH) {
						} else {
							enterDrawPathMode();
							break;
						}
					} else {
						Log.d(TAG,
								"not contain the point so just return:::::::::::::::::::::");
					}
				}
				break;
			}


			// Batched historical samples are replayed oldest first with their own timestamps
			// before the current sample, so the stroke keeps every point in time order.
			int historySize = event.getHistorySize();
			int historyIndex = 0;
			float tempX = 0;
			float tempY = 0;
			pointerCount = event.getPointerCount();
			for (historyIndex = 0; historyIndex < historySize; historyIndex++) {
				for (pointIndex = 0; pointIndex < pointerCount; pointIndex++) {
					pointerId = event.getPointerId(pointIndex);
					tempX = event.getHistoricalX(pointIndex, historyIndex);
					tempY = event.getHistoricalY(pointIndex, historyIndex);
					newPoint = new PointF(tempX, tempY);
					finalPoint = new GraphicPathPoint();
					finalPoint.point = newPoint;
					finalPoint.eventTime = event
							.getHistoricalEventTime(historyIndex);
					tempAction = drawActionMap.get(pointerId);
					if (tempAction != null) {
						tempAction.doing(finalPoint);
					}
				}
			}

			for (pointIndex = 0; pointIndex < pointerCount; pointIndex++) {
				pointerId = event.getPointerId(pointIndex);
				tempX = event.getX(pointIndex);
				tempY = event.getY(pointIndex);
				newPoint = new PointF(tempX, tempY);
				finalPoint = new GraphicPathPoint();
				finalPoint.point = newPoint;
				finalPoint.eventTime = event.getEventTime();

				tempAction = drawActionMap.get(pointerId);
				if (tempAction != null) {
					tempAction.doing(finalPoint);
				}
			}

			break;
		}
		case MotionEvent.ACTION_UP:

			// 将所有的action全部结束，包括背手擦和放缩
			if (actionState == STATE_TRACE) {
				finishAllAction();
			} else if (actionState == STATE_NONE) {
				enterDrawPathMode();
				finishAllAction();
			}

			firstDownPointMap.clear();
			graphicMap.clear();
			drawActionMap.clear();

			// Returns false when transform or erasure owned the touch and true when this class
			// drew it; the state check reads the value before the reset.
			if (actionState == STATE_TRANSFORM
					|| actionState == STATE_BACKHANDERASURE) {
				actionState = STATE_NONE;
				return false;
			}
			actionState = STATE_NONE;
			return true;
		case MotionEvent.ACTION_CANCEL:
			// The preview is removed, and any trace actions are finished rather than dropped.
			clearHistory();
			finishAllAction();
			firstDownPointMap.clear();
			actionState = STATE_NONE;
			result = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}


	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}
	
	public void setPaintColor(int paintColor) {
		this.paintColor = paintColor;
	}

	public void setPaintStrokeSize(int paintStrokeSize) {
		this.paintStrokeSize = paintStrokeSize;
	}

	@Override
	public void start() {
		// Unlike stop(), this does not finish trace actions; it only removes previews and resets
		// the mode.
		clearHistory();
		actionState = STATE_NONE;
		gestureErasureByBackHand.setActive(false);
		gestureTransformAll.setActive(false);
	}

	@Override
	public void stop() {
		super.stop();
		gestureErasureByBackHand.setActive(false);
		gestureTransformAll.setActive(false);
		clearHistory();
		finishAllAction();
		actionState = STATE_NONE;
	}

	/**
	 * True only for exactly one pointer whose contact ellipse has a major axis over 65 (for
	 * example 70); with more pointers it is always false, so the loop runs at most once.
	 */
	private boolean checkIsInRectErasure(final MotionEvent event) {
		int actionCount = event.getPointerCount();
		if (actionCount > 1) {
			return false;
		}

		for (int i = 0; i < actionCount; i++) { // if two finger is similar area
			if (event.getTouchMajor() > 65f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each action is finished with a null end point, then the map is emptied so no stroke is
	 * finished twice.
	 */
	private void finishAllAction() {
		Iterator<Entry<Integer, FAction>> actionIterator = drawActionMap
				.entrySet().iterator();
		while (actionIterator.hasNext()) {
			Entry<Integer, FAction> entry = actionIterator.next();
			FAction tempAction = entry.getValue();
			tempAction.finish(null);
		}
		drawActionMap.clear();
	}

	private void addHistoryDown(final MotionEvent event) {
		// At ACTION_DOWN the action index is 0, so the preview start and the stored down point are
		// the same position.
		int pointerId = event.getPointerId(event.getActionIndex());
		PointF tempPoint = new PointF(event.getX(event.getActionIndex()),
				event.getY(event.getActionIndex()));
		GraphicPathPoint tempPathPoint = new GraphicPathPoint();
		tempPathPoint.point = tempPoint;

		FGraphicPath tempPath = new FGraphicPath(
				Integer.valueOf(pointerId) + "" + "_");
		tempPath.setUseBrush(is2OpenBrush);
		tempPath.setStrokeSize(paintStrokeSize);
		tempPath.setPaintColor(paintColor);
		tempPath.setBackgroundColor(backgroundColor);
		tempPath.setDrawLayerLevel(2);

		tempPath.start(tempPathPoint);
		graphicMap.put(pointerId, tempPath);
		firstDownPointMap.put(pointerId, new PointF(event.getX(), event.getY()));
		// The preview is added to the graphic manager directly, not through an action, and layer 2
		// is redrawn so it shows at once.
		page.getGraphicManager().addGraphic(tempPath);
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER2, 0));
	}

	private void addHistoryMove(final MotionEvent event) {
		// Only the current sample of each pointer extends its preview; historical samples are
		// skipped, and layer 2 is redrawn even if no preview was found.
		int actionCount = event.getPointerCount();
		for (int i = 0; i < actionCount; i++) {
			int pointerId = event.getPointerId(i);
			FGraphicPath tempPath = (FGraphicPath) graphicMap.get(pointerId);
			if (tempPath != null) {
				PointF tempPoint = new PointF(event.getX(i), event.getY(i));
				GraphicPathPoint tempPathPoint = new GraphicPathPoint();
				tempPathPoint.point = tempPoint;
				tempPathPoint.eventTime = event.getEventTime();
				tempPath.move2(tempPathPoint);
			}
		}
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER2, 0));
	}

	private void clearHistory() {
		FGraphicPath tempPath;
		Iterator<Entry<Integer, FGraphic>> itr = graphicMap.entrySet()
				.iterator();
		boolean isClear = false;
		while (itr.hasNext()) {
			Entry<Integer, FGraphic> entry = itr.next();
			tempPath = (FGraphicPath) entry.getValue();
			page.getGraphicManager().removeGraphic(tempPath);
			isClear = true;
		}
		graphicMap.clear();
		// A redraw is requested only when at least one preview was removed.
		if (isClear) {
			page.requestDraw(FDrawRequestUpdateData
					.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER2,
							FDrawRequestData.DRAWLAYER2));
		}
	}

	// 把所有的点放到画线结点里，生成action，然后清除对应的Path
	private void enterDrawPathMode() {

		Iterator<Entry<Integer, FGraphic>> itr = graphicMap.entrySet()
				.iterator();

		FGraphicPath tempPath;
		int pointerId = 0;
		FAction tempAction = null;

		while (itr.hasNext()) {
			Entry<Integer, FGraphic> entry = itr.next();
			tempPath = (FGraphicPath) entry.getValue();
			pointerId = entry.getKey();

			List<GraphicPathPoint> sourcePointList = tempPath
					.getSourcePointList();
			// Each preview becomes one action: its first source point goes to start(), and the
			// rest go through doing() in order.
			tempAction = createDrawAction();

			for (int i = 0; i < sourcePointList.size(); i++) {
				if (i == 0) {
					tempAction.start((sourcePointList.get(i)));
					((FActionDrawPath)tempAction).getDrawPathGraphic().setBackgroundColor(backgroundColor);
				} else {
					tempAction.doing(sourcePointList.get(i));
				}
			}
			
			// The preview is removed so the stroke is not drawn twice, and the action keeps the
			// same pointer id so later moves continue it.
			page.getGraphicManager().removeGraphic(tempPath);
			drawActionMap.put(pointerId, tempAction);
		}
		graphicMap.clear();
		firstDownPointMap.clear();
		actionState = STATE_TRACE;
	}

	private FAction createDrawAction() {
		FActionDrawPath tempAction;
		// The page must return an FActionDrawPath for kind 2, or the cast fails; the action is
		// configured here but left unstarted, and callers call start().
		tempAction = (FActionDrawPath) page
				.generateAction(2);
		tempAction.setColor(paintColor);
		tempAction.setStrokeSize(paintStrokeSize);
		tempAction.setIsOpenBrush(is2OpenBrush);
		return tempAction;
	}

	public void setOpenBrush(boolean is2OpenBrush) {
		this.is2OpenBrush = is2OpenBrush;
	}
}
