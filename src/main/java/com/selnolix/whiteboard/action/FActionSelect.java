/*
 * Turns a drag gesture into a selection of graphics on the page. start draws a dash-line trail
 * from the first point, and each doing call adds the next point and marks graphics crossed by the
 * previous segment. checkSelect then picks one graphic under the last point for a short tap, or
 * every graphic meeting the enclosed region otherwise, removes the trail and frames the selection.
 * finish or finishWithOutDoListener clear the frame and the selected flags and remove the action
 * from the action manager. Remote actions skip the trail and the point tracking.
 */
package com.selnolix.whiteboard.action;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicDashLine;
import com.selnolix.whiteboard.graphical.FGraphicRect;
import com.selnolix.whiteboard.graphical.FGraphicSelectedUI;
import com.selnolix.whiteboard.graphical.IFGraphicManager;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

import java.util.ArrayList;
import java.util.List;

public class FActionSelect extends FAction
{
	private static final String TAG = "FActionSelect";
	/**
	 * Dash-line trail of the gesture, drawn as a special graphic on layer 1; it exists only for
	 * local actions, between start and checkSelect or finish.
	 */
	private FGraphicDashLine canvasDashLine = null;
	/**
	 * Frame drawn around the selection; created by setCanvaUIBound and removed by finish or
	 * finishWithOutDoListener.
	 */
	private FGraphicSelectedUI graphicSelectedUI = null;
	/**
	 * Graphics this action has marked selected; a graphic is not added twice because every check
	 * skips graphics already selected.
	 */
	private List<FGraphic> selectedGraphics = new ArrayList<FGraphic>();
	/**
	 * Ends of the last recorded segment: doing tests lastPointF to nextPointF, then moves
	 * nextPointF into lastPointF and stores the new point.
	 */
	private PointF lastPointF = new PointF();
	private PointF nextPointF = new PointF();
	/**
	 * Set by checkSelect so callers can tell that the gesture has already been resolved.
	 */
	private boolean isCheckedSelect = false;
	
	public FActionSelect(String id, FPage page)
	{
		super(9, id, page);
	}
	
	@Override
	public void start(Object message)
	{
		// Non-point messages are ignored and the action does not start.
		if (!(message instanceof PointF))
			return;

		// Remote actions get no dash line; only the base start runs for them.
		if (!isRemoteAction())
		{
			canvasDashLine = (FGraphicDashLine) page.getGraphicGenerator()
					.generateGraphic(getId(), 4);
			canvasDashLine.setDrawLayerLevel(1);
			page.getGraphicManager().addSpecialGraphic(canvasDashLine);
			// Both ends start at the first point, so the first doing call tests a zero-length
			// segment there.
			PointF tpointF = (PointF) message;
			this.lastPointF.x = tpointF.x;
			this.lastPointF.y = tpointF.y;
			this.nextPointF.x = tpointF.x;
			this.nextPointF.y = tpointF.y;
			
			if (canvasDashLine != null)
			{
				canvasDashLine.addPoint(tpointF);
			}
		}
		super.start(message);
	}

	@Override
	public void unDo()
	{
		
	}

	@Override
	public void reDo()
	{
		
	}

