/*
 * Turns touch events on a whiteboard page into editing actions: dragging a selection box, moving,
 * resizing, rotating or deleting selected graphics, and stepping aside for two-finger canvas
 * gestures. onTouchEvent is a small state machine over gestureState. In the edit state it feeds
 * events to UnSelectedTouchProcess, and once a selection exists it feeds them to
 * SelectedTouchProcess. Both inner processes share the outer selectAction and the page's action
 * manager, and each writes gestureState to move the machine on. On every event the manager's
 * select actions are checked first, so a remote selection, or a selection removed elsewhere,
 * changes the state before the event itself is handled.
 */
package com.selnolix.whiteboard.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.selnolix.common.utils.MathUtils;
import com.selnolix.whiteboard.action.FActionDelete;
import com.selnolix.whiteboard.action.FActionSelect;
import com.selnolix.whiteboard.action.FActionTransform;
import com.selnolix.whiteboard.page.FPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 主要用于处理编辑状态的手势，编辑包括画布平移，缩放，图形选择，移动，缩放，旋转
 * 
 */
public class FGestureEdit extends FGesture {
	private static final String TAG = "FGestureEdit";
	private static final int GESTURESTATE_EDIT = 0;// 在此状态下监听画布的手势
	private static final int GESTURESTATE_SELECTEDGRAPHIC = 1;// 在此状态下选中图形UI出来，监听对图形的操作
	private static final int GESTURESTATE_SELECTEDANDTRNASFORM = 2;// 选中图形后，对图形做了平移或旋转等操作
	private static final int GESTURESTATE_TRANSFORMALL = 3;// 对画布做平移操作
	private static final int GESTURESTATE_DELETEDGRAPHIC = 4;// 图形被删除时进入的状态，此时不做任何操作，当手指抬起时退回编辑状态
	/**
	 * Starts in the edit state; stop(), the end of a canvas gesture and the UP after a delete all
	 * return it here.
	 */
	private int gestureState = GESTURESTATE_EDIT;
	private FPage attacedPage;
	private FGestureTransformAll gestureTransformAll;// 用于监听画布的平移，缩放或旋转
	private UnSelectedTouchProcess unSelectedTouchProcess = new UnSelectedTouchProcess();
	private SelectedTouchProcess selectedTouchProcess = new SelectedTouchProcess();
	/**
	 * Created on each DOWN in the edit state, and kept after UP only if checkSelect() reports a
	 * hit; otherwise it is finished and set back to null.
	 */
	private FActionSelect selectAction = null;// 当画布上的图形是被选中状态时存在

