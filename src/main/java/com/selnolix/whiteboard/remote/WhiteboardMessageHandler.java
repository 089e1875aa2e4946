/*
 * Applies whiteboard events from a remote party to the local page model. handlerMessage picks a
 * routine by the message's action string. Most routines look up the target page, find or create
 * the matching action by its id, and drive it through start, doing and finish according to the
 * state code s (0, 1 or 2), so each page's action history tracks the remote one. Joining rebuilds
 * every page, graphic and action from a snapshot, while page, background, scale and text events
 * change pages or the whiteboard directly. Some branches reach pages through the stored page
 * manager and others through whiteboard.getPageManager().
 */
package com.selnolix.whiteboard.remote;

import android.graphics.Color;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.media.ws.whiteboard.data.WhiteboardData;
import com.selnolix.media.ws.whiteboard.data.action.ActionClearSelectData;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDeleteData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDrawPathData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDrawPicData;
import com.selnolix.media.ws.whiteboard.data.action.ActionRectErasureData;
import com.selnolix.media.ws.whiteboard.data.action.ActionSelectData;
import com.selnolix.media.ws.whiteboard.data.action.ActionTransformAllData;
import com.selnolix.media.ws.whiteboard.data.action.ActionTransformData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicPathData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicPicData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicTextChangeData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicTextData;
import com.selnolix.whiteboard.FWhiteboard;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDelete;
import com.selnolix.whiteboard.action.FActionDrawPath;
import com.selnolix.whiteboard.action.FActionDrawPic;
import com.selnolix.whiteboard.action.FActionRectErasure;
import com.selnolix.whiteboard.action.FActionSelect;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.action.FActionTransform;
import com.selnolix.whiteboard.action.FActionTransformAll;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.graphical.FGraphicText;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;
import com.selnolix.whiteboard.utils.PointScaleUtil;
import com.selnolix.whiteboard.view.drawable.FBackgroundDrawable;
import com.selnolix.whiteboard.view.drawable.FDrawable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds the action names it answers to into the inherited handleredAction list and processes each
 * of them in handlerMessage.
 */
public class WhiteboardMessageHandler extends MessageHandler {
	private static final String TAG = "WhiteboardHandler" ;
	/**
	 * Page registry used by most handlers; resetPageManager replaces it, so lookups after a reset
	 * go to the new manager.
	 */
	private FPageManager pageManager ;
	
	private WhiteboardMessageSender messageSender = null ;
			
	private long lastDrawMessageTime = 0 ;
	
	/**
	 * Supplies the background drawable, the shown page and its own page manager to the background,
	 * scale and text handlers.
	 */
	private FWhiteboard whiteboard ;
	public WhiteboardMessageHandler(FPageManager pageManager, 
			WhiteboardMessageSender messageSender,
			FWhiteboard whiteboard) {
		super();
		this.whiteboard = whiteboard ;
		this.messageSender = messageSender ;
		// A name registered here with no matching branch in handlerMessage falls through to the
		// final return false.
		handleredAction.add("onJoinIWB");
		handleredAction.add("onRemotedraw");
		handleredAction.add("onRemoteselect");
		handleredAction.add("onRemoteclearSelect");
		handleredAction.add("onRemotetransform");
		handleredAction.add("onRemotetransformAll");
		handleredAction.add("onRemotedelete");
		handleredAction.add("onRemoteredo");
		handleredAction.add("onRemoteundo");
		handleredAction.add("onCreatePage");
		handleredAction.add("onSwitchPage");
		handleredAction.add("onDeletePage");
		handleredAction.add("onRemotedrawpic");
		handleredAction.add("onRemotererasure");
		handleredAction.add("new_opt_failed");
		handleredAction.add("opt_forcestop");
		handleredAction.add("opt_outtime");
		handleredAction.add("onRemotechangeTBG");
		handleredAction.add("onRemotechangeBGImg");
		handleredAction.add("onPageScaled");
		
		handleredAction.add("onRemotetxt_n");
		handleredAction.add("onRemotetxt_c");
		handleredAction.add("onRemotetxt_d");
		handleredAction.add("onCreatePageFailed");
		
		this.pageManager = pageManager ;
	}
	
	/**
	 * Sends later lookups to another manager; branches that call whiteboard.getPageManager() do
	 * not read this field.
	 */
	public void resetPageManager(FPageManager pageManager) {
		this.pageManager = pageManager ;
	}

