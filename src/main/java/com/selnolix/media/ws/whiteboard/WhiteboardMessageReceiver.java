/*
 * Receives websocket messages for the whiteboard, turns each recognised action into a
 * HandlerMessage and passes it to the registered handlers through dispatchHandlerMsg2Handlers
 * inherited from WSMessgeReceiver. Drawing, selection, transform, delete and erase messages get a
 * numeric "t" written into their body and are then parsed by the shared ActionDataParaser. Undo,
 * redo and page messages are built by hand, and status, background and text messages pass the raw
 * body on. The first address given to setRecieveAddresses is also stamped on outgoing messages, so
 * it must be set before sendWhiteBoardMessage or reqeustChangeBGImage is called.
 */
package com.selnolix.media.ws.whiteboard;

import android.util.Log;

import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSMessgeReceiver;
import com.selnolix.media.ws.WSProxy;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.media.ws.whiteboard.data.WhiteboardData;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.dataparaser.PageParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.WhiteboardParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.action.ActionDataParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.action.ActionDataParaserProxy;
import com.selnolix.media.ws.whiteboard.dataparaser.graphic.GraphicDataParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.graphic.GraphicDataParaserProxy;

import java.util.HashMap;
import java.util.Map;

public class WhiteboardMessageReceiver extends WSMessgeReceiver {

	private static final String TAG="WhiteboardMessageReceiver";
	
	/**
	 * Carries the full whiteboard state, which is parsed with whiteboardParaser rather than the
	 * action parser.
	 */
	public static final String WSMSG_ONJOINWHITEBOARD="onJoinIWB";
	
	//绘图响应 data type:action data
	public static final String WSMSG_REMOTEDRAW="onRemotedraw";
	/**
	 * Every websocket action and its handler action share one string, so handlers see the server's
	 * name unchanged; drawing alone has a second handler action, picked by the body's t value.
	 */
	public static final String HANDLERMSG_REMOTEDRAW="onRemotedraw";
	public static final String HANDLERMSG_REMOTEDRAWPIC="onRemotedrawpic";
	
	//擦除响应(划线或矩形)
	public static final String WSMSG_REMOTERECTERASURE="onRemotererasure";
	/**
	 * Stroke erasing and rectangle erasing both arrive under this single action.
	 */
	public static final String HANDLERMSG_REMOTERECTERASURE="onRemotererasure"; 
	
	//选择对象响应
	public static final String WSMSG_REMOTESELECT="onRemoteselect";
	public static final String HANDLERMSG_REMOTESELECT="onRemoteselect";
	
	//清除选择
	public static final String WSMSG_REMOTECLEARSELECT="onRemoteclearSelect";
	public static final String HANDLERMSG_REMOTECLEARSELECT="onRemoteclearSelect";
	
	//单个对象操作响应(缩放，移动)
	public static final String WSMSG_REMOTETRANSFORM="onRemotetransform";
	public static final String HANDLERMSG_REMOTETRANSFORM="onRemotetransform";
	//所有对象操作响应 (缩放，移动)
	public static final String WSMSG_REMOTETRANSFORMALL="onRemotetransformAll";
	public static final String HANDLERMSG_REMOTETRANSFORMALL="onRemotetransformAll";
	
	//删除选定对象响应
	public static final String WSMSG_REMOTEDELTE="onRemotedelete";
	public static final String HANDLERMSG_REMOTEDELETE="onRemotedelete";
	
	//撤销响应
	public static final String WSMSG_REMOTEUNDO="onRemoteundo";
	public static final String HANDLERMSG_REMOTEUNDO="onRemoteundo";
	//重做响应
	public static final String WSMSG_REMOTEREDO="onRemoteredo";
	public static final String HANDLERMSG_REMOTEREDO="onRemoteredo";
	
