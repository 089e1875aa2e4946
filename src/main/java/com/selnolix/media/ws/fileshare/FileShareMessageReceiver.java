/*
 * Bridges file-share and speaking-turn traffic between the websocket proxy and local handlers.
 * Incoming messages are matched on action: init replaces the cached file-share list, submit is
 * parsed into one file entry, and the speaking, rotation and user-left actions forward the raw
 * body, each wrapped in a HandlerMessage and dispatched to the registered handlers, while
 * unmatched actions fall to the whiteboard base class. setConferenceData also replaces the cached
 * list from a conference snapshot. The request methods build outgoing messages on the first
 * receive address, and the start- and stop-speaking requests carry the stored admin token.
 */
package com.selnolix.media.ws.fileshare;

import com.alibaba.fastjson.JSON;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSProxy;
import com.selnolix.media.ws.conference.data.ConferenceData;
import com.selnolix.media.ws.fileshare.data.FileShareData;
import com.selnolix.media.ws.fileshare.data.FileShareListData;
import com.selnolix.media.ws.fileshare.dataparaser.FileShareDataParaser;
import com.selnolix.media.ws.fileshare.dataparaser.FileShareListDataParaser;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageReceiver;
import com.selnolix.whiteboard.network.data.ShareFileInfo;
import com.selnolix.whiteboard.remote.GlobalDatas;

import java.util.HashMap;
import java.util.Map;

public class FileShareMessageReceiver extends WhiteboardMessageReceiver {

    private static final String TAG = "FileShareMessageReceiver";
    //callback handler constant
    public final static String HANDLERMSG_ONINIT = "onInitFileShare";
    public final static String HANDLERMSG_ONSUBMITEFILE = "onSubmitFile";
    public final static String HANDLERMSG_ONSTARTSPEEK = "onStartSpeaking";
    public final static String HANDLERMSG_ONSTOPSPEEK = "onStopSpeaking";
    public final static String HANDLERMSG_ONOPTUSERLEFT = "onOptUserLeft"; //业务操作者退出了
    public final static String HANDLERMSG_ONBGROTATE = "onBgRotate"; //通知各客户端旋转背景
    public final static String HANDLERMSG_ONREQUESTSPEEK = "toSpeaker";
    public final static String HANDLERMSG_ONREQUESTSPEEKRESPONSE = "toSpeaker_resp";
    public final static String HANDLERMSG_ONFILESHAREREST = "onFileShareReset"; //收到资源数据推送消息

    // action constant
    public final static String WSMSG_ONINIT = "onInitFileShare";
    public final static String WSMSG_ONSUBMITEFILE = "onSubmitFile";
    public final static String WSMSG_ONSTARTSPEEK = "onStartSpeaking";
    public final static String WSMSG_ONSTOPSPEERK = "onStopSpeaking";
    public final static String WSMSG_ONOPTUSERLEFT = "onOptUserLeft";
    public final static String WSMSG_ONBGROTATE = "onBgRotate";
    public final static String WSMSG_ONREQUESTSPEEK = "toSpeaker";
    public final static String WSMSG_ONREQUESTSPEEKRESPONSE = "toSpeaker_resp";

    /**
     * pageParaser comes from the base class and is read here after the base constructor has run;
     * the list parser reuses this entry parser for each file.
     */
    private FileShareDataParaser     fileShareDataParaser      = new FileShareDataParaser(pageParaser);
    private FileShareListDataParaser fileShareListDataParaser  = new FileShareListDataParaser(fileShareDataParaser);

    /**
     * Cached list, null until an init message or setConferenceData arrives; each of these replaces
     * it outright.
     */
    private FileShareListData  fileShareListData;

    public FileShareListData  getFileShareListData() {
        return  fileShareListData;
    }

    /**
     * Put into start- and stop-speaking bodies; until setAdminToken is called it is null and null
     * is what gets sent.
     */
    private String   adminToken; //操作身份确定token

    public FileShareMessageReceiver(WSProxy wsProxy) {
        super(wsProxy);
    }

    public void setAdminToken(String adminToken) {
        this.adminToken = adminToken;
    }

    /**
     * Reads only the fileshare field, so a snapshot without it sets the cache to null and handlers
     * receive a reset carrying null.
     */
    public void setConferenceData(ConferenceData conferenceData) {
        fileShareListData = conferenceData.fileshare;
        HandlerMessage handlerMessage = new HandlerMessage();
        handlerMessage.action = HANDLERMSG_ONFILESHAREREST;
        handlerMessage.data = fileShareListData;
        this.dispatchHandlerMsg2Handlers(handlerMessage);
    }