	@Override
	public boolean handlerMessage(HandlerMessage msg) {
		Log.d(TAG, "got whiteboard message::::::::::::::::::" + msg.action);
		if (msg.action.equals("onJoinIWB")) { //join whiteboard
			doingWithEnterWhiteboard(msg);		
		} else if (msg.action.equals("onRemotedraw")) {
			doingWithActionDrawPath(msg);
		} else if (msg.action.equals("onRemotedrawpic")) {
			doingWithDrawPic(msg);
		} else if (msg.action.equals("onRemoteselect")) {
			doingWithActionSelect(msg);
		} else if (msg.action.equals("onRemoteclearSelect")) {
			doingWithActionClearSelect(msg);
		} else if (msg.action.equals("onRemotetransform")) {
			doingWithActionTransform(msg);
		} else if (msg.action.equals("onRemotedelete")) {
			doingWithActionDelete(msg);
		} else if (msg.action.equals("onRemoteundo")) {
			doingWithUndo(msg);
		} else if (msg.action.equals("onRemoteredo")) {
			doingWithRedo(msg);
		} else if (msg.action.equals("onCreatePage")) {
			// Creates the page under the id the sender chose. A non-empty bgImg sizes the
			// background bitmap to the window, sets its URL and reloads it. directChangePage also
			// switches the display to the new page.
			PageData pageData = (PageData)msg.data ;
			FPage page = pageManager.newPageById(pageData.index, true);
			if (pageData.bgImg != null && !pageData.bgImg.equals("")) {
				page.getBitmapDrawable().setSize(PointScaleUtil.WINDOW_WIDTH, 
						PointScaleUtil.WINDOW_HEIGHT);
				page.getBitmapDrawable().setBitmapUrl(pageData.bgImg);
				page.getBitmapDrawable().reload();
			}
			if (pageData.directChangePage) {
				pageManager.selectPageById(page.getIndex(), true);
			}
		} else if (msg.action.equals("onSwitchPage")) {
			PageData pageData = (PageData)msg.data ;
			// Here pageData.p names the page, whereas onCreatePage reads pageData.index.
			pageManager.selectPageById(pageData.p, true);
		} else if (msg.action.equals("onDeletePage")) {
			PageData pageData = (PageData)msg.data ;
			// An unknown page id is ignored, and the branch still returns true.
			FPage toDeletePage = pageManager.getPageById(pageData.p);
			if (toDeletePage != null) {
				pageManager.deletePage(toDeletePage, true);
			}
			return true ;
		} else if (msg.action.equals("onRemotererasure")) {
			doingWithRectErasure(msg);
		} else if (msg.action.equals("onRemotetransformAll")) {
			doingWithActionTransformAll(msg);			
		} else if (msg.action.equals("new_opt_failed") || msg.action.equals("opt_forcestop")) {
			// For a rejected or force-stopped operation, the body holds the page id under "p" and
			// the action id under "i", and the matching local action is invalidated. A body
			// without "i" is ignored, and "p" is read only once "i" is present, as an Integer.
			Map body = (Map) msg.data;
			if(body != null && body.containsKey("i")){
				int pageId=(Integer)body.get("p");
				FPage failPage=pageManager.getPageById(pageId);
				String actionId=(String)body.get("i");
				// A missing page or an unknown action id leaves nothing to invalidate.
				FAction action= failPage == null ? null : failPage.getActionManager().getAction(actionId);
				if (action != null) {
					action.invalidate();
				}
			}

		} else if (msg.action.equals("opt_outtime")) {
			// Same lookup as the branch above, but the timed-out action is logged before it is
			// invalidated.
			Map body = (Map) msg.data;
			if(body != null && body.containsKey("i")){
				int pageId=(Integer)body.get("p");
				FPage failPage=pageManager.getPageById(pageId);
				String actionId=(String)body.get("i");
				FAction action= failPage == null ? null : failPage.getActionManager().getAction(actionId);
				if (action != null) {
					Log.e("WhiteboardHandler", "opt time out:::::::::::" + action);
					action.invalidate();
				}
			}
		} else if (msg.action.equals("onRemotechangeTBG")) {
			Map body = (Map)msg.data ;
			// Color.parseColor accepts strings such as "#RRGGBB" and throws
			// IllegalArgumentException for text it cannot parse.
			String changeColor = (String)body.get("bgcolor");
			FBackgroundDrawable bgDrawable = (FBackgroundDrawable) whiteboard.getBackgroundDrawable();
			bgDrawable.setGridBackgroundColor(Color.parseColor(changeColor));
			whiteboard.setBackgroundDrawable(bgDrawable);
		} else if (msg.action.equals("onRemotechangeBGImg")) {
			Map body = (Map)msg.data ;
			int pageId = (Integer)body.get("p");
			// Looks the page up through the whiteboard's page manager; an unknown id returns false
			// with no change.
			FPage currentPage = whiteboard.getPageManager().getPageById(pageId) ;
			if (currentPage == null) {
				return false ;
			}
			String newBgImgUrl = (String)body.get("bgImg") ;
			// The new URL is stored on any page, but only the page currently shown is reloaded.
			currentPage.getBitmapDrawable().setBitmapUrl(newBgImgUrl);
			if (whiteboard.getPage() == currentPage) {
				whiteboard.getPage().reload();
			}
		} else if (msg.action.equals("onPageScaled")) {
			Map body = (Map)msg.data ;
			int pageId = (Integer)body.get("p");
			FPage currentPage = whiteboard.getPageManager().getPageById(pageId) ;
			if (currentPage != null) {
				// Stays 1 when "factor" is missing or not numeric. A BigDecimal such as 1.5 gives
				// 1.5f, and any other Number, for example Integer 2, gives 2.0f.
				float scaleFactor = 1 ;
				Object bigDecimal = body.get("factor");
				if (bigDecimal instanceof BigDecimal) {
					scaleFactor = ((BigDecimal)body.get("factor")).floatValue();
				} else if (bigDecimal instanceof Number) {
					scaleFactor = ((Number)bigDecimal).floatValue();
				}
				currentPage.updatePanelScale(scaleFactor);
			}
		} else if (msg.action.equals("onRemotetxt_n")) {
			doingWithActionNewText(msg);
		} else if (msg.action.equals("onRemotetxt_c")) {
			doingWithActionTextChange(msg);
		} else if (msg.action.equals("onRemotetxt_d")) {
			doingWithActionTextDelete(msg);
		}
		
		return false ;
	}
	