	@Override
	public void finish(Object message)
	{
		// The dash line exists only for local actions, while the frame and the selected flags are
		// cleared for both kinds.
		if(!isRemoteAction())
		{
			if (canvasDashLine != null)
			{
				page.getGraphicManager().removeSpecialGraphic(canvasDashLine);
				canvasDashLine = null;
			}
		
		}
		if (graphicSelectedUI != null)
		{
			page.getGraphicManager().removeSpecialGraphic(graphicSelectedUI);
			graphicSelectedUI = null;
		}
		
		// Unmark every graphic so that the redraw below shows them unselected.
		for (int i = 0; i < selectedGraphics.size(); i ++)
		{
			selectedGraphics.get(i).setSelect(false);
		}

		// 请求重新绘制画布
		page.requestDraw(FDrawRequestUpdateData
				.constructReDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,
						FDrawRequestData.DRAWLAYER1));
		// Removed from the action manager before the base finish runs.
		page.getActionManager().removeAction(this);
		super.finish(message);
	}

	@Override
	public void doing(Object message)
	{
		if (!(message instanceof PointF))
			return;

		if (!isRemoteAction())
		{
			PointF totalPoint = (PointF) message;
			
			//检查上一段线段与哪些图形相交，相交的图形被选中
			if (canvasDashLine != null)
			{
				checkLineSelected(lastPointF, nextPointF);
			}
					
			// Shifting comes after the check, so the segment ending at the newest point is tested
			// only on the next doing call.
			lastPointF.x = nextPointF.x;
			lastPointF.y = nextPointF.y;
			nextPointF.x = totalPoint.x;
			nextPointF.y = totalPoint.y;
			
			if (canvasDashLine != null)
			{
				canvasDashLine.addPoint(totalPoint);
			}
		}

		// 请求绘制画布
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		super.doing(message);
	}
	
	/**
	 * Only changes the state; the trail, frame and selected flags stay until finish runs.
	 */
	@Override
	public void invalidate()
	{
		setState(FActionState.FSTATE_INVALIDATE);
	}
	
	/**
	 * Marks every eligible graphic crossed by the segment and returns true if at least one was
	 * newly selected, or false when the manager has no list. Rectangles, dash lines, selection
	 * frames, invalidated graphics and graphics already selected are never picked.
	 */
	public boolean checkLineSelected(PointF lastPoint, PointF nextPoint)
	{
		List<FGraphic> list = page.getGraphicManager().getGraphics();
		
		if (list == null)
			return false;
		
		boolean hasChange = false;
		for(int i = 0; i < list.size(); i ++)
		{
			FGraphic graphic = list.get(i);
			if(!graphic.isInvalidate()
					&& !graphic.isSelected()
					&& !(graphic instanceof FGraphicRect)
					&& !(graphic instanceof FGraphicDashLine)
					&& !(graphic instanceof FGraphicSelectedUI)
					&& graphic.intersect(lastPoint, nextPoint))
			{
				graphic.setSelect(true);
				selectedGraphics.add(graphic);
				
				// 请求绘制画布1层
				page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
						FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
				hasChange = true;
			}
		}
		
		return hasChange;
	}
	
	/**
	 * Ends the gesture: closes the dash line, runs a point pick or a region pick, removes the dash
	 * line and builds the frame when anything is selected. Returns whether the selection is
	 * non-empty.
	 */
	public boolean checkSelect()
	{
		isCheckedSelect = true;
		PointF sub = new PointF();
		// Only the last recorded segment is measured, not the whole stroke: start at (100,100)
		// then one move to (105,103) gives a length of about 5.8 with two points, so a point pick
		// runs.
		sub.x = nextPointF.x - lastPointF.x;
		sub.y = nextPointF.y - lastPointF.y;
		if (canvasDashLine != null)
		{
			canvasDashLine.end();
			// 移动距离短且点数少时按点选处理，否则按圈选区域处理
			if (sub.length() < 20 && canvasDashLine.getPointCount() < 4)
			{
				checkPointSelect();
			}
			else
			{
				checkPathSelect();
			}
		}
		
		if (canvasDashLine != null)
		{
			page.getGraphicManager().removeSpecialGraphic(canvasDashLine);
			canvasDashLine = null;
			
			// 请求绘制画布1层
			page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
					FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
		}
		
		// The frame and its draw request happen only when something was picked; the base doing
		// step runs either way.
		if (selectedGraphics.size() > 0)
		{
			setCanvaUIBound();
			
			page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
					FDrawRequestData.DRAWLAYER1, 0));
			super.doing(null);
			return true;
		}
		super.doing(null);
		return false;
	}
	
	public boolean isCheckedSelect()
	{
		return isCheckedSelect;
	}
	
	/**
	 * Walks from the end of the list to the start and selects only the first eligible graphic
	 * whose bound contains the last point, so at most one graphic is added.
	 */
	private void checkPointSelect()
	{
		Log.d(TAG, "checkPointSelect:::::::::::::enter");
		List<FGraphic> graphicNames = page.getGraphicManager().getGraphics();
		//从上到下查询
		for (int i = graphicNames.size() - 1; i >= 0; i --)
		{
			FGraphic graphic = graphicNames.get(i);
			if(graphic != null && !graphic.isInvalidate() && !graphic.isSelected())
			{
				RectF boundF = graphic.getBound();
				if (!(graphic instanceof FGraphicRect)
						&& !(graphic instanceof FGraphicDashLine)
						&& !(graphic instanceof FGraphicSelectedUI)
						&& boundF.contains(nextPointF.x, nextPointF.y))
				{
					graphic.setSelect(true);
					selectedGraphics.add(graphic);
					return;
				}
			}
		}
	}
	
	/**
	 * Selects every eligible graphic that meets the region filled by the dash-line path; unlike
	 * checkPointSelect it keeps all matches.
	 */
	private void checkPathSelect()
	{
		IFGraphicManager manager = page.getGraphicManager();
		
		RectF rectF = new RectF();
		Path path = canvasDashLine.getDashLinePath();
		path.computeBounds(rectF, true);
		Region region = new Region();
		// The clip region uses the path bounds truncated to whole pixels, e.g. a left edge of 10.7
		// becomes 10.
		region.setPath(path, new Region((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom));
		
		List<FGraphic> graphics = manager.getGraphics();
		for (int i = 0; i < graphics.size(); i ++)
		{
			FGraphic graphic = graphics.get(i);
			if(graphic != null && !graphic.isInvalidate() && !graphic.isSelected()
					&& !(graphic instanceof FGraphicRect)
					&& !(graphic instanceof FGraphicDashLine)
					&& !(graphic instanceof FGraphicSelectedUI))
			{
				if (graphic.intersect(region))
				{
					graphic.setSelect(true);
					selectedGraphics.add(graphic);
				}
			}
		}
	}
	
	/**
	 * Builds a new frame whose bound is the union of all selected bounds, each edge truncated to
	 * an int: bounds (10.7, 20.2, 50.9, 60.4) and (30, 5, 40, 70) give (10, 5, 50, 70). An empty
	 * selection creates no frame.
	 */
	private void setCanvaUIBound()
	{
		if (selectedGraphics.size() > 0)
		{
			graphicSelectedUI = (FGraphicSelectedUI) page.getGraphicGenerator()
					.generateGraphic(getId(), 5);
			graphicSelectedUI.setDrawLayerLevel(1);
			
			RectF rectF = new RectF(1E08F, 1E06F,
					0, 0);
			for (int i = 0; i < this.selectedGraphics.size(); i++)
			{
				FGraphic graphic = 	this.selectedGraphics.get(i);
				RectF temp = graphic.getBound();
				if (rectF.left > temp.left)
				{
					rectF.left = (int)temp.left;
				}
				if (rectF.right < temp.right)
				{
					rectF.right = (int)temp.right;
				}
				if (rectF.top > temp.top)
				{
					rectF.top = (int)temp.top;
				}
				if (rectF.bottom < temp.bottom)
				{
					rectF.bottom = (int)temp.bottom;
				}
			}
			graphicSelectedUI.setBound(rectF);
			page.getGraphicManager().addSpecialGraphic(graphicSelectedUI);
		}
	}
	
	/**
	 * Valid only while the dash line exists: after a local start and before checkSelect, finish or
	 * finishWithOutDoListener clear it.
	 */
	public Path getPath()
	{
		return canvasDashLine.getDashLinePath();
	}
	
	/**
	 * Returns 0 when the point hits the frame's delete control and -1 otherwise, including when no
	 * frame exists.
	 */
	public int checkButtonClick(PointF point)
	{
		if (graphicSelectedUI == null)
		{
			return -1;
		}
		
		if(graphicSelectedUI.isDeleteClick(point))
		{
			return 0;
		}
		return -1;
	}
	
	/**
	 * Returns -1 when there is no frame, otherwise the frame's own result for the point.
	 */
	public int checkTransformState(PointF point)
	{
		if (graphicSelectedUI == null)
		{
			return -1;
		}
		
		return graphicSelectedUI.checkTransformState(point);
	}

	/**
	 * Stores the given list itself, not a copy, and frames it; the graphics' selected flags are
	 * left as they are.
	 */
	public void setSelectedGraphics(List<FGraphic> selectedGraphics)
	{
		this.selectedGraphics = selectedGraphics;
		setCanvaUIBound();
		
		// 请求绘制画布1层
		page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(
				FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
	}

	public List<FGraphic> getSelectedGraphics()
	{
		return selectedGraphics;
	}
	
	public FGraphicSelectedUI getGraphicSelectedUI()
	{
		return graphicSelectedUI;
	}

	/**
	 * True only when the selection is non-empty, has as many entries as sAction and every id in
	 * sAction matches some selected graphic id. Duplicates pass: selected ids a and b checked
	 * against [a, a] give true.
	 */
	public boolean checkEqualAction(List<String> sAction)
	{
		if (this.selectedGraphics == null)
		{
			return false;
		}
		
		if (this.selectedGraphics.size() <= 0)
		{
			return false;
		}
		
		if (this.selectedGraphics.size() != sAction.size())
		{
			return false;
		}
		
		for(int i = 0; i < sAction.size(); i ++)
		{
			boolean isContain = false;
			for(int j = 0; j < this.selectedGraphics.size(); j ++)
			{
				if (sAction.get(i).equals(this.selectedGraphics.get(j).getId()))
				{
					isContain = true;
					break;
				}
			}
			if(!isContain)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Same clean-up as finish, but it requests a draw rather than a redraw and never calls the
	 * base finish.
	 */
	public void finishWithOutDoListener()
	{
		if (!isRemoteAction())
		{
			if (canvasDashLine != null)
			{
				page.getGraphicManager().removeSpecialGraphic(canvasDashLine);
				canvasDashLine = null;
			}
		
		}
		if (graphicSelectedUI != null)
		{
			page.getGraphicManager().removeSpecialGraphic(graphicSelectedUI);
			graphicSelectedUI = null;
		}
		
		for (int i = 0; i < selectedGraphics.size(); i ++)
		{
			selectedGraphics.get(i).setSelect(false);
		}

		// 请求绘制画布
		page.requestDraw(FDrawRequestUpdateData
				.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1,
						FDrawRequestData.DRAWLAYER1));
		page.getActionManager().removeAction(this);
		
	}

	@Override
	public void release()
	{
		
	}
}