    @Override
    public boolean onMessage(WSMessage message) {
        // Each matched branch handles the message fully and skips the base class; only unmatched
        // actions reach super.onMessage, whose result is ignored since this method always returns
        // true.
        if (message.action.equals(WSMSG_ONINIT)){
            fileShareListData = fileShareListDataParaser.parase(message.body);
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONINIT;
            handlerMessage.data = fileShareListData;
            this.dispatchHandlerMsg2Handlers(handlerMessage);
        }else if (message.action.equals(WSMSG_ONSUBMITEFILE)) {
            FileShareData feedbackData = fileShareDataParaser.parase(message.body);
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONSUBMITEFILE;
            handlerMessage.data = feedbackData;
            this.dispatchHandlerMsg2Handlers(handlerMessage);
        }else if (message.action.equals(WSMSG_ONSTARTSPEEK)) {
            //记录当前白板操作者
            if (message.body.containsKey("connId")) {
                // The cast fails if connId is not a String; the operator is recorded on the global
                // media manager before handlers are notified.
                String connId = (String) message.body.get("connId");
                GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().setCurrentBoardOptUserId(connId);
            }

            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONSTARTSPEEK;
            handlerMessage.data = message.body;
            this.dispatchHandlerMsg2Handlers(handlerMessage);
        } else if (message.action.equals(WSMSG_ONSTOPSPEERK)) {
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONSTOPSPEEK;
            handlerMessage.data = message.body;
            this.dispatchHandlerMsg2Handlers(handlerMessage);
        } else if (message.action.equals(WSMSG_ONOPTUSERLEFT)) {
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONOPTUSERLEFT;
            handlerMessage.data = message.body;
            this.dispatchHandlerMsg2Handlers(handlerMessage);
        } else if (message.action.equals(WSMSG_ONREQUESTSPEEK)) {
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONREQUESTSPEEK;
            handlerMessage.data = message.body;
            this.dispatchHandlerMsg2Handlers(handlerMessage);
        } else if (message.action.equals(WSMSG_ONREQUESTSPEEKRESPONSE)) {
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONREQUESTSPEEKRESPONSE;
            handlerMessage.data = message.body;
            this.dispatchHandlerMsg2Handlers(handlerMessage);
        } else if (message.action.equals(WSMSG_ONBGROTATE)) {
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONBGROTATE;
            handlerMessage.data = message.body;
            this.dispatchHandlerMsg2Handlers(handlerMessage);
        } else {
            super.onMessage(message);
        }

        return true;
    }

    public String getAdminToken() {
        return  this.adminToken;
    }

    /**
     * 提交共享文件
     */
    public void submitFile(ShareFileInfo shareFileInfo) {
        WSMessage wsMessage = new WSMessage();
        // All outgoing messages use the first receive address, so get(0) throws
        // IndexOutOfBoundsException if the list is empty.
        wsMessage.address = receiveAddresses.get(0);
        wsMessage.action = "submitFile";
        // Round-trips the object through a JSON string so the body becomes a fastjson map of its
        // serialized fields; the unchecked cast relies on it serializing to a JSON object.
        wsMessage.body = (Map<String,Object>) JSON.parse(JSON.toJSONString(shareFileInfo));
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * 请求背景旋转
     */
    public void requestPageBgRotate(int currPage,int rotation) {
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = receiveAddresses.get(0);
        wsMessage.action = "rotateBg";
        wsMessage.body =  new HashMap<String,Object>();
        // Page and rotation are sent as given, with no range check.
        wsMessage.body.put("p",currPage);
        wsMessage.body.put("rotation",rotation);
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * 请求发言
     */
    public void requestSpeek(String connId) {
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = receiveAddresses.get(0);
        wsMessage.action = "startSpeaking";
        wsMessage.body = new HashMap<>();
        // The id argument goes under id, while this client's own connection id is added under
        // connId below.
        wsMessage.body.put("id",connId);
        //只有在已知自己的媒体用户时才发送
        if (GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().getSelfMediaUser() != null) {
            // If the self media user is still null the request is dropped silently, with no error
            // or retry.
            String selfConnId =  GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().getSelfMediaUser().connId;
            wsMessage.body.put("connId",selfConnId);
            wsMessage.body.put("token",adminToken);
            wsProxy.sendMessage(wsMessage);
        }
    }

    /**
     * Unlike the other requests this carries neither id nor token, only an empty body.
     */
    public void requestMainSpeak() {
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = receiveAddresses.get(0);
        wsMessage.action = "toSpeaker";
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Carries the target id and token but not this client's connId, and is sent without checking
     * the self media user.
     */
    public void requestStopSpeek(String connId) {
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = receiveAddresses.get(0);
        wsMessage.action = "stopSpeaking";
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("id",connId);
        wsMessage.body.put("token",adminToken);
        wsProxy.sendMessage(wsMessage);
    }

    public void responseSpeak(boolean accept) {
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = receiveAddresses.get(0);
        wsMessage.action = "toSpeaker_resp";
        wsMessage.body = new HashMap<>();
        // The answer is encoded as 1 for accept and 0 for reject.
        if (accept)
            wsMessage.body.put("result",1);
        else
            wsMessage.body.put("result",0);
        wsProxy.sendMessage(wsMessage);
    }
}