	/**
	 * Replays a remote rectangle erase. States 0 and 1 find or create the action by id and feed it
	 * a point through start or doing. Any other state finishes an existing action: the graphics in
	 * dgid are invalidated, the paths in ag are rebuilt and added, and finish is called.
	 */
	private void doingWithRectErasure(HandlerMessage msg) {
		ActionRectErasureData data = (ActionRectErasureData)msg.data ;
		if (data.s == 0 || data.s == 1) {
			FPage page = pageManager.getPageById(data.p);
			// Reuses an action created by an earlier message with the same id; a state-1 message
			// that arrives first still creates and pushes one.
			FActionRectErasure action = (FActionRectErasure) page.getActionManager().getAction(data.i);
			if (action == null) {
				action = new FActionRectErasure(data.i, page);
				page.getActionManager().pushAction(action);
			}
			// setState and change2RemoteAction run before the point is applied, for reused actions
			// as well as new ones.
			action.setState(data.s);
			action.change2RemoteAction();
			if (data.s == 0){
				// Only the first loaded point of each message is applied; any further points in
				// the payload are not used.
				action.start(data.loadPoints().get(0));
			} else {
				action.doing(data.loadPoints().get(0));
			}
		} else {
			FPage page = pageManager.getPageById(data.p);
			FActionRectErasure action = (FActionRectErasure) page.getActionManager().getAction(data.i);
			if (action == null) {
				// A finish for an unknown action id is dropped without touching any graphic.
				return ;
			}
			List<FGraphic> deletedGraphics = new ArrayList<FGraphic>();
			if (data.dgid != null) {
				for (int cc = 0; cc < data.dgid.size(); cc++) {
					FGraphic deletedG = page.getGraphicManager().getGraphic(data.dgid.get(cc));
					if (deletedG != null) {
						// Erased graphics are only flagged invalid and stay in the graphic
						// manager; the action receives them as its deleted list.
						deletedG.setInvalidate(true);
						deletedGraphics.add(deletedG);
					}
				}
			} 
			action.setDeletedGraphicList(deletedGraphics);
			
			List<FGraphic> affectedGraphicPaths = new ArrayList<FGraphic>() ;
			if (data.ag != null) {
				for (int cc = 0; cc < data.ag.size(); cc++) {
					GraphicData graphicData = data.ag.get(cc);
					// Only path graphics are rebuilt; other graphic types in ag are skipped.
					if (graphicData instanceof GraphicPathData) {
						FGraphicPath graphicPath = GraphicPathData.data2Graphic((GraphicPathData)graphicData) ;
						FDrawable bgDrawable = whiteboard.getBackgroundDrawable() ;
						// Rebuilt paths take the grid background color when the background is an
						// FBackgroundDrawable; the instanceof test also rules out null.
						if (bgDrawable != null && bgDrawable instanceof FBackgroundDrawable) {
							graphicPath.setBackgroundColor(((FBackgroundDrawable)bgDrawable).getGridBackgroundColor());
						}
						// Appended with addGraphic rather than placed by index, and also handed to
						// the action as its added list.
						page.getGraphicManager().addGraphic(graphicPath);
						affectedGraphicPaths.add(graphicPath);
					}
				}
			}
			action.setAddedGraphicList(affectedGraphicPaths);
			action.finish(null);
		}
	}

	/**
	 * State 0 creates the picture action and its graphic and pushes the action in the start state.
	 * State 2 either removes both, when the address a is empty, or sets position, size and URL and
	 * finishes. Any other state, including 1, is ignored.
	 */
	private void doingWithDrawPic(HandlerMessage msg) {
		ActionDrawPicData picData = (ActionDrawPicData)msg.data ;
		if (picData.s == 0) {
			FPage page = pageManager.getPageById(picData.p);
			FActionDrawPic action = new FActionDrawPic(picData.i, page);
			
			// The graphic takes the first id in g; further ids are not read.
			FGraphicPic graphicPic = new FGraphicPic(picData.g.get(0));
			// Inserted at position gIndex of the page's graphic list rather than appended.
			page.getGraphicManager().push2Index(graphicPic, picData.gIndex);
			action.attachGraphicPic(graphicPic);
			
			// For a picture the start is recorded only as state; start() is never called.
			action.setState(FActionState.FSTATE_START);
			action.change2RemoteAction();
			page.getActionManager().pushAction(action);
		} else if (picData.s == 2 ){
			FPage page = pageManager.getPageById(picData.p);
			FActionDrawPic action = (FActionDrawPic) page.getActionManager().getAction(picData.i);
			// With an empty address the action and its graphic are removed from the page instead
			// of being finished. This branch needs a non-null a and the action created in state 0.
			if (picData.a.equals("")) {
				page.getActionManager().removeAction(action);
				page.getGraphicManager().removeGraphic(action.getGraphicPic());
			} else {
				action.setPosition(picData.x, picData.y);
				action.setBitmapSize(picData.width, picData.height);
				action.setPicUrl(picData.a);
				action.finish(null);
			}
		}
	}

	/**
	 * Applies a remote undo to the page in data.p; only the page id of the ActionData is read.
	 */
	private void doingWithUndo(HandlerMessage msg) {
		ActionData data = (ActionData)msg.data ;
		FPage page = pageManager.getPageById(data.p);
		//undo 之前要处理当前有的select操作
		List<FActionSelect> actionSelects = page.getActionManager().getSelectActions() ;
		for (int i = 0; i < actionSelects.size(); i ++) {
			actionSelects.get(i).finishWithOutDoListener();
		}
		page.getActionManager().remoteUndoAction() ;
	}

	/**
	 * Same sequence as doingWithUndo: open selections on the page are closed without listeners,
	 * then remoteRedoAction runs.
	 */
	private void doingWithRedo(HandlerMessage msg) {
		ActionData data = (ActionData)msg.data ;
		FPage page = pageManager.getPageById(data.p);
		List<FActionSelect> actionSelects = page.getActionManager().getSelectActions() ;
		for (int i = 0; i < actionSelects.size(); i ++) {
			actionSelects.get(i).finishWithOutDoListener();
		}
		page.getActionManager().remoteRedoAction() ;
	}
	
