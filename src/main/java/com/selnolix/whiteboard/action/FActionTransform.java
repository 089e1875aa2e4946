/*
 * Moves, scales and rotates a set of graphics together with their selection frame.
 * setSelectedGraphic must be called before doing, finish or any undo or redo, since they iterate
 * the list without a null check, and doing is ignored until start has run. Each doing delta is
 * applied to the graphics and frame and post-concatenated into a cumulative matrix, under a lock
 * shared with invalidate. Undo applies the reverse of that matrix and redo applies it again, with
 * path graphics calling transformPoints each time. invalidate reverts the graphics unless already
 * undone, then empties the action.
 */
package com.selnolix.whiteboard.action;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.FGraphicSelectedUI;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;
import com.selnolix.whiteboard.utils.MatrixUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 平移、缩放、旋转的操作
 */
public class FActionTransform extends FAction
{
	private  static final String TAG = "FActionTransform";
	/**
	 * Private copy of the graphics to transform, filled by setSelectedGraphic and emptied by
	 * invalidate.
	 */
	private List<FGraphic> selectedGraphic;
	private FGraphicSelectedUI selectedUI = null;
	/**
	 * Product of every delta passed to doing, or the value given to setTotalMatrix; undo and redo
	 * apply it as one step.
	 */
	private Matrix matrix = new Matrix();
	private PointF selectedUICenter = new PointF();
	/**
	 * Set by start even when the action is invalidated; until then doing drops its deltas.
	 */
	private boolean hasStart = false;
	private Matrix lastDeltaMatrix = new Matrix();
	/**
	 * Snapshot of the frame's matrix2Original, taken at finish once the last delta is applied.
	 */
	private Matrix total2OriginalMatrix = new Matrix();
	/**
	 * Held by doing and invalidate so a delta is never applied while the transform is being
	 * reverted.
	 */
	private Object transformLock = new Object();
	
	public FActionTransform(String id, FPage page)
	{
		super(7, id, page);
		matrix.reset();
	}
	
	@Override
	public void start(Object message)
	{
		hasStart = true;
		if (getState() == FActionState.FSTATE_INVALIDATE)
		{
			return;
		}
		
		// Remote transforms hide both the frame's bitmap and its circles; local ones hide only the
		// bitmap below.
		if (isRemoteAction())
		{
			if (selectedUI != null)
			{
				selectedUI.setIs2DrawBitmap(false);
				selectedUI.setIs2DrawCircles(false);
			}
		}
		
		//隐藏所有图形的选择边框
		if (selectedGraphic != null)
		{
			for (int i = 0; i < selectedGraphic.size(); i ++)
			{
				selectedGraphic.get(i).setSelect(false);
			}
		}
		
		//隐藏UI的矩形边框
		if (selectedUI != null)
		{
			selectedUI.setIs2DrawBitmap(false);
		}
		
		// 请求绘制画布
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		super.start(message);
	}

	@Override
	public void finish(Object message)
	{
		if (getState() == FActionState.FSTATE_INVALIDATE)
		{
			return;
		}
		//显示UI的圆点
		if (selectedUI != null)
		{
			selectedUI.setIs2DrawCircles(true);
			total2OriginalMatrix.set(selectedUI.getMatrix2Original());
		}
		
		for (int i = 0; i < selectedGraphic.size(); i ++)
		{
			FGraphic graphic = selectedGraphic.get(i);
			if (graphic != null)
			{
				if (graphic instanceof FGraphicPath)
				{
					((FGraphicPath)graphic).transformPoints();
				}
			}
		}
		
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		
		super.finish(message);
	}

	@Override
	public void doing(Object message)
	{
		if (!(message instanceof Matrix))
		{
			return;
		}
		if (getState() == FActionState.FSTATE_INVALIDATE)
		{
			return;
		}
		
		//如果尚未开始，则此次修改matrix的操作无效
		if(!hasStart)
		{
			return;
		}
		
		Matrix deltaMatrix = (Matrix)message;
		lastDeltaMatrix.set(deltaMatrix);
		
		//连续移动时需要对UI状态进行锁定
		synchronized (transformLock)
		{
			// Checked again inside the lock because invalidate may have run since the check above.
			if (getState() == FActionState.FSTATE_INVALIDATE)
			{
				return;
			}
			// postConcat applies the delta after what is already accumulated: translate(10,0) then
			// translate(0,5) leave the matrix translating by (10,5). Graphics receive only the
			// delta because earlier deltas are already applied to them.
			matrix.postConcat(deltaMatrix);
			for (int i = 0; i < selectedGraphic.size(); i ++)
			{
				FGraphic graphic = selectedGraphic.get(i);
				if (graphic != null && !graphic.isInvalidate())
				{
					graphic.transform(deltaMatrix);
				}
			}
			
			if (selectedUI != null)
			{
				selectedUI.transform(deltaMatrix);
			}
		}
	
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		super.doing(null);
	}

	@Override
	public void reDo()
	{
		if (getState() == FActionState.FSTATE_INVALIDATE)
		{
			return;
		}
		// Applies the whole accumulated matrix at once, so the graphics are taken to be back at
		// their pre-transform state from an undo.
		for (int i = 0; i < selectedGraphic.size(); i ++)
		{
			FGraphic graphic = selectedGraphic.get(i);
			if (graphic != null)
			{
				graphic.transform(matrix);
				if (graphic instanceof FGraphicPath)
				{
					((FGraphicPath)graphic).transformPoints();
				}
			}
		}
		
		if (selectedUI != null)
		{
			selectedUI.transform(matrix);
		}
	
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		super.reDo();
	}

