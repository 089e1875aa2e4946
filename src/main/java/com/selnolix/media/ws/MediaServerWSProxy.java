/*
 * Routes frames from the media server by their action field to five feature receivers (whiteboard,
 * media, file share, p2p, chat), which it creates at construction and owns. Join actions
 * (onJoinIWB, onInitFileShare, onJoinHub) give a receiver its listening address, register it with
 * the base proxy and hand it the join message directly. Later frames that hit no special case are
 * dispatched by address to the registered receivers. State kept between calls includes the
 * whiteboard index-to-name map, the p2p flag that decides which receiver gets media and signal
 * actions, and the first-entry flag. On connect it reports client info, and on disconnect it
 * releases receivers and clears the whiteboard names.
 */
package com.selnolix.media.ws;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.comment.CommentMessageReceiver;
import com.selnolix.media.ws.conference.data.ConferenceData;
import com.selnolix.media.ws.fileshare.FileShareMessageReceiver;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.p2p.P2pMessageReceiver;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageReceiver;

import java.util.HashMap;
import java.util.Map;

public class MediaServerWSProxy extends WSProxy {
    private static final String TAG = "MediaServerWSProxy";
    private String type;
    private String role;
    //当前电子白板的编号
    private int currentBoard = 2;
    /**
     * Maps whiteboard participant index to name. It is filled by onJoinIWB and onIWBIn, trimmed by
     * onIWBOut and emptied on disconnect.
     */
    private Map<Integer,String> iwbUsers = new HashMap<>();
    private WhiteboardMessageReceiver whiteboardMessageReceiver = new WhiteboardMessageReceiver(this);
    private MediaMessageReceiverManager mediaMessageReceiverManager = new MediaMessageReceiverManager(this);
    private FileShareMessageReceiver fileShareMessageReceiver = new FileShareMessageReceiver(this);
    private P2pMessageReceiver p2pMessageReceiver = new P2pMessageReceiver( this );
    private CommentMessageReceiver commentMessageReceiver = new CommentMessageReceiver( this); //聊天
    /**
     * Set by each onJoinHub from its p2p key, and false when the key is absent. While true,
     * media-enable and signal actions go to the p2p receiver instead of the media manager.
     */
    private boolean isP2p ;
    /**
     * Taken from the firstP key of the latest onJoinHub and not reset on disconnect.
     */
    private boolean isFirstEnter = false;

    public MediaServerWSProxy(Context context) {
        super(context);
    }

    /**
     * Returns null for an index that is not in the map.
     */
    public String getIWBUserName(int index){
        return iwbUsers.get(index);
    }

    /**
     * The same admin token goes to both the media manager and the file share receiver. onJoinHub
     * calls this with empty strings for any missing tokens.
     */
    public void setTokens( String signalToken, String receptorToken, String ccuToken, String adminToken ){
        mediaMessageReceiverManager.setTokens( signalToken, receptorToken);
        mediaMessageReceiverManager.setCcuToken( ccuToken );
        mediaMessageReceiverManager.setAdminToken( adminToken );
        fileShareMessageReceiver.setAdminToken( adminToken );
    }

    public WhiteboardMessageReceiver getWhiteboardMessageReceiver() {
        return whiteboardMessageReceiver;
    }

    public MediaMessageReceiverManager getMediaMessageReceiverManager() {
        return mediaMessageReceiverManager;
    }

    public FileShareMessageReceiver getFileShareMessageReceiver() {
        return fileShareMessageReceiver;
    }

    public CommentMessageReceiver getCommentMessageReceiver() {
        return commentMessageReceiver;
    }

    public P2pMessageReceiver getP2pMessageReceiver() {
        return p2pMessageReceiver;
    }