	/**
	 * Builds a remote delete for the graphic ids in g and closes the first selection whose
	 * checkEqualAction accepts g. It then runs start, doing and finish back to back and pushes the
	 * finished action; data.s is never read.
	 */
	private void doingWithActionDelete(HandlerMessage msg) {
		ActionDeleteData data = (ActionDeleteData)msg.data ;
		FPage page = pageManager.getPageById(data.p);
		FActionDelete deleteAction = new FActionDelete(data.i, page);
		deleteAction.change2RemoteAction();
		List<FActionSelect> selectActions = page.getActionManager().getSelectActions();
		List<FGraphic> tobeDeletedGraphics = new ArrayList<FGraphic>();
		for (int i = 0; i < data.g.size(); i ++) {
			FGraphic selectedG = page.getGraphicManager().getGraphic(data.g.get(i));
			// Unknown ids are skipped, so the delete may cover fewer graphics than g lists; even
			// an empty list still yields a pushed action.
			if (selectedG != null) {
				tobeDeletedGraphics.add(selectedG);
			}
		}
		for (int j = 0; j < selectActions.size(); j++) {
			FActionSelect select = selectActions.get(j);
			if (select.checkEqualAction(data.g)) {
				select.finish(null);
				// Only the first matching selection is closed, and through finish, which unlike
				// finishWithOutDoListener is not the no-listener variant.
				break;
			}
		}
		
		deleteAction.setSelectedGraphics(tobeDeletedGraphics);
		deleteAction.start(null);
		deleteAction.doing(null);
		deleteAction.finish(null);
		page.getActionManager().pushAction(deleteAction);
	}
	
	/**
	 * Closes every selection on the page without firing listeners.
	 */
	private void doingWithActionClearSelect(HandlerMessage msg) {
		ActionClearSelectData data = (ActionClearSelectData)msg.data;
		FPage page = pageManager.getPageById(data.p);
		// Loops over a copy, so the loop is unaffected if finishing a selection removes it from
		// the manager's list.
		List<FActionSelect> actionSelects = new ArrayList<FActionSelect>();
		actionSelects.addAll( page.getActionManager().getSelectActions() );
		for (int j = 0; j < actionSelects.size(); j ++) {
			actionSelects.get(j).finishWithOutDoListener();
		}
	}

	/**
	 * Drives a remote transform by state: 0 starts it, 1 applies the matrix from loadMatrix, and 2
	 * writes each graphic's own matrix and finishes. The first message for an id creates the
	 * action, takes over a local selection that matches g, and pushes it.
	 */
	private void doingWithActionTransform(HandlerMessage msg) {
		ActionTransformData data = (ActionTransformData)msg.data ;
		
		FPage page = pageManager.getPageById(data.p);
		FActionTransform transform = (FActionTransform) page.getActionManager().getAction(data.i);
		// State and selection are set only when the action is created; later messages with this id
		// reuse it unchanged.
		if (transform == null) {
			transform = new FActionTransform(data.i, page);
			transform.change2RemoteAction();
			transform.setState(data.s);
			//没有创建则首先清理其他选择操作
			List<FActionSelect> actionSelects = page.getActionManager().getSelectActions() ;
			for (int i = 0; i < actionSelects.size(); i ++ ) {
				FActionSelect select = actionSelects.get(i);
				// A matching selection passes its graphics and selection UI to the transform;
				// every other selection is closed without listener.
				if (select.checkEqualAction(data.g)) {
					transform.setSelectedGraphic(select.getSelectedGraphics());
					transform.setSelectedUI(select.getGraphicSelectedUI());
					//UI 信息
				} else {
					actionSelects.get(i).finishWithOutDoListener();
				}
			}
			// When the select list is empty at this point, the graphics are resolved from g
			// instead, and ids unknown on the page are skipped.
			if (actionSelects.size() == 0 && data.g != null) {
				List<FGraphic> selectGraphics = new ArrayList<FGraphic>();
				for (int i = 0; i < data.g.size(); i ++) {
					FGraphic selectedG = page.getGraphicManager().getGraphic(data.g.get(i));
					if (selectedG != null) {
						selectGraphics.add(selectedG);
					}
				}
				transform.setSelectedGraphic(selectGraphics);
			}
			page.getActionManager().pushAction(transform);
		}
		if (data.s == 0) {
			transform.start(null);
		} else if (data.s == 1) {
			transform.doing(data.loadMatrix());
		} else if (data.s == 2) {
			// A finish message without ids returns before finish() is called on the transform.
			if ( data.g == null ) {
				return ;
			}
			for (int i = 0; i < data.g.size(); i ++) {
				String selectedGraphicId = data.g.get(i);
				FGraphic selectedG = page.getGraphicManager().getGraphic(selectedGraphicId);
				if (selectedG != null) {
					// loadGTMMatrix(i) follows the position in g, so matrix i belongs to the i-th
					// id; an unknown id is skipped without shifting that pairing.
					selectedG.setTransform(data.loadGTMMatrix(i));
				}
			}
			// Here the total matrix is set after finish, whereas doingWithActionTransformAll sets
			// it before.
			transform.finish(null);
			//设置transform 的总矩阵
			transform.setTotalMatrix(data.loadMatrix());
		}
	}
	
	/**
	 * Same state handling as doingWithActionTransform, but every message, whatever its state,
	 * first closes all selections and empties the manager's select list. A new action takes its
	 * graphics straight from g instead of from a selection.
	 */
	private void doingWithActionTransformAll(HandlerMessage msg) {
		ActionTransformAllData data = (ActionTransformAllData)msg.data ;
		FPage page = pageManager.getPageById(data.p);
		
		FActionTransformAll transformAll = (FActionTransformAll) page.getActionManager().getAction(data.i);
		
		// Loops over a copy so that finishing selections cannot disturb the iteration.
		List<FActionSelect> actionSelects = new ArrayList<FActionSelect>();
		actionSelects.addAll( page.getActionManager().getSelectActions() );
		for (int i = 0; i < actionSelects.size(); i ++) {
			actionSelects.get(i).finishWithOutDoListener();
		}
		// Clearing the live list afterwards removes any entries that finishing left behind.
		page.getActionManager().getSelectActions().clear();
		if(transformAll == null){
			transformAll = new FActionTransformAll(data.i, page);		
			transformAll.change2RemoteAction();
			transformAll.setState(data.s);
			// Without g the new action gets no graphic list.
			if( data.g != null){
				List<FGraphic> graphics = new ArrayList<FGraphic>();
				for (int i = 0; i < data.g.size(); i ++) {
					FGraphic selectedG = page.getGraphicManager().getGraphic(data.g.get(i));
					if (selectedG != null) {
						graphics.add(selectedG);
					}
				}
				transformAll.setSelectedGraphics(graphics);
			}
			page.getActionManager().pushAction(transformAll);
		}
		
		if(data.s == 0){
			transformAll.start(null);
		}else if(data.s == 1){
			transformAll.doing(data.loadMatrix());
		}else if (data.s == 2) {
			if ( data.g == null ) {
				return ;
			}
			for (int i = 0; i < data.g.size(); i ++) {
				String selectedGraphicId = data.g.get(i);
				FGraphic selectedG = page.getGraphicManager().getGraphic(selectedGraphicId);
				if (selectedG != null) {
					selectedG.setTransform(data.loadGTMMatrix(i));
				}
			}
			// The total matrix is set before finish here, the opposite order to
			// doingWithActionTransform.
			transformAll.setTotalMatrix(data.loadMatrix());
			transformAll.finish(null);
		}	
	}