	public FGestureEdit(FPage page) {
		super();
		this.attacedPage = page;
		// The canvas gesture is marked active and added as a child; while gestureState is the
		// canvas state, onTouchEvent reports every event unhandled.
		gestureTransformAll = new FGestureTransformAll(page);
		gestureTransformAll.setActive(true);
		this.addChildGesture(gestureTransformAll);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		boolean isHandled = false;
		// Every event of the touch that hit the delete button is consumed here; only ACTION_UP
		// returns to the edit state, and CANCEL does not.
		if (gestureState == GESTURESTATE_DELETEDGRAPHIC) {
			if (action == MotionEvent.ACTION_UP) {
				gestureState = GESTURESTATE_EDIT;
			}
			return true;
		}
		// While the canvas is being moved, events are reported unhandled until UP or CANCEL ends
		// that state.
		if (gestureState == GESTURESTATE_TRANSFORMALL) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				gestureState = GESTURESTATE_EDIT;
			}
			return false;
		}
		// 有GESTURESTATE_TRANSFORMALL的判断就不会再出现选中后平移事件交给gestureTransformAll处理的情况了

		// 含有远程选中图形时进入选中图形状态
		FActionSelect actionSelect = checkHasRemoteSelectedGraphic();
		// A remote selection takes precedence over the current state, including a local selection
		// box, and replaces selectAction.
		if (actionSelect != null) {
			selectAction = actionSelect;
			gestureState = GESTURESTATE_SELECTEDGRAPHIC;
		}

		if (gestureState == GESTURESTATE_SELECTEDGRAPHIC) {
			// If the manager holds no select action any more, the local one is finished through
			// finishWithOutDoListener and editing resumes with this same event.
			if (checkHasSelectAction() == null) {
				if (selectAction != null) {
					selectAction.finishWithOutDoListener();
					selectAction = null;
				}
				gestureState = GESTURESTATE_EDIT;
			} else {
				isHandled = selectedTouchProcess.onTouchEvent(event);
			}
		} 
		
		// Also reached when SelectedTouchProcess has just left the selected state on a DOWN
		// outside the selection, so that same DOWN starts a new selection box.
		if (gestureState == GESTURESTATE_EDIT && !isHandled) {
			isHandled = unSelectedTouchProcess.onTouchEvent(event);
		}
		return isHandled;
	}

	/**
	 * 
	 * 监听画布上没有选中状态下的手势动作 1.创建选中框模操作 2.选中画布 3.对画布进行平移操作
	 * 
	 */
	private class UnSelectedTouchProcess extends FGesture {
		/**
		 * Keyed by pointer id; an entry is written on each ACTION_DOWN and never removed, so a
		 * reused id is simply overwritten.
		 */
		private Map<Integer, PointF> downPoints = new HashMap<Integer, PointF>();// 记录按下时的点
		/**
		 * Becomes true once the first finger has moved more than 5 pixels from where it went down;
		 * after that, a second finger no longer switches to canvas moving.
		 */
		private boolean isInSelectedState = false;// 是否经历了由按下到移动事件
		private int selectedActionFingerId = -1;// 记录创建选中框时的手指ID，只有按下时的那根手指才能影响到选中框的修改，其它时候拿起不影响创建选中框操作

		/**
		 * 选中框创建和画布创建监听操作<br>
		 * 按下时创建选中框；第二根手指按下时，若没有选中图形且未移动过，则转为对画布进行操作<br>
		 * 按下的手指移动超过5个像素后不再取消选中框的创建操作<br>
		 * 
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {
			// Each new touch starts a fresh selection box at the first finger; returning false
			// leaves the DOWN unhandled.
			case MotionEvent.ACTION_DOWN:
				isInSelectedState = false;
				selectedActionFingerId = event.getPointerId(event
						.getActionIndex());
				PointF point = new PointF(event.getX(), event.getY());
				downPoints.put(selectedActionFingerId, point);
				selectAction = (FActionSelect) attacedPage
						.generateAction(9);
				selectAction.start(new PointF(event.getX(), event.getY()));
				return false;
			case MotionEvent.ACTION_MOVE: {
				int pointerCount = event.getPointerCount();
				// Only the finger that started the box drives it; other fingers are ignored.
				for (int i = 0; i < pointerCount; i++) {
					int fingerId = event.getPointerId(i);
					if (fingerId == selectedActionFingerId
							&& selectAction != null) {
						PointF movePoint = new PointF(event.getX(),
								event.getY());
						selectAction.doing(movePoint);
						// calculate is a selected gesture
						float len = new PointF(
								downPoints.get(fingerId).x - movePoint.x,
								downPoints.get(fingerId).y - movePoint.y)
								.length();
						// Distance is measured from the DOWN point: a move from (100,100) to
						// (103,104) is exactly 5 and does not count, while (104,104) gives about
						// 5.66 and does.
						if (len > 5) {
							isInSelectedState = true;
						}
						return true;
					}
				}

			}
				return true;
			case MotionEvent.ACTION_UP:
				// checkSelect() decides whether the box caught anything: if it did, the box
				// becomes the selection and the selected state takes over; otherwise the box is
				// finished and dropped.
				if (selectAction != null) {
					if (selectAction.checkSelect()) {
						gestureState = GESTURESTATE_SELECTEDGRAPHIC;
					} else {
						selectAction.finish(null);
						selectAction = null;
					}
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting the finger that draws the box cancels it; lifting any other finger
				// leaves it alone.
				if (selectAction != null) {
					int pointerCount = event.getPointerCount();
					for (int i = 0; i < pointerCount; i++) {
						int actionIndex = event.getActionIndex();
						int actionFingerId = event.getPointerId(actionIndex);
						if (actionFingerId == selectedActionFingerId) {
							selectAction.finish(null);
							selectAction = null;
							return true;
						}
					}
				}
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger is ignored when the box already holds graphics or the first
				// finger has moved past 5 pixels; only otherwise is the box discarded and the
				// touch turned into a canvas gesture.
				if (selectAction != null
						&& selectAction.getSelectedGraphics().size() > 0) {
					return true;
				}
				if (isInSelectedState) {
					return true;
				}
				// From here on, onTouchEvent reports every event unhandled until UP or CANCEL.
				gestureState = GESTURESTATE_TRANSFORMALL;
				if (selectAction != null) {
					selectAction.finish(null);
					selectAction = null;
				}
				return false;
			default:
				return false;
			}
		}

		/**
		 * 状态恢复为edit状态，取消选中框
		 */
		@Override
		public void stop() {
			// Also clears every selection on the page through unSelectedAll, not just this
			// process's box.
			isInSelectedState = false;
			gestureState = GESTURESTATE_EDIT;
			unSelectedAll();
		}

		/**
		 * 重置移动标记
		 */
		@Override
		public void start() {
			isInSelectedState = false;
		}
	}

	/**
	 * 当图形处于激活状态下的手势动作 1.进行图形的平移，缩放和旋转操作 2.点击删除按钮删除当前选中图形 3.点击空白区域返回edit状态
	 * 
	 */
	private class SelectedTouchProcess extends FGesture {
		private static final float MAX_TRANSFORM_ANGLE = 45;// 两指移动方向夹角小于这个角度时认为是在平移，否则认为是在缩放
		private static final float SCALE_MAX_DELTA = 30;// 初始缩放界限最大值
		private static final float SCALE_MIN_DELTA = 5;	// 初始缩放界限最小值
		/**
		 * Threshold that a pinch's distance change must exceed before a scale is applied. It is
		 * halved after each applied step, down to SCALE_MIN_DELTA, and restored to SCALE_MAX_DELTA
		 * by a two-finger pan or when one of the tracked pair lifts.
		 */
		private float SCALE_DELTA = SCALE_MAX_DELTA;// 初始缩放界限值
		/**
		 * Result of checkTransformState at DOWN: -1 outside the selection, 0 inside the box
		 * (move), 0x10 rotate, and 1 to 15 for resize handles, where bits 1 and 2 make the drag
		 * change width and bits 4 and 8 make it change height.
		 */
		private int selectedGestureState = -1;// 当前判定的图形变换手势
		private FActionTransform activeAction = null;
		/**
		 * Reused for every doing() call. Each step builds a fresh incremental transform, and the
		 * matrix is reset once the transform action ends.
		 */
		private Matrix matrix = new Matrix();
		/**
		 * Pointer id of the finger that went down first; in the rotate state only this finger
		 * turns the graphic, and lifting it ends the rotation.
		 */
		private int rorateFinterId = -1;
		// 当前各手指ID对应的点
		private Map<Integer, PointF> currentPointMap = new HashMap<Integer, PointF>();
		// 两指平移/缩放时所用的两根手指ID
		private int usedPointFingerId1 = -1;
		private int usedPointFinterId2 = -1;
		/**
		 * Where the pair stood when the last scale step was applied. Distance changes are measured
		 * from here rather than from the previous event, so slow pinching adds up until it crosses
		 * SCALE_DELTA.
		 */
		private PointF lastScalePoint1;		//前一次缩放时的点
		private PointF lastScalePoint2;		//前一次缩放时的点

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				PointF movePoint = new PointF(event.getX(), event.getY());
				//checkButtonClick：0表示点击在删除按钮上
				if (selectAction != null
						&& selectAction.checkButtonClick(movePoint) == 0) {
					// click the delete button
					FActionDelete fActionDelete = (FActionDelete) attacedPage
							.generateAction(16);
					// The delete action runs to completion at once with the selected graphics, and
					// then the selection itself is finished; the rest of this touch is swallowed
					// by the deleted-graphic state.
					fActionDelete.setSelectedGraphics(selectAction
							.getSelectedGraphics());
					fActionDelete.start(null);
					fActionDelete.doing(null);
					fActionDelete.finish(null);
					// remove selectAction
					selectAction.finish(null);
					selectAction = null;
					gestureState = GESTURESTATE_DELETEDGRAPHIC;
					return true;
				}
				// 选中图形UI操作在图形UI框内（包括选择框内的）还是在图形UI框外
				selectedGestureState = selectAction
						.checkTransformState(movePoint);
				// A DOWN outside the selection drops every selection and returns false, so
				// onTouchEvent passes the same DOWN on to UnSelectedTouchProcess.
				if (selectedGestureState == -1) {// 点击在图形UI框区域外
					gestureState = GESTURESTATE_EDIT;
					unSelectedAll();
					return false;
				}
				// Per-touch scale and finger-pair state is cleared before the new transform action
				// begins.
				lastScalePoint1 = null;
				lastScalePoint2 = null;
				currentPointMap.clear();
				usedPointFingerId1 = -1;
				usedPointFinterId2 = -1;

				// One transform action spans the whole touch: each move feeds it an incremental
				// matrix, and UP or CANCEL finishes it.
				activeAction = (FActionTransform) attacedPage
						.generateAction(7);
				activeAction.setSelectedGraphic(selectAction
						.getSelectedGraphics());
				activeAction.setSelectedUI(selectAction.getGraphicSelectedUI());
				activeAction.start(null);
				initPoints(event);

				rorateFinterId = event.getPointerId(event.getActionIndex());
				// in SelectBox
				return true;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				selectedGestureState = -1;
				if (activeAction != null) {
					activeAction.finish(null);
					activeAction = null;
					matrix.reset();
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP: {
				// 旋转所用的手指抬起时结束旋转
				int upFingerId = event.getPointerId(event.getActionIndex()); 
				doPointUp(event);
				// In the rotate state, lifting the rotating finger finishes the transform early;
				// later moves then return at once because activeAction is null.
				if (selectedGestureState == 0x10
						&& upFingerId == rorateFinterId) {
					selectedGestureState = -1;
					if (activeAction != null) {
						activeAction.finish(null);
						activeAction = null;
					}
				}
				doPointUp(event);
				return true;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				// A new finger refreshes the snapshot and re-picks the farthest-apart pair, which
				// also restarts the pinch baseline.
				initPoints(event);
				calculateUsedPoint();
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				int pointerCount = event.getPointerCount();
				if (activeAction == null) {
					return true;
				}

				if (selectedGestureState == 0x10) {// 图形旋转
					for (int i = 0; i < pointerCount; i++) {
						int fingerId = event.getPointerId(i);
						// Skips every pointer except the rotating one, and skips that one too if
						// it is missing from the snapshot.
						if (fingerId != rorateFinterId
								|| !currentPointMap.containsKey(rorateFinterId)) {
							continue;
						}
						PointF startPoint = currentPointMap.get(rorateFinterId);
						PointF movePoint = new PointF(event.getX(i),event.getY(i));
						PointF center = activeAction.getCenter();
						// Angle swept by the finger around the action's center since the last
						// event, signed by getRotateAngle's cross product.
						float rotateAngle = (float) getRotateAngle(startPoint,
								movePoint, center);
						
						matrix.setRotate(rotateAngle, center.x, center.y);
						activeAction.doing(matrix);						
					}
					initPoints(event);
					return true;
				}

				else if (pointerCount == 1) {
					// With one finger, the DOWN state decides between moving (0) and resizing (1
					// to 15); the rotate case is handled above.
					float moveX = event.getX();
					float moveY = event.getY();
					int fingerId = event.getPointerId(0);
					PointF lastPoint = currentPointMap.get(fingerId);
					if (lastPoint == null) {
						return true;
					}
					PointF movePoint = new PointF(event.getX(), event.getY());

					float deltax = moveX - lastPoint.x;
					float deltay = moveY - lastPoint.y;
					if (selectedGestureState == 0) {// inside SelectBox
						matrix.setTranslate(deltax, deltay);
						activeAction.doing(matrix);
					} else if (selectedGestureState > 0
							&& selectedGestureState < 0x10) {
						//图形缩放
						PointF center = activeAction.getCenter();
						// Current tilt of the selection. It is used to rotate points into the
						// graphic's own axes, so resizing follows the graphic's edges even when it
						// is rotated.
						float rotate = (float) calculateGraphicRotateAngle();
						PointF selectPoint = null;
						// Each handle state picks one corner of the selection UI as the fixed
						// anchor that the scale is applied around.
						if (selectedGestureState == 1) {
							selectPoint = selectAction.getGraphicSelectedUI()
									.getCornerPoint(3);
						} else if (selectedGestureState == 2) {
							selectPoint = selectAction.getGraphicSelectedUI()
									.getCornerPoint(7);
						} else if (selectedGestureState == 5) {
							selectPoint = selectAction.getGraphicSelectedUI()
									.getCornerPoint(4);
						} else if (selectedGestureState == 9) {
							selectPoint = selectAction.getGraphicSelectedUI()
									.getCornerPoint(2);
						} else if (selectedGestureState == 6) {
							selectPoint = selectAction.getGraphicSelectedUI()
									.getCornerPoint(6);
						} else if (selectedGestureState == 4) {
							selectPoint = selectAction.getGraphicSelectedUI()
									.getCornerPoint(5);
						} else if (selectedGestureState == 10) {
							selectPoint = selectAction.getGraphicSelectedUI()
									.getCornerPoint(0);
						} else if (selectedGestureState == 8) {
							selectPoint = selectAction.getGraphicSelectedUI()
									.getCornerPoint(1);
						}
						float[] point1 = new float[2];
						float[] point2 = new float[2];
						float[] lastMovePoint = new float[2];
						point2[0] = movePoint.x;
						point2[1] = movePoint.y;
						point1[0] = selectPoint.x;
						point1[1] = selectPoint.y;	
						lastMovePoint[0] = lastPoint.x;
						lastMovePoint[1] = lastPoint.y;	
						
						// The anchor and both finger positions are rotated by the tilt around the
						// center, so the finger's delta can be split along the graphic's width and
						// height.
						matrix.reset();
						matrix.postRotate(rotate, center.x, center.y);
						
						matrix.mapPoints(point1);
						matrix.mapPoints(point2);
						matrix.mapPoints(lastMovePoint);
						deltax = point2[0] - lastMovePoint[0];
						deltay = point2[1] - lastMovePoint[1];
						float width = selectAction.getGraphicSelectedUI()
								.getGraphicWidth();
						float height = selectAction.getGraphicSelectedUI()
								.getGraphicHeight();
						// The delta is taken relative to the graphic's size: with width 100 and a
						// rotated x delta of 10, wx is 0.1, so state 2 scales x by 1.1 and state 1
						// scales it by 0.9.
						float wx = deltax / width;
						float wy = deltay / height;

						float scaleX = 0, scaleY = 0;
						if ((selectedGestureState & 1) == 1) {
							scaleX = -wx;
						} else if ((selectedGestureState & 2) == 2) {
							scaleX = wx;
						} else {
							scaleX = 0;
						}
						scaleX = 1 + scaleX;
						if ((selectedGestureState & 4) == 4) {
							scaleY = -wy;
						} else if ((selectedGestureState & 8) == 8) {
							scaleY = wy;
						} else {
							scaleY = 0;
						}
						scaleY = 1 + scaleY;
						
						// A graphic narrower or lower than 10 is not shrunk further along that
						// axis, though it may still grow.
						if (width < 10 && scaleX < 1)
							scaleX = 1;
						if (height < 10 && scaleY < 1)
							scaleY = 1;
						
						// States 5, 6, 9 and 10 set both a width bit and a height bit; they scale
						// both axes by the average to keep the aspect ratio, so 1.2 and 1.0 become
						// 1.1 each.
						if (selectedGestureState == 10) {
							scaleX = scaleY = (scaleX + scaleY) / 2;
						} else if (selectedGestureState == 6) {
							scaleX = scaleY = (scaleX + scaleY) / 2;
						} else if (selectedGestureState == 9) {
							scaleX = scaleY = (scaleX + scaleY) / 2;
						} else if (selectedGestureState == 5) {
							scaleX = scaleY = (scaleX + scaleY) / 2;
						}
						
						// The matrix is composed as: rotate into the graphic's axes, scale about
						// the anchor, rotate back. The net effect is a scale along the graphic's
						// own axes about that anchor.
						matrix.postScale(scaleX, scaleY, point1[0], point1[1]);
						matrix.postRotate(rotate * (-1), center.x, center.y);
						activeAction.doing(matrix);
					}
					lastPoint.x = moveX;
					lastPoint.y = moveY;
					initPoints(event);
					return true;

				} else if (usedPointFinterId2 == -1
						|| usedPointFingerId1 == -1) {
					return true;
				} else {
					// The old positions are read before initPoints replaces the snapshot; the
					// fresh entries then give the current positions.
					PointF lastPoint1 = currentPointMap.get(usedPointFingerId1);
					PointF lastPoint2 = currentPointMap.get(usedPointFinterId2);
					if (lastPoint1 == null || lastPoint2 == null) {
						return true;
					}
					initPoints(event);
					
					PointF currentPoint1 = currentPointMap.get(usedPointFingerId1);
					PointF currentPoint2 = currentPointMap.get(usedPointFinterId2);		
					if (currentPoint1 == null || currentPoint2 == null) {
						return true;
					}
					
					PointF lastMove1 = new PointF(currentPoint1.x - lastPoint1.x, currentPoint1.y - lastPoint1.y); 
					PointF lastMove2 = new PointF(currentPoint2.x - lastPoint2.x, currentPoint2.y - lastPoint2.y); 
					// The angle that MathUtils.getAngle reports between the two fingers' movement
					// vectors tells a pan from a pinch; a zero angle is skipped.
					double angleMove = MathUtils.getAngle(lastMove1, lastMove2);
					
					if (angleMove == 0) {
						return true;
					}
					
					matrix.reset();
					if (angleMove > 0 && angleMove < MAX_TRANSFORM_ANGLE) {
						SCALE_DELTA = SCALE_MAX_DELTA;
						// A pan moves the graphic by the average of both fingers' steps and
						// restores the full threshold.
						matrix.postTranslate((lastMove1.x + lastMove2.x) / 2, (lastMove1.y + lastMove2.y) / 2);
					} else {
						//首次缩放时以本次移动前的点作为初始值
						if (lastScalePoint1 == null || lastScalePoint2 == null) {
							lastScalePoint1 = lastPoint1;
							lastScalePoint2 = lastPoint2;
						}
						PointF lastDis = new PointF(lastScalePoint1.x - lastScalePoint2.x, lastScalePoint1.y - lastScalePoint2.y);
						PointF currentDis = new PointF(currentPoint1.x - currentPoint2.x, currentPoint1.y - currentPoint2.y);
						float disLast = lastDis.length();
						float disNew = currentDis.length();
						
						if (currentDis.length() == 0 || lastDis.length() == 0) {
							return true;
						}
						
						// abs（上次两点间的距离 - 本次两点间的距离） > SCALE_DELTA 就进行缩放操作
						// 即两次移动距离较大时才触发缩放
						if (Math.abs(disLast - disNew) > SCALE_DELTA) {	
							// The threshold is halved before the factor is computed. With disLast
							// 200, disNew 240 and SCALE_DELTA 30, the change of 40 exceeds 30,
							// SCALE_DELTA becomes 15, and 240/215 ≈ 1.116 is clamped to 1.1.
							SCALE_DELTA = SCALE_DELTA / 2;
							if (SCALE_DELTA < SCALE_MIN_DELTA) {
								SCALE_DELTA = SCALE_MIN_DELTA;
							}
							float disXX = 0;
							
							// 缩放系数按SCALE_DELTA修正，并限制在0.9到1.1之间
							if (disNew < disLast) {
								disXX = disNew / (disLast - SCALE_DELTA);
							} else {
								disXX = disNew / (disLast + SCALE_DELTA);
							}	

							if (disXX > 1.1f) {
								disXX = 1.1f;
							} else if (disXX < 0.9f) {
								disXX = 0.9f;
							}
							// The scale is centered on the midpoint of the two current finger
							// positions.
							matrix.setScale(disXX, disXX, 
											(currentPoint1.x + currentPoint2.x) / 2,
											(currentPoint1.y + currentPoint2.y) / 2);
							
							//一次缩放结束，保存此时的点作为下次缩放的初值
							lastScalePoint1 = currentPoint1;
							lastScalePoint2 = currentPoint2;
							
						}
					}
					// If the pinch did not cross the threshold, the matrix is still the identity
					// set by reset() and is passed on as is.
					activeAction.doing(matrix);
					return true;
				}
			}
			default:
				return false;
			}
		}

		/**
		 * Replaces the snapshot with every pointer of the event, keyed by pointer id.
		 */
		private void initPoints(MotionEvent event) {
			currentPointMap.clear();
			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++) {
				int fingerId = event.getPointerId(i);
				currentPointMap.put(fingerId, new PointF(event.getX(i), event.getY(i)));
			}
		}

		private void doPointUp(MotionEvent event) {
			// Forgets the lifted finger; if it was one of the tracked pair, a new pair is picked
			// and the threshold is restored.
			int currentFingerId = event.getPointerId(event.getActionIndex());
			currentPointMap.remove(currentFingerId);
			if (currentFingerId == usedPointFingerId1 || currentFingerId == usedPointFinterId2) {
				calculateUsedPoint();
				SCALE_DELTA = SCALE_MAX_DELTA;
			}
		}
		/**
		 * Picks the two tracked fingers farthest apart and clears the pinch baseline; with one
		 * finger or none, both ids become -1.
		 */
		private void calculateUsedPoint() {
			lastScalePoint1 = null;
			lastScalePoint2 = null;
			if (currentPointMap.size() <= 1) {
				usedPointFingerId1 = -1;
				usedPointFinterId2 = -1;
			} else {
				// 选出距离最远的两根手指
				float maxDistance = 0;
				PointF pointTemp1 = null;
				PointF pointTemp2 = null;
				PointF distancePoint = null;
				int i = 0;
				for (Map.Entry<Integer, PointF> entry : currentPointMap.entrySet()) {
					pointTemp1 = entry.getValue();
					int j = 0;
					for (Map.Entry<Integer, PointF> entry1 : currentPointMap.entrySet()) {
						// The counters skip each entry's pairing with itself and with earlier
						// entries, so each unordered pair is compared once.
						if (j <= i) {
							j++;
							continue;
						}
						pointTemp2 = entry1.getValue();
						distancePoint = new PointF(pointTemp1.x - pointTemp2.x, pointTemp1.y - pointTemp2.y);
						if (maxDistance < distancePoint.length()) {
							maxDistance = distancePoint.length();
							usedPointFingerId1 = entry.getKey();
							usedPointFinterId2 = entry1.getKey();
						}
						j++;
					}
					i++;
				}
			}
		}
		
		@Override
		public void stop() {
			if (activeAction != null) {
				selectedGestureState = -1;
				activeAction.finish(null);
				activeAction = null;
				matrix.reset();
			}
		}

		@Override
		public void start() {
		}
	}

	@Override
	public void stop() {
		super.stop();
		// Stopping clears every selection on the page, ends any running transform and returns to
		// the edit state.
		unSelectedAll();
		if (selectedTouchProcess != null) {
			selectedTouchProcess.stop();
		}
		if (unSelectedTouchProcess != null) {
			unSelectedTouchProcess.stop();
		}
		gestureState = GESTURESTATE_EDIT;
	}

	@Override
	public void start() {
	}

	/**
	 * Finishes the local selection, then every select action the manager holds (working on a copy
	 * of the list), and finally empties the manager's list.
	 */
	private void unSelectedAll() {
		if (selectAction != null) {
			selectAction.finish(null);
			selectAction = null;
		}
		List<FActionSelect> selects = new ArrayList<FActionSelect>();
		selects.addAll(attacedPage.getActionManager().getSelectActions());
		for (int i = 0; i < selects.size(); i++) {
			selects.get(i).finish(null);
		}
		attacedPage.getActionManager().getSelectActions().clear();
	}

	private float distance4PointF(PointF pf1, PointF pf2) {
		float xDistance = pf2.x - pf1.x;
		float yDistance = pf2.y - pf1.y;
		return (float) Math.sqrt(xDistance * xDistance + yDistance
				* yDistance);
	}

	/**
	 * Signed angle in degrees that turns pt0 into pt1 around originPoint: the law of cosines gives
	 * the size and the cross product gives the sign. For origin (0,0), pt0 (10,0) and pt1 (0,10),
	 * k = m = 10 and l² = 200, so the cosine is 0 and the angle 90; the cross product is 100, so
	 * the result is +90.
	 */
	public double getRotateAngle(PointF pt0, PointF pt1, PointF originPoint) {
		double k = distance4PointF(originPoint, pt0);
		double l = distance4PointF(pt0, pt1);
		double m = distance4PointF(originPoint, pt1);
		double angle = (k * k + m * m - l * l) / (2 * k * m);
		// Rounding can push the cosine just outside -1 to 1, which acos would turn into NaN.
		if (angle >= 1) {
			angle = 1;
		} else if (angle <= -1) {
			angle = -1;
		}
		angle = Math.acos(angle);
		angle = radianToDegree(angle);
		float angle_ = (float) angle;
		PointF pt0_ = new PointF(pt0.x - originPoint.x, pt0.y - originPoint.y);
		PointF pt1_ = new PointF(pt1.x - originPoint.x, pt1.y - originPoint.y);
		float check_x = pt0_.x * pt1_.y - pt0_.y * pt1_.x;
		if (check_x < 0) {
			angle_ = -angle_;
		}
		return angle_;
	}

	/**
	 * Tilt of the selection box: the angle at corner 6 from a point 10 pixels straight above it to
	 * corner 0, negated.
	 */
	private double calculateGraphicRotateAngle() {
		PointF corner1 = selectAction.getGraphicSelectedUI().getCornerPoint(0);
		PointF corner2 = selectAction.getGraphicSelectedUI().getCornerPoint(6);

		PointF fixPoint = new PointF(corner2.x, corner2.y - 10);
		return -getRotateAngle(fixPoint, corner1, corner2);
	}

	public static double radianToDegree(double radian) {
		return radian * 180.0d / Math.PI;
	}
	
	/**
	 * Returns the first select action marked remote, or null when there is none.
	 */
	private FActionSelect checkHasRemoteSelectedGraphic() {
		List<FActionSelect> actionSelects = attacedPage.getActionManager()
				.getSelectActions();
		if (actionSelects.size() == 0) {
			return null;
		}
		for (int i = 0; i < actionSelects.size(); i++) {
			FActionSelect actionSelect = actionSelects.get(i);
			if (actionSelect.isRemoteAction()) {
				return actionSelect;
			}
		}
		return null;
	}
	
	/**
	 * Returns the manager's first select action, or null when its list is empty.
	 */
	private FActionSelect checkHasSelectAction() {
		List<FActionSelect> actionSelects = attacedPage.getActionManager()
				.getSelectActions();
		if (actionSelects.size() == 0) {
			return null;
		}
		return actionSelects.get(0);
	}
}