    /**
     * Only frame type 1 is handled, and other types return false. Parsing is not wrapped in a try
     * block here, so parse errors propagate to the caller.
     */
    @Override
    public boolean onReceiveData(int i, byte[] bytes) {
        switch( i ){
            case 1:
                String data = new String(bytes);
                Log.d(TAG,"got message data length:::::::"+bytes.length);
                WSMessage wsMessage = JSON.parseObject(data, WSMessage.class);
                if( wsMessage.action.equals("onJoinIWB") ){
                    //白板
                    String[] addresses = new String[1];
                    // The join body's address becomes the whiteboard receiver's only listening
                    // address and replaces any earlier one.
                    addresses[0] = (String) wsMessage.body.get("address");
                    whiteboardMessageReceiver.setRecieveAddresses(addresses);
                    if( wsMessage.body.containsKey("iwbs") ){
                        JSONArray jsonArray = (JSONArray) wsMessage.body.get("iwbs");
                        for( int index = 0;index< jsonArray.size(); index++ ){
                            JSONObject jsonObject = jsonArray.getJSONObject(index);
                            // Entries without an index are skipped, and a repeated index
                            // overwrites the earlier name.
                            if( jsonObject.containsKey("index") ){
                                int cindex = jsonObject.getInteger("index");
                                String name = jsonObject.getString("name");
                                iwbUsers.put(cindex,name);
                            }
                        }
                    }
                    // A repeated registration is ignored, so repeated joins add no duplicates. The
                    // join message itself is delivered directly rather than through address
                    // dispatch.
                    addMessageReceiver(whiteboardMessageReceiver);
                    return whiteboardMessageReceiver.onMessage(wsMessage);

                }else if( wsMessage.action.equals("onInitFileShare") ){
                    String[] addresses = new String[1];
                    addresses[0] = (String) wsMessage.body.get("address");
                    fileShareMessageReceiver.setRecieveAddresses(addresses);
                    addMessageReceiver(fileShareMessageReceiver);
                    return fileShareMessageReceiver.onMessage(wsMessage);
                }else if( wsMessage.action.equals("onJoinHub") ){
                    //获取hub处理接口
                    String[] addresses = new String[1];
                    addresses[0] = (String) wsMessage.body.get("address");
                    currentBoard = (Integer) wsMessage.body.get("currentBoard");
                    mediaMessageReceiverManager.setRecieveAddresses(addresses);
                    mediaMessageReceiverManager.setMeId((String)wsMessage.body.get("MEID"));
                    //判断属性的合法性
                    String adminToken = "";
                    String signalToken = "";
                    String ccuToken = "";
                    String receptorToken = "";
                    if( wsMessage.body.containsKey("adminToken") ){
                        adminToken = (String) wsMessage.body.get("adminToken");
                    }
                    if( wsMessage.body.containsKey("signalToken") ){
                        signalToken = (String) wsMessage.body.get("signalToken");
                    }
                    if( wsMessage.body.containsKey("ccuToken")){
                        ccuToken = (String) wsMessage.body.get("ccuToken");
                    }
                    if( wsMessage.body.containsKey("receptorToken") ){
                        receptorToken = (String)wsMessage.body.get("receptorToken");
                    }
                    // Tokens are set before any receiver sees the join message, so the chat, media
                    // and p2p receivers already hold them while handling it.
                    setTokens( signalToken, receptorToken, ccuToken, adminToken );

                    //开始接收聊天消息
                    addMessageReceiver(commentMessageReceiver);
                    commentMessageReceiver.onMessage( wsMessage );

                    addMessageReceiver(mediaMessageReceiverManager);
                    // The chat receiver's result is ignored, and onJoinHub returns the media
                    // manager's result.
                    boolean ret = mediaMessageReceiverManager.onMessage(wsMessage);
                    if( wsMessage.body.containsKey("p2p") ){
                        isP2p = (Boolean)wsMessage.body.get("p2p");
                        if( isP2p ){
                            // The factory is fetched only after the media manager has processed
                            // the join, and init runs before the p2p receiver sees the message.
                            p2pMessageReceiver.attachPeerConnectionFactory( mediaMessageReceiverManager.getPeerConnectionFactory() );
                            p2pMessageReceiver.init();
                            p2pMessageReceiver.onMessage( wsMessage );
                        }
                    }else{
                        isP2p = false;
                    }
                    if( wsMessage.body.containsKey("firstP") ){
                        isFirstEnter = (Boolean) wsMessage.body.get("firstP");
                    }else{
                        isFirstEnter = false;
                    }
                    return ret;
                }else if( wsMessage.action.equals("onMediaEnableChange") ){
                    // Returns true regardless of what the chosen receiver reports.
                    if( !isP2p ) {
                        mediaMessageReceiverManager.onMessage( wsMessage );
                        return true;
                    }else{
                        p2pMessageReceiver.onMessage(wsMessage);
                        return true;
                    }
                }else if( wsMessage.action.equals("onIWBOut") ){
                    int userId = (Integer) wsMessage.body.get("index");
                    // The name is read before removal so the notification can carry it. An unknown
                    // index yields a null name, and inside receivers getIWBUserName already
                    // returns null for this index.
                    String name = iwbUsers.get(userId);
                    iwbUsers.remove(userId);
                    //触发一个通知，让其它模块进行处理
                    WSMessage message = new WSMessage();
                    // Only the rebuilt message with address onIWBOut is dispatched. The original
                    // frame is not passed on.
                    message.address = "onIWBOut";
                    message.body = new HashMap<>();
                    message.body.put("name", name );
                    return dispatchMessage2Receiver(message);
                }else if( wsMessage.action.equals("onIWBIn") ){
                    int userId = (Integer) wsMessage.body.get("index");
                    String name = (String) wsMessage.body.get("name");
                    // The entry is added or replaced before notifying, so getIWBUserName already
                    // returns the new name inside receivers.
                    iwbUsers.put(userId,name);
                    WSMessage message = new WSMessage();
                    message.address = "onIWBIn";
                    message.body = new HashMap<>();
                    message.body.put("name", name );
                    return dispatchMessage2Receiver(message);
                }else if( wsMessage.action.equals("updateSummary") ){
                    //转发给所有人
                    WSMessage broadcastMsg = new WSMessage();
                    broadcastMsg.address = "updateSummary";
                    // The broadcast shares the received body map rather than a copy. The media
                    // manager sees the original frame first, then receivers on the updateSummary
                    // address get the rebuilt one.
                    broadcastMsg.body = wsMessage.body;
                    if( mediaMessageReceiverManager!=null ){
                        mediaMessageReceiverManager.onMessage(wsMessage);
                    }
                    return dispatchMessage2Receiver(broadcastMsg);
                }else if( wsMessage.action.equals("onRemotetip")){
                    // Remote tips bypass address dispatch and go straight to the whiteboard
                    // receiver.
                    return whiteboardMessageReceiver.onMessage( wsMessage );
                }else if( wsMessage.action.equals("onFocusLeave") ){
                    Map m = wsMessage.body;
                    // Only a screenshare stage reaches the media manager. Whatever the stage, this
                    // branch does not return, so the frame then falls through to address dispatch
                    // below.
                    if( m.containsKey("stage")) {
                        if( m.get("stage").equals("screenshare") ) {
                            mediaMessageReceiverManager.onMessage(wsMessage);
                        }
                    }
                }else{
                    // In p2p mode, remote signal start and stop frames are consumed and reported
                    // as handled.
                    if( isP2p ) {
                        if( wsMessage.action.equals("onRemoteSignalStart") ||
                                wsMessage.action.equals("onRemoteSignalStop") ){
                            return true;
                        }
                    }
                    if( wsMessage.action.equals("onPair") ){
                        return p2pMessageReceiver.onMessage( wsMessage );
                    }else if( wsMessage.action.equals("onSignalStart") ){
                        // Outside p2p mode, this action and the next two are not consumed here and
                        // fall through to address dispatch.
                        if( isP2p ){
                            return p2pMessageReceiver.onMessage( wsMessage );
                        }
                    }else if( wsMessage.action.equals("p2pSignalOn") ){
                        if( isP2p ) {
                            return p2pMessageReceiver.onMessage( wsMessage );
                        }
                    }else if( wsMessage.action.equals("onReceptorStart") ){
                        if( isP2p ){
                            return p2pMessageReceiver.onMessage( wsMessage );
                        }
                    }else if( wsMessage.action.equals("onUnPair")){
                        return p2pMessageReceiver.onMessage(wsMessage);
                    }else if( wsMessage.action.equals("onMediaEnableChange") ){
                        return p2pMessageReceiver.onMessage(wsMessage);
                    }

                }
                // Every frame not returned earlier, including unmatched actions, goes to the
                // receivers registered for its address. The search stops at the first receiver
                // that accepts it.
                return super.dispatchMessage2Receiver(wsMessage);
        }
        return false;
    }

    @Override
    public void onConnected() {
        // The base class broadcasts the connected message before the client info report is sent.
        super.onConnected();
        WSMessage message = new WSMessage();
        message.address = "/con";
        message.body = new HashMap<>();
        message.action = "#report_clientinfo";
        message.body.put("liveType","webrtc");
        message.body.put("clientType","a");
        sendMessage(message);
    }

    @Override
    public void onDisconnect(int code, String reason) {
        super.onDisconnect(code,reason);
        // Receivers are released but stay registered with the proxy, so a later join reuses the
        // same instances.
        if( whiteboardMessageReceiver!=null )
            whiteboardMessageReceiver.release();
        if( p2pMessageReceiver!=null )
            p2pMessageReceiver.release();
        if( mediaMessageReceiverManager!=null )
            mediaMessageReceiverManager.release();
        iwbUsers.clear();
    }

    /**
     * The same conference data goes to the media manager and the file share receiver, and no other
     * receiver gets it.
     */
    public void setConferenceData(ConferenceData data) {
        mediaMessageReceiverManager.setConferenceData(data);
        fileShareMessageReceiver.setConferenceData(data);
    }

    public boolean isFirstEnter() {
        return isFirstEnter;
    }
}