	/**
	 * Mirrors a remote selection. A local selection that matches g is kept and all others are
	 * closed without listener. If none matched, a new remote select action is generated, started
	 * and moved to doing, and the found graphics are marked selected and attached; the action is
	 * left open.
	 */
	private void doingWithActionSelect(HandlerMessage msg) {
		ActionSelectData data = (ActionSelectData) msg.data ;
		FPage page = pageManager.getPageById(data.p);
		List<FActionSelect> actionSelects = page.getActionManager().getSelectActions() ;
		boolean selfHasSelected = false ;
		for (int i = 0; i < actionSelects.size(); i ++ ) {
			FActionSelect select = actionSelects.get(i);
			if (select.checkEqualAction(data.g)) {
				selfHasSelected = true ;
			} else {
				select.finishWithOutDoListener();
			}
		}
		//如果本地已经在当前页选择了这些图形了，不再重复创建
		if (selfHasSelected) {
			return ;
		}
		FActionSelect action = (FActionSelect) page.generateAction(9);
		action.change2RemoteAction();
		action.start(null);
		action.doing(null);
		List<FGraphic> selectedGraphics = new ArrayList<FGraphic>() ;
		// Ids unknown on this page are skipped; each graphic found gets its selected flag set
		// directly.
		for (int i = 0; i < data.g.size(); i ++) {
			String selectedGraphicId = data.g.get(i);
			FGraphic selectedG = page.getGraphicManager().getGraphic(selectedGraphicId);
			if (selectedG != null) {
				selectedGraphics.add(selectedG);
				selectedG.setSelect(true);
			}
		}
		action.setSelectedGraphics(selectedGraphics);
	}
	
