/*
 * Erases with a palm or several fingers: a rectangle-erasure action follows the centroid of all
 * pointers, and its size comes from the reported touch size. The first DOWN is left unhandled. The
 * next move, extra finger or finger lift starts the action, later ones move it, and UP or CANCEL
 * finishes it.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selnolix.whiteboard.action.FActionRectErasure;
import com.selnolix.whiteboard.page.FPage;

/**
 * 
 * 当手掌在屏幕上滑动时执行擦除操作
 * 
 */
public class FGestureErasureByBackHand extends FGesture {
	private static final String TAG = "FGestureErasureByBackHand";
	private FPage attacedPage;
	private FActionRectErasure erasureAction = null;//手指抬起或停止时结束
	
	public FGestureErasureByBackHand(FPage page) {
		super();
		this.attacedPage = page;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			return false;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (erasureAction != null) {
				erasureAction.finish(null);
				erasureAction = null;
			}
			return false;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
		// After masking, ACTION_POINTER_1_UP has the same value as ACTION_POINTER_UP, so lifting
		// any one of several fingers also updates the erasure.
		case MotionEvent.ACTION_POINTER_1_UP:
			PointF centerPoint = calculateMove2Point(event);
			RectF rect = checkRect(event);
			if (erasureAction != null) {
				erasureAction.setErasureRect(rect);
				erasureAction.doing(centerPoint);
			} else {
				// The first event only starts the action at the centroid; the rectangle size is
				// applied from the next event on.
				enterRectErasure(event);
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * 产生矩形擦除操作
	 */
	private void enterRectErasure(MotionEvent event) {
		PointF centerPoint = calculateMove2Point(event);
		erasureAction = (FActionRectErasure) attacedPage
				.generateAction(3);
		erasureAction.start(centerPoint);
	}

	/**
	 * 结束当前的擦除操作
	 */
	@Override
	public void stop() {
		if (erasureAction != null) {
			erasureAction.finish(null);
			erasureAction = null;
		}
	}

	@Override
	public void start() {
	}

	/**
	 * 根据手指触摸的面积决定擦除矩形的大小
	 */
	private RectF checkRect(MotionEvent event) {
		float touchSize = event.getTouchMajor();
		RectF fillRect;
		// Only the size matters, since the rectangle sits at the origin: a touch major up to 100
		// gives 70 by 50, up to 130 gives 140 by 100, and anything larger gives 280 by 200.
		if (touchSize <= 100) {
			fillRect = new RectF(0, 0, 70, 50);
		} else if (touchSize <= 130) {
			fillRect = new RectF(0, 0, 280/2, 200/2);
		} else {
			fillRect = new RectF(0, 0, 280, 200);
		}
		return fillRect;
	}

	private PointF calculateMove2Point(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		float sumX = 0, sumY = 0;
		for (int i = 0; i < pointerCount; i++) {
			sumX += event.getX(i);
			sumY += event.getY(i);
		}
		// Centroid of every pointer in the event; fingers at (0,0) and (100,40) give (50,20).
		float centerX = sumX / pointerCount;
		float centerY = sumY / pointerCount;
		return new PointF(centerX, centerY);
	}

}