	//创建页面响应
	public static final String WSMSG_ONCREATEPAGE="onCreatePage";
	public static final String HANDLERMSG_ONCREATEPAGE="onCreatePage";
	//切换页面响应
	public static final String WSMSG_ONSWITCHPAGE="onSwitchPage";
	public static final String HANDLERMSG_ONSWITCHPAGE="onSwitchPage";
	//删除页面响应
	public static final String WSMSG_ONDELETEPAGE="onDeletePage";
	public static final String HANDLERMSG_ONDELETEPAGE="onDeletePage";
	
	//更改透明背景响应
	public static final String WSMSG_ONREMOTECHANGEBG="onRemotechangeTBG";
	/**
	 * The transparent-background and image-background changes use separate actions, and both
	 * forward the raw body.
	 */
	public static final String HANDLERMSG_ONREMOTEBGCHANGE="onRemotechangeTBG";
	//更改图片背景响应
	public static final String WSMSG_ONREMOTECHANGEIMGBG="onRemotechangeBGImg";
	public static final String HANDLERMSG_ONREMOTECHANGEIMGBG="onRemotechangeBGImg";
	
	//响应新的操作失败
	public static final String WSMSG_ONERRORACTION="new_opt_failed";
	/**
	 * Failure, force-stop and timeout notices are forwarded without parsing.
	 */
	public static final String HANDLERMSG_ONERRORACTION="new_opt_failed";
	
	//操作被强制终止
	public static final String WSMSG_ONFORCESTOPACTION="opt_forcestop";
	public static final String HANDLERMSG_ONFORCESTOPACTION="opt_forcestop";
	
	//操作超时
	public static final String WSMSG_ONACTIONTIMEOUT="opt_outtime";
	public static final String HANDLERMSG_ONACTIONTIMEOUT="opt_outtime";
	
	//页面缩放成功
	public static final String WSMSG_ONPAGESCALED="onPageScaled";
	public static final String HANDLERMSG_ONPAGESCALED="onPageScaled";

	//新建文字
	public static final String HANDLERMSG_ONREMOTETEXTNEW="onRemotetxt_n";
	/**
	 * The three text actions pass the raw body map to handlers without building any data object.
	 */
	public static final String WSMSG_ONREMOTETEXTNEW="onRemotetxt_n";

	//更改文字
	public static final String HANDLERMSG_ONREMOTETEXTCHANGE="onRemotetxt_c";
	public static final String WSMSG_ONREMOTETEXTCHANGE="onRemotetxt_c";

	//删除文字
	public static final String HANDLERMSG_ONREMOTETEXTDELETE="onRemotetxt_d";
	public static final String WSMSG_ONREMOTETEXTDELETE="onRemotetxt_d";
	
	//创建页面失败
	public static final String HANDLERMSG_ONCREATEPAGEFAILED="onCreatePageFailed";
	public static final String WSMSG_ONCREATEPAGEFAILED="onCreatePageFailed";

	/**
	 * Handler action for the parsed whiteboard state. It is dispatched between the ONJOINIWBSTART
	 * and ONJOINIWBEND markers.
	 */
	public static final String HANDLERMSG_ONJOINIWB="onJoinIWB";
	
	public static final String HANDLERMSG_ONJOINIWBSTART="onJoinIWBStart";
	public static final String HANDLERMSG_ONJOINIWBEND="onJoinIWBEnd";

	/**
	 * Outgoing destination. It stays empty until setRecieveAddresses runs, so any message sent
	 * before then carries an empty address.
	 */
	private String whiteboardArress="";
	protected WSProxy wsProxy;
	
	/**
	 * The parsers are chained: pageParaser is handed these same action and graphic parser
	 * instances, and whiteboardParaser wraps pageParaser.
	 */
	protected GraphicDataParaser graphicDataParaser=new GraphicDataParaserProxy();
	protected ActionDataParaser actionDataParaser=new ActionDataParaserProxy();
	protected PageParaser pageParaser=new PageParaser(actionDataParaser, graphicDataParaser);
	protected WhiteboardParaser whiteboardParaser=new WhiteboardParaser(pageParaser);
	
	/**
	 * The proxy is used only by sendWhiteBoardMessage for sending; the constructor itself sends
	 * nothing.
	 */
	public WhiteboardMessageReceiver(WSProxy wsProxy) {
		this.wsProxy=wsProxy;
	}