	/**
	 * Rebuilds the whole whiteboard from the join snapshot. It clears all pages and stores
	 * data.iwdId as selfId in the conference data. Each page is then recreated with scale,
	 * background image, graphics and action history, and its current action index is restored.
	 * Last come the grid color and the switch to data.pageIndex.
	 */
	private void doingWithEnterWhiteboard(HandlerMessage msg) {
		// Clearing first makes a repeated join replace the existing pages instead of merging into
		// them.
		pageManager.clear();
		WhiteboardData data = (WhiteboardData)msg.data;
		GlobalDatas.getInstance().conference.iwbData.selfId = data.iwdId ;
		for (int i = 0; i < data.pages.size(); i ++) {
			PageData pageData = data.pages.get(i);
			FPage page = pageManager.newPageById(pageData.index, true);
			page.updatePanelScale(pageData.scaleFactor);
			// A layout type, when present, is set before the size and URL; onCreatePage never sets
			// one.
			if (pageData.bgImg != null && !pageData.bgImg.equals("")) {
				if (pageData.layoutType != null) {
					page.getBitmapDrawable().setLayoutType(pageData.layoutType);
				}
				page.getBitmapDrawable().setSize(PointScaleUtil.WINDOW_WIDTH, 
						PointScaleUtil.WINDOW_HEIGHT);
				page.getBitmapDrawable().setBitmapUrl(pageData.bgImg);
				page.getBitmapDrawable().reload();
			}
			// Graphics are built before actions because each rebuilt action looks up its graphics
			// by id on this page.
			for (int j = 0; j < pageData.graphics.size(); j ++) {
				GraphicData graphicData = pageData.graphics.get(j);
				if (graphicData == null) {
					continue ;
				}
				if (graphicData instanceof GraphicPathData) {
					GraphicPathData data2 = (GraphicPathData)graphicData ;
					FGraphicPath g = new FGraphicPath(data2.id);
					// pt > 0 turns on the brush, and delete > 0 keeps the graphic in the list but
					// flagged invalid.
					g.setUseBrush(data2.pt > 0);
					g.setStrokeSize(data2.loadPaintSize());
					g.setPaintColor(data2.loadPaintColor());
					g.setPointList(data2.loadGraphicPathPoints());
					g.setInvalidate(graphicData.delete > 0);
					g.setTransform(data2.loadMatrix());
					// push2Index keeps the saved index i, so the list order follows the snapshot.
					page.getGraphicManager().push2Index(g, graphicData.i);
				} else if (graphicData instanceof GraphicPicData) {
					GraphicPicData data2 = (GraphicPicData)graphicData ;
					FGraphicPic g = new FGraphicPic(data2.id);
					g.setInvalidate(graphicData.delete > 0);
					g.setTransform(data2.loadMatrix());
					g.setUrl(data2.a, true);
					g.attachPage(page);
					page.getGraphicManager().push2Index(g, data2.i);
				} else if (graphicData instanceof GraphicTextData) {
					GraphicTextData data2 = (GraphicTextData) graphicData ;
					FGraphicText g = new FGraphicText(data2.id);
					g.setInvalidate(graphicData.delete > 0);
					g.setTransform(data2.loadMatrix());
					g.setGraphicData(data2);
					page.getGraphicManager().push2Index(g, data2.i);
				}
			}
			//创建页面实例外还需要添加每页对应的操作问题，用于undo操作
			for (int j = 0; j < pageData.optQue.size(); j++) {
				ActionData actionData = pageData.optQue.get(j);
				if (actionData == null) {
					continue ;
				}
				// Only five action types are rebuilt: draw path, draw picture, transform, delete
				// and transform-all. Null entries and any other ActionData subtype are skipped.
				if (actionData instanceof ActionDrawPathData) {
					//首先创建数据
					ActionDrawPathData data2 = (ActionDrawPathData)actionData ;
					FActionDrawPath action = new FActionDrawPath(actionData.i, page);
					// Draw-path actions keep the saved state, while picture actions are forced to
					// the finished state.
					action.setState(actionData.s);
					FGraphic tobeAttachedGraphic = 
							page.getGraphicManager().getGraphic(data2.gids.get(0));
					// A draw action whose first graphic id is not on the page is not added to the
					// history.
					if (tobeAttachedGraphic != null) {
						action.attachGraphic(tobeAttachedGraphic);
						action.change2RemoteAction() ;
						page.getActionManager().addAction(action);
					}
				} else if (actionData instanceof ActionDrawPicData) {
					ActionDrawPicData data2 = (ActionDrawPicData)actionData ;
					FActionDrawPic action = new FActionDrawPic(data2.i, page);
					action.change2RemoteAction();
					action.setState(FActionState.FSTATE_FINISH);
					FGraphicPic tobeAttachedGraphic = 
							(FGraphicPic) page.getGraphicManager().getGraphic(data2.gids.get(0));
					if (tobeAttachedGraphic != null) {
						action.attachGraphicPic(tobeAttachedGraphic);
						action.setPosition(data2.x, data2.y);
						action.setBitmapSize(data2.width, data2.height);
						page.getActionManager().addAction(action);
					}
				} else if (actionData instanceof ActionTransformData) {
					ActionTransformData data2 = (ActionTransformData)actionData ;
					FActionTransform action = new FActionTransform(data2.i, page);
					action.change2RemoteAction();
					List<FGraphic> selectedGraphics = new ArrayList<FGraphic>();
					if (data2.g != null) {
						for (int k = 0; k < data2.g.size(); k ++) {
							String selectedGraphicId = data2.g.get(k);
							FGraphic selectedG = page.getGraphicManager().getGraphic(selectedGraphicId);
							if (selectedG != null) {
								selectedGraphics.add(selectedG);
							}
						}
						action.setSelectedGraphic(selectedGraphics);
					}
					// The total matrix is set only when m is present; transform actions are added
					// even if none of their graphics are found.
					if (data2.m != null) {
						action.setTotalMatrix(data2.loadMatrix());
					}
					page.getActionManager().addAction(action);
				} else if (actionData instanceof ActionDeleteData) {
					ActionDeleteData data2 = (ActionDeleteData)actionData ;
					FActionDelete action = new FActionDelete(data2.i, page);
					action.change2RemoteAction();
					List<FGraphic> selectedGraphics = new ArrayList<FGraphic>();
					if (data2.g != null) {
						for (int k = 0; k < data2.g.size(); k ++) {
							String selectedGraphicId = data2.g.get(k);
							FGraphic selectedG = page.getGraphicManager().getGraphic(selectedGraphicId);
							if (selectedG != null) {
								selectedGraphics.add(selectedG);
							}
						}
						action.setSelectedGraphics(selectedGraphics);
					}
					page.getActionManager().addAction(action);
				} else if (actionData instanceof ActionTransformAllData) {
					ActionTransformAllData data2 = (ActionTransformAllData)actionData ;
					FActionTransformAll action = new FActionTransformAll(data2.i, page);
					action.change2RemoteAction();
					List<FGraphic> selectedGraphics = new ArrayList<FGraphic>();
					if (data2.g != null) {
						for (int k = 0; k < data2.g.size(); k ++) {
							String selectedGraphicId = data2.g.get(k);
							FGraphic selectedG = page.getGraphicManager().getGraphic(selectedGraphicId);
							if (selectedG != null) {
								selectedGraphics.add(selectedG);
							}
						}
						action.setSelectedGraphics(selectedGraphics);
					}
					if (data2.m != null) {
						action.setTotalMatrix(data2.loadMatrix());
					}
					page.getActionManager().addAction(action);
				}
			}
			//设置当前页对应的操作索引
			page.getActionManager().setCurrentActiveAction(pageData.optIndex);
		}
		// The cast expects an FBackgroundDrawable, and data.bgcolor must be a string that
		// Color.parseColor accepts.
		FBackgroundDrawable bgDrawable = (FBackgroundDrawable) whiteboard.getBackgroundDrawable() ;
		bgDrawable.setGridBackgroundColor(Color.parseColor(data.bgcolor));
		//最后设置显示和当前的页
		pageManager.selectPageById(data.pageIndex, true);
	}