	@Override
	public void unDo()
	{
		if (getState() == FActionState.FSTATE_INVALIDATE)
		{
			return;
		}
		// Reverses the whole gesture in one step: undoing an accumulated translate(10,5) moves
		// everything by (-10,-5).
		Matrix tempMatrix = MatrixUtil.getReverseMatrix(matrix);
		for (int i = 0; i < selectedGraphic.size(); i ++)
		{
			FGraphic graphic = selectedGraphic.get(i);
			if (graphic != null)
			{
				graphic.transform(tempMatrix); 
				if (graphic instanceof FGraphicPath)
				{
					((FGraphicPath)graphic).transformPoints();
				}	
			}
		}
		
		if (selectedUI != null)
		{
			selectedUI.transform(tempMatrix);
		}
	
		//请求绘制画布
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		super.unDo();
	}

	@Override
	public void remoteRedo()
	{
		if (getState() == FActionState.FSTATE_INVALIDATE)
		{
			return;
		}
		
		// Same steps as reDo, ending in the base remoteRedo instead.
		for (int i = 0; i < selectedGraphic.size(); i ++)
		{
			FGraphic graphic = selectedGraphic.get(i);
			if (graphic != null)
			{
				graphic.transform(matrix);
				if (graphic instanceof FGraphicPath)
				{
					((FGraphicPath)graphic).transformPoints();
				}
			}
		}
		
		if (selectedUI != null)
		{
			selectedUI.transform(matrix);
		}
	
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		super.remoteRedo();
	}
	
	@Override
	public void invalidate()
	{
		// An undone action has already reverted its graphics.
		boolean undone = getState() == FActionState.FSTATE_UNDO;
		setState(FActionState.FSTATE_INVALIDATE);
		// The whole transform is reversed under the lock unless it was already undone. The selection is then emptied and the
		// matrix reset, so the action cannot be applied again.
		synchronized (transformLock)
		{
			Matrix tempMatrix = MatrixUtil.getReverseMatrix(matrix);
			for (int i = 0; !undone && i < selectedGraphic.size(); i ++)
			{
				FGraphic graphic = selectedGraphic.get(i);
				if (graphic != null)
				{
					graphic.transform(tempMatrix); 
					if (graphic instanceof FGraphicPath)
					{
						((FGraphicPath)graphic).transformPoints();
					}	
				}
			}
			page.getActionManager().removeAction(this);
			selectedGraphic.clear();
			matrix.reset();
		}
		// The frame is removed rather than transformed back, and a full redraw follows instead of
		// a layer-1 draw.
		if (selectedUI != null)
		{
			page.getGraphicManager().removeSpecialGraphic(selectedUI);
			selectedUI = null;
		}
		page.getActionManager().removeAction(this);
		//请求重新绘制全部
		page.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
	}
	
	@Override
	public void remoteUndo()
	{
		if (getState() == FActionState.FSTATE_INVALIDATE)
		{
			return;
		}
		// Same steps as unDo, ending in the base remoteUndo instead.
		Matrix tempMatrix = MatrixUtil.getReverseMatrix(matrix);
		for (int i = 0; i < selectedGraphic.size(); i ++)
		{
			FGraphic graphic = selectedGraphic.get(i);
			if (graphic != null)
			{
				graphic.transform(tempMatrix); 
				if (graphic instanceof FGraphicPath)
				{
					((FGraphicPath)graphic).transformPoints();
				}	
			}
		}
		
		if (selectedUI != null)
		{
			selectedUI.transform(tempMatrix);
		}
	
		//请求绘制画布
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		super.remoteUndo();	
	}

	public void setSelectedGraphic(List<FGraphic> selectedGraphic)
	{
		// Copies the list so later changes to the caller's list do not affect this action.
		this.selectedGraphic = new ArrayList<FGraphic>();
		this.selectedGraphic.addAll(selectedGraphic);
	}

	public List<FGraphic> getSelectedGraphic()
	{
		return selectedGraphic;
	}
	
	public void setSelectedUI(FGraphicSelectedUI selectedUI)
	{
		// A null frame is ignored, keeping any earlier frame and center.
		if (selectedUI != null)
		{
			this.selectedUI = selectedUI;
			this.selectedUICenter = this.selectedUI
					.getCornerPoint(8);
		}
	}
	
	/**
	 * Needs a frame set through setSelectedUI.
	 */
	public RectF getBound()
	{
		return this.selectedUI.getBound();
	}
	
	/**
	 * Point captured in setSelectedUI; the transforms in this class do not update it.
	 */
	public PointF getCenter()
	{
		return this.selectedUICenter;
	}
	
	public Matrix getLastDeltaMatrix()
	{
		return this.lastDeltaMatrix;
	}
	
	/**
	 * Returns the live matrix, so changes made by the caller alter what undo and redo apply.
	 */
	public Matrix getTotalMatrix()
	{
		return matrix;
	}
	
	/**
	 * Replaces the accumulated matrix and moves only the frame: it is reversed by the old matrix,
	 * then given the new one. With old translate(10,0) and new translate(30,0) the frame ends 20
	 * further along, while the graphics stay where they are.
	 */
	public void setTotalMatrix(final Matrix matrixN)
	{
		Matrix temp = MatrixUtil.getReverseMatrix(matrix);
		matrix.set(matrixN);
		if (selectedUI != null)
		{
			selectedUI.transform(temp);
			selectedUI.transform(matrix);
		}
		
		//请求绘制画布
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
	}
	
	@Override
	public void release()
	{
		
	}
}