	/**
	 * Keeps the superclass handling of the addresses and takes the first entry as the whiteboard
	 * address. An empty array throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void setRecieveAddresses(String[] addresses) {
		super.setRecieveAddresses(addresses);
		whiteboardArress=addresses[0];
	}

	public String getWhiteboardAddress(){
		return whiteboardArress;
	}
	
	/**
	 * Overwrites any address already on the message with the whiteboard address before handing it
	 * to the proxy.
	 */
	public void sendWhiteBoardMessage(WSMessage msg){
		msg.address=whiteboardArress;
		wsProxy.sendMessage(msg);
		
	}
	
	/**
	 * Compares msg.action against each known action in turn. The first match builds and dispatches
	 * a HandlerMessage and returns the dispatch result; the join branch instead always returns
	 * false. Branches that write t change the caller's body map, which must therefore be mutable.
	 */
	@Override
	public boolean onMessage(WSMessage msg) {
		// receiveAddresses.get(0) here requires that at least one receive address has been set.
		Log.d(TAG,"got whiteboard message::::::"+msg.action+":"+receiveAddresses.get(0));
		if(msg.action.equals(WSMSG_ONJOINWHITEBOARD)){
			// Handlers receive a start marker, then the parsed state, then an end marker, in that
			// order. None of the three dispatch results affect the return value.
			HandlerMessage startMsg=new HandlerMessage();
			startMsg.action=HANDLERMSG_ONJOINIWBSTART;
			dispatchHandlerMsg2Handlers(startMsg);
			WhiteboardData whiteboardData=whiteboardParaser.parase(msg.body);
			HandlerMessage handlerMsg=new HandlerMessage();
			handlerMsg.action=HANDLERMSG_ONJOINIWB;
			handlerMsg.data=whiteboardData;
			dispatchHandlerMsg2Handlers(handlerMsg);
			HandlerMessage endMsg=new HandlerMessage();
			endMsg.action=HANDLERMSG_ONJOINIWBEND;
			dispatchHandlerMsg2Handlers(endMsg);
			return false;
		}
		else if (msg.action.equals(WSMSG_REMOTEDRAW)) {
			HandlerMessage handlerMsg=new HandlerMessage();
			// Maps the incoming t onto the parser's type. For example, t=0 becomes 2 with the draw
			// action, t=1 becomes 21 with the picture action, and t=5 becomes 2 with the draw
			// action. With no t key the body is parsed as it is, and handlerMsg.action is left
			// unset.
			if(msg.body.containsKey("t")){
				// The cast needs t to be an Integer; any other boxed type throws
				// ClassCastException.
				int t=(Integer) msg.body.get("t");
				if(t==0){
					msg.body.put("t", 2);
					handlerMsg.action=HANDLERMSG_REMOTEDRAW;
				}else if(t==1){
					msg.body.put("t", 21);
					handlerMsg.action=HANDLERMSG_REMOTEDRAWPIC;
				}else{
					handlerMsg.action=HANDLERMSG_REMOTEDRAW;
					msg.body.put("t", 2);
				}
			}
			// Parsing comes after t is rewritten, so the parser sees the mapped type, not the
			// value the server sent.
			handlerMsg.data = actionDataParaser.parase(msg.body);
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}

		else if (msg.action.equals(WSMSG_REMOTESELECT)) {
			// Each of these branches overwrites t with a fixed type before parsing, whatever the
			// body held: 9 for select, 20 for clear select, 7 for one-object transform, 8 for
			// transform all, 16 for delete and 3 for erase.
			msg.body.put("t", 9);
			ActionData data = actionDataParaser.parase(msg.body);
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_REMOTESELECT;
			handlerMsg.data = data;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		
		else if (msg.action.equals(WSMSG_REMOTECLEARSELECT)) {
			msg.body.put("t", 20);
			ActionData data = actionDataParaser.parase(msg.body);
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_REMOTECLEARSELECT;
			handlerMsg.data = data;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		else if (msg.action.equals(WSMSG_REMOTETRANSFORM)) {
			// A transform of one object uses type 7, while the transform-all branch below uses 8;
			// both go to the same parser.
			msg.body.put("t", 7);
			ActionData data = actionDataParaser.parase(msg.body);
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_REMOTETRANSFORM;
			handlerMsg.data = data;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		} else if (msg.action.equals(WSMSG_REMOTETRANSFORMALL)) {
			msg.body.put("t", 8);
			ActionData data = actionDataParaser.parase(msg.body);
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_REMOTETRANSFORMALL;
			handlerMsg.data = data;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}

		else if (msg.action.equals(WSMSG_REMOTEDELTE)) {
				// Delete applies to the selected objects and is parsed as type 16.
				msg.body.put("t", 16);
				ActionData data = actionDataParaser.parase(msg.body);
				HandlerMessage handlerMsg = new HandlerMessage();
				handlerMsg.action = HANDLERMSG_REMOTEDELETE;
				handlerMsg.data = data;
				return dispatchHandlerMsg2Handlers(handlerMsg);
		} else if (msg.action.equals(WSMSG_REMOTEUNDO)) {
				// Only p is read from the body, and ActionData is built directly rather than
				// through the parser; redo below works the same way.
				ActionData data = new ActionData();
				data.p = (Integer) msg.body.get("p");
				HandlerMessage handlerMsg = new HandlerMessage();
				handlerMsg.action = HANDLERMSG_REMOTEUNDO;
				handlerMsg.data = data;
				return dispatchHandlerMsg2Handlers(handlerMsg);
		} else if (msg.action.equals(WSMSG_REMOTEREDO)) {
				ActionData data = new ActionData();
				data.p = (Integer) msg.body.get("p");
				HandlerMessage handlerMsg = new HandlerMessage();
				handlerMsg.action = HANDLERMSG_REMOTEREDO;
				handlerMsg.data = data;
				return dispatchHandlerMsg2Handlers(handlerMsg);
		} else if (msg.action.equals(WSMSG_ONCREATEPAGE)) {
				// Page fields are copied by hand. The keys name, index and iwb are read
				// unconditionally, while bgImg, directChangePage and layoutType are set only when
				// present, so PageData's defaults stay in place otherwise.
				PageData data = new PageData();
				data.name = (String) msg.body.get("name");
				data.index = (Integer) msg.body.get("index");	//所在页面索引值
				data.iwb = (Integer) msg.body.get("iwb");
				
				if(msg.body.containsKey("bgImg")){
					data.bgImg=(String) msg.body.get("bgImg");
				}
				if (msg.body.containsKey("directChangePage")) {
					data.directChangePage = (Boolean) msg.body.get("directChangePage");
				}
				
				if (msg.body.containsKey("layoutType")) {
					data.layoutType = (String)msg.body.get("layoutType");
				}
				// optIndex is always -1 for a page created from a remote message.
				data.optIndex = -1;

				HandlerMessage handlerMsg = new HandlerMessage();
				handlerMsg.action = HANDLERMSG_ONCREATEPAGE;
				handlerMsg.data = data;
				return dispatchHandlerMsg2Handlers(handlerMsg);
		}

		else if (msg.action.equals(WSMSG_ONSWITCHPAGE)) {
			// Only the target page p is filled in; every other PageData field keeps its default.
			PageData data = new PageData();
			data.p = (Integer) msg.body.get("p");

			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONSWITCHPAGE;
			handlerMsg.data = data;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}

		// onDeletePage
		else if (msg.action.equals(WSMSG_ONDELETEPAGE)) {
			// A deletion becomes two dispatches: the removed page id as a delete, then toindex as
			// a switch that reuses the switch handler action. For example, toRemovedId 3 and
			// toindex 2 give delete p=3, then switch p=2. Only the second dispatch's result is
			// returned.
			PageData data = new PageData();
			data.p = (Integer) msg.body.get("toRemovedId");
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONDELETEPAGE;
			handlerMsg.data = data;
			dispatchHandlerMsg2Handlers(handlerMsg);

			PageData switchPageData = new PageData();
			switchPageData.p = (Integer) msg.body.get("toindex");
			HandlerMessage switchPageHandlerMsg = new HandlerMessage();
			switchPageHandlerMsg.action = HANDLERMSG_ONSWITCHPAGE;
			switchPageHandlerMsg.data = switchPageData;
			return dispatchHandlerMsg2Handlers(switchPageHandlerMsg);
		} else if (msg.action.equals(WSMSG_REMOTERECTERASURE)) {
				// Erase, for strokes or rectangles alike, is parsed as type 3.
				msg.body.put("t", 3);
				ActionData data = actionDataParaser.parase(msg.body);
				HandlerMessage handlerMsg = new HandlerMessage();
				handlerMsg.action = HANDLERMSG_REMOTERECTERASURE;
				handlerMsg.data = data;
				return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		

		// 白板操作失败
		else if (msg.action.equals(WSMSG_ONERRORACTION)) {
			// The body map itself is handed over as data, so handlers read and cast its keys
			// themselves.
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONERRORACTION;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}

		// 强制终止白板操作
		else if (msg.action.equals(WSMSG_ONFORCESTOPACTION)) {
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONFORCESTOPACTION;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}

		// 白板操作超时
		else if (msg.action.equals(WSMSG_ONACTIONTIMEOUT)) {
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONACTIONTIMEOUT;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		// 远程提示消息
		else if (msg.action.equals("onRemotetip")) {
			// This action has no named constant; the same literal is used for both the incoming
			// and the handler action.
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = "onRemotetip";
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		// 远程透明背景更改
		else if (msg.action.equals(WSMSG_ONREMOTECHANGEBG)) {
			// Transparent-background changes reach handlers as the unparsed body.
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONREMOTEBGCHANGE;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		// 远程图片背景更改
		else if (msg.action.equals(WSMSG_ONREMOTECHANGEIMGBG)) {
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONREMOTECHANGEIMGBG;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		// 页面缩放响应
		else if (msg.action.equals(WSMSG_ONPAGESCALED)) {
			// The page-scale result is forwarded as the raw body without checking its keys.
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONPAGESCALED;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		//文字新建
		else if (msg.action.equals(WSMSG_ONREMOTETEXTNEW)) {
			// New, changed and deleted text all pass the body unchanged under their own handler
			// actions.
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONREMOTETEXTNEW;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		//文字更改
		else if (msg.action.equals(WSMSG_ONREMOTETEXTCHANGE)) {
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONREMOTETEXTCHANGE;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		//文字删除
		else if (msg.action.equals(WSMSG_ONREMOTETEXTDELETE)) {
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONREMOTETEXTDELETE;
			handlerMsg.data = msg.body;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		else if (msg.action.equals(WSMSG_ONCREATEPAGEFAILED)) {
			// No data is attached, so handlers see the HandlerMessage's default data for a failed
			// page creation.
			HandlerMessage handlerMsg = new HandlerMessage();
			handlerMsg.action = HANDLERMSG_ONCREATEPAGEFAILED;
			return dispatchHandlerMsg2Handlers(handlerMsg);
		}
		// An unrecognised action returns true without any dispatch.
		return true;

		
	}

	public void release() {
		
	}
	
	/**
	 * Builds a changeBGImg request for page pageId with the image, layout "l" and layoutType
	 * "full", then sends it to the whiteboard address. No reply is awaited here.
	 */
	public void reqeustChangeBGImage(String imageURL,int pageId){
		WSMessage msg=new WSMessage();
		msg.action="changeBGImg";
		Map<String, Object> bgImgBody=new HashMap<String, Object>();
		bgImgBody.put("p", pageId);
		bgImgBody.put("bgImg",imageURL);
		bgImgBody.put("bglayout", "l");
		bgImgBody.put("layoutType","full");
		msg.body = bgImgBody;
		
		sendWhiteBoardMessage(msg);
	}

}