	/**
	 * Streams a remote stroke. State 0 creates the action and its path graphic, registers both,
	 * and applies the points. State 1 feeds more points to the existing action and state 2
	 * finishes it; both do nothing for an unknown id.
	 */
	private void doingWithActionDrawPath(HandlerMessage msg) {
		ActionDrawPathData data = (ActionDrawPathData)msg.data ;
		if (data.s == 0) {
			FPage page = pageManager.getPageById(data.p);
			FActionDrawPath action = new FActionDrawPath(data.i, page);
			// The owner is resolved from the sender's iwb value by the conference proxy, here and
			// again on every state-1 message.
			action.setActionOwner(
					GlobalDatas.getInstance().conference.wsProxy.getIWBUserName(
							data.iwb));
			action.setIsOpenBrush(data.pt > 0);
			action.setState(data.s);
			action.setColor(data.loadStrokeColor());
			action.setStrokeSize(data.loadStrokeSize());
			action.change2RemoteAction();
			// The path graphic takes the first id in g and is inserted at index gIndex.
			FGraphicPath g = new FGraphicPath(data.g.get(0));
			g.setUseBrush(data.pt > 0);
			FDrawable bgDrawable = whiteboard.getBackgroundDrawable();
			if (bgDrawable != null && bgDrawable instanceof FBackgroundDrawable) {
				g.setBackgroundColor(((FBackgroundDrawable)bgDrawable).getGridBackgroundColor());
			}
			action.attachGraphic(g);
			page.getGraphicManager().push2Index(g, data.gIndex);
			page.getActionManager().pushAction(action);
			List<GraphicPathPoint> pp = data.loadGraphicPathPoint();
			// The first point starts the stroke and the rest continue it; with three points this
			// calls start(p0), doing(p1), doing(p2).
			for (int i = 0; i < pp.size(); i++) {
				if (i == 0) {
					action.start(pp.get(i));
				} else {
					action.doing(pp.get(i));
				}
			}
		} else if (data.s == 1){
			FPage page = pageManager.getPageById(data.p);
			FActionDrawPath action = (FActionDrawPath) page.getActionManager().getAction(data.i);
			if (action != null) {
				action.setActionOwner(
						GlobalDatas.getInstance().conference.wsProxy.getIWBUserName(
								data.iwb));
			}
			
			List<GraphicPathPoint> pp = data.loadGraphicPathPoint();
			// The null check sits in the loop condition, so an unknown action consumes no points.
			for (int i = 0; action != null && i < pp.size(); i ++) {
				action.doing(pp.get(i));
			}
		} else if (data.s == 2) {
			// completely finish.
			FPage page = pageManager.getPageById(data.p);
			FActionDrawPath action = (FActionDrawPath) page.getActionManager().getAction(data.i);
			if (action != null) {
				action.finish(null);
			}
		}
	}
	
	/**
	 * Builds a text graphic from a raw map rather than a typed payload. Numeric fields are unboxed
	 * from Integer, m fills a six-entry matrix, texts become lines, and styles attach to lines by
	 * position. The graphic is placed on the page named by p, at index i or at the end, and a
	 * redraw is requested.
	 */
	private void doingWithActionNewText(HandlerMessage msg) {
		HashMap body = (HashMap)msg.data ;
		
		GraphicTextData data = new GraphicTextData() ;
		data.id = (String)body.get("id");
		data.pc = (String)body.get("pc");
		// These keys are unboxed with no presence check, so each must arrive as an Integer.
		data.ps = (Integer)body.get("ps");
		data.delete = (Integer)body.get("delete");
		data.i = (Integer)body.get("i");
		data.pa = (Integer)body.get("pa");
		
		data.w = (Integer)body.get("w");
		data.h = (Integer)body.get("h");
		
		data.bg = (String)body.get("bg");
		
		data.t = 9 ;
		int x = (Integer)body.get("x");
		int y = (Integer)body.get("y");
		data.x = x ;
		data.y = y ;
				
		if (body.containsKey("m")) {
			JSONArray matrixArray = (JSONArray)body.get("m");
			// A shorter array leaves the remaining entries 0 and values past six are ignored;
			// [1,0,0,1,5] sets entries 0 to 4 and leaves entry 5 at 0.
			data.m = new float[6];
			for (int i = 0; i < matrixArray.size() && i < data.m.length; i ++) {
				data.m[i] = matrixArray.getFloat(i);
			}
		}
		
		if (body.containsKey("texts")) {
			JSONArray textsArray = (JSONArray)body.get("texts");
			for (int i = 0; i < textsArray.size(); i ++) {
				String textString = textsArray.getString(i);
				GraphicTextData.Text text = new GraphicTextData.Text();
				text.text = textString;
				data.texts.add(text);
			}
		}
		
		if (body.containsKey("styles")) {
			JSONArray stylesArray = (JSONArray)body.get("styles");
			// Styles pair with lines by index: with 3 texts and 5 styles only the first 3 are
			// used, and a null style entry leaves that line without a style.
			for (int i = 0; i < stylesArray.size() && i < data.texts.size(); i ++) {
				GraphicTextData.Text text = data.texts.get(i);
				JSONObject styleObject = stylesArray.getJSONObject(i);
				if (styleObject != null) {
					GraphicTextData.TextStyle style = new GraphicTextData.TextStyle();
					if (styleObject.containsKey("fill")) {
						style.fill = styleObject.getString("fill");
					}
					if (styleObject.containsKey("fontFamily")) {
						style.fontFamily = styleObject.getString("fontFamily");
					}
					if (styleObject.containsKey("fontSize")) {
						style.fontSize = styleObject.getInteger("fontSize");
					}
					if (styleObject.containsKey("fontWeight")) {
						style.fontWeight = styleObject.getInteger("fontWeight");
					}
					if (styleObject.containsKey("textAlign")) {
						style.textAlign = styleObject.getString("textAlign");
					}
					text.style = style ;
				}				
			}
		}
		
		FPage page = null;
		//寻找合适的画布加入图形
		if (body.containsKey("p")) {
			int pageId = (Integer)body.get("p");
			page = whiteboard.getPageManager().getPageById(pageId);
		}
		if (page == null) {
			return ;
		}
		FGraphicText text = new FGraphicText(data.id);
		text.setGraphicData(data);
		// Without i the text is appended: on a page holding 4 graphics it goes to index 4.
		if(body.containsKey("i")){
			int index=(Integer)body.get("i");
			page.getGraphicManager().push2Index(text, index);
		}else{
			page.getGraphicManager().push2Index(text, page.getGraphicManager().getGraphics().size());
		}
		//请求绘制当前文字操作
		page.requestDraw(FDrawRequestUpdateData.
				constructDrawRequestDrawData(
						FDrawRequestData.DRAWLAYER1, 
						0));
	}

