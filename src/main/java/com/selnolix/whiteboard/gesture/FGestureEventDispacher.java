/*
 * Integer identifiers for the whiteboard's gesture kinds. GESTURE_START and GESTURE_END bound the
 * range: GESTURE_START equals the first kind, GESTURE_DRAWPATH, and GESTURE_END is one past the
 * last, GESTURE_TRANSFORMCANVAS, so the kinds run from 0 to 7.
 */
package com.selnolix.whiteboard.gesture;

public class FGestureEventDispacher {
	private static final String TAG = "FGestureEventDispacher";
	public static final int GESTURE_START = 0;
	public static final int GESTURE_DRAWPATH = 0;
	public static final int GESTURE_RECTERASURE = 1;//矩形擦除
	public static final int GESTURE_LINEERASURE = 2;
	public static final int GESTURE_EDIT = 3;//一根手指创建选中框，两根手指平移画布
	public static final int GESTURE_TRANSFORMALL = 4;//两根手指平移画布
	public static final int GESTURE_MULTIPOINTRECTERASURE = 5;//多根手指矩形擦除
	public static final int GESTURE_BACKHANDERASURE = 6;//手背/手掌擦除
	public static final int GESTURE_TRANSFORMCANVAS = 7;// 画布的平移，缩放或旋转
	public static final int GESTURE_END = 8;
}