	/**
	 * Applies an incremental edit to an existing text graphic. Optional bg, w, h and txtlength go
	 * into a GraphicTextChangeData, together with per-line entries from txts and styles keyed by
	 * line number as a string. The result is passed to updateGraphicData and a redraw is
	 * requested.
	 */
	private void doingWithActionTextChange(HandlerMessage msg) {
		HashMap body = (HashMap)msg.data ;
		
		FPage page = null;
		//寻找合适的画布
		if (body.containsKey("p")) {
			int pageId = (Integer)body.get("p");
			page = whiteboard.getPageManager().getPageById(pageId);
		}
		if (page == null) {
			return ;
		}
		
		FGraphicText graphicText = null;
		if (body.containsKey("g")) {
			String gid = (String) body.get("g");
			// The cast expects the id to name a text graphic; an unknown id returns without
			// change.
			graphicText = (FGraphicText) page.getGraphicManager().getGraphic(gid);
		}
		if (graphicText == null) {
			return ;
		}
		
		GraphicTextChangeData changeData = new GraphicTextChangeData();
		if (body.containsKey("bg")) {
			changeData.bg = (String)body.get("bg") ;
		}
		if (body.containsKey("w")) {
			changeData.w = (Integer)body.get("w");
		}
		if (body.containsKey("h")) {
			changeData.h = (Integer)body.get("h");
		}
		if (body.containsKey("txtlength")) {
			changeData.textLength = (Integer)body.get("txtlength");
		}
		if (body.containsKey("txts")) {
			// Each txts entry maps a line number to [state, content]; {"2": [1, "abc"]} gives
			// textLine 2, changeState 1 and content "abc". The content is kept as the raw object.
			Map<String, Object> txtsMap = ((JSONObject) body.get("txts")).getInnerMap();
			for (Map.Entry<String, Object> entry : txtsMap.entrySet()) {
				GraphicTextChangeData.TxtChangeInfo changeInfo = new GraphicTextChangeData.TxtChangeInfo();
				JSONArray txtJsonArray = (JSONArray) entry.getValue();
				// Integer.parseInt throws NumberFormatException for a key that is not a decimal
				// number.
				changeInfo.textLine = Integer.parseInt(entry.getKey());
				changeInfo.changeState = (Integer)txtJsonArray.getInteger(0);
				changeInfo.changeContent = txtJsonArray.get(1);
				changeData.changeInfoList.add(changeInfo);
			}
		}
		if (body.containsKey("styles")) {
			Map<String, Object> stylesMap = ((JSONObject) body.get("styles")).getInnerMap();
			for (Map.Entry<String, Object> entry : stylesMap.entrySet()) {
				GraphicTextChangeData.StyleChangeInfo styleChangeInfo = new GraphicTextChangeData.StyleChangeInfo();
				JSONArray styleChangeArray = (JSONArray) entry.getValue();
				styleChangeInfo.textLine = Integer.parseInt(entry.getKey());
				styleChangeInfo.changeState = (Integer) styleChangeArray.getInteger(0);
				// State 1 carries a style object and state 2 an integer; entries with any other
				// state are dropped.
				if (styleChangeInfo.changeState == 1) {
					GraphicTextData.TextStyle style = new GraphicTextData.TextStyle();
					JSONObject styleJsonObject = styleChangeArray.getJSONObject(1);
					// A null style object takes the continue before the add, so that entry does
					// not reach styleChangeInfoList.
					if (styleJsonObject == null) {
						styleChangeInfo.changeContent = style;
						continue ;
					}
					if (styleJsonObject.containsKey("fill")) {
						style.fill = styleJsonObject.getString("fill");
					}
					if (styleJsonObject.containsKey("fontFamily")) {
						style.fontFamily = styleJsonObject.getString("fontFamily");
					}
					if (styleJsonObject.containsKey("fontSize")) {
						style.fontSize = styleJsonObject.getInteger("fontSize");
					}
					if (styleJsonObject.containsKey("fontWeight")) {
						style.fontWeight = styleJsonObject.getInteger("fontWeight");
					}
					if (styleJsonObject.containsKey("textAlign")) {
						style.textAlign = styleJsonObject.getString("textAlign");
					}
					styleChangeInfo.changeContent = style;
					changeData.styleChangeInfoList.add(styleChangeInfo);
				} else if (styleChangeInfo.changeState == 2) {
					styleChangeInfo.changeContent = styleChangeArray.getInteger(1);
					changeData.styleChangeInfoList.add(styleChangeInfo);
				}
			}
		}
		graphicText.updateGraphicData(changeData);
		
		//请求绘制当前文字操作
		page.requestDraw(FDrawRequestUpdateData.
				constructDrawRequestDrawData(
						FDrawRequestData.DRAWLAYER1, 
						FDrawRequestData.DRAWLAYER1));
	}

	/**
	 * Marks the graphic g on page p invalid instead of removing it, then requests a redraw. The
	 * redraw runs whenever g is present, even for an unknown id, and without p or for an unknown
	 * page nothing happens.
	 */
	private void doingWithActionTextDelete(HandlerMessage msg) {
		Map body = (Map)msg.data ;
		FPage page = null;
		//寻找合适的画布
		if (body.containsKey("p")) {
			int pageId = (Integer)body.get("p");
			page = whiteboard.getPageManager().getPageById(pageId);
		}
		if (page == null) {
			return ;
		}
		if (body.containsKey("g")) {
			String graphicId = (String)body.get("g");
			FGraphic graphicText = page.getGraphicManager().getGraphic(graphicId);
			if (graphicText != null) {
				graphicText.setInvalidate(true);
			}
			//请求绘制当前文字操作
			page.requestDraw(FDrawRequestUpdateData.
					constructDrawRequestDrawData(
							FDrawRequestData.DRAWLAYER1, 
							FDrawRequestData.DRAWLAYER1));
		}
	}
}
