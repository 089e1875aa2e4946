/*
 * Tracks the live state of one conference room over a websocket hub and drives local WebRTC media
 * for it. Incoming hub messages go through onMessage, which updates the shared lists of
 * participants, remote signals and chat messages and the room flags, then forwards a
 * HandlerMessage to the registered handlers. Outgoing requests are built as WSMessages addressed
 * to hubAddress, carry the token for their kind, and are sent through wsProxy. After
 * setRecieveAddresses, the join message must be handled before any media request, because it
 * builds the PeerConnectionFactory and the self user that later calls use.
 */
package com.selnolix.media.ws.media;

import android.media.MediaRecorder;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSMessgeReceiver;
import com.selnolix.media.ws.WSProxy;
import com.selnolix.media.ws.conference.data.ConferenceData;
import com.selnolix.media.ws.immsg.data.IMMsgData;
import com.selnolix.media.ws.immsg.dataparaser.IMMsgDataParaser;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.media.ws.media.data.Signal;
import com.selnolix.media.ws.summary.data.SummaryData;
import com.selnolix.media.ws.summary.dataparaser.SummaryDataParaser;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.whiteboard.remote.GlobalDatas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Extends the websocket receiver so the proxy routes to onMessage the messages for the hub
 * address, for each known signal's address and for the two whiteboard addresses.
 */
public class MediaMessageReceiverManager extends WSMessgeReceiver {
    /**
     * Counter shared by every instance in the process. Each receptor request appends the current
     * value to meId and then increments it. Example: meId abc gives abc:r_0, then abc:r_1.
     */
    private static int RECEPTORCOUNT = 0;
    /**
     * Separate counter for local signal ids, so abc:s_0 can exist alongside abc:r_0.
     */
    private static int SIGNALCOUNT = 0;

    /**
     * Created on the first join message and shared by every WebRTCSignal and WebRTCReceptor built
     * here. releasePeerConnections disposes it and sets it to null.
     */
    private PeerConnectionFactory peerConnectionFactory;
    private static final String TAG = "MediaMessageReceive";
    /**
     * Local receiving peers. Each is also registered with wsProxy, and getReceptorById finds them
     * here by media id.
     */
    private List<WebRTCReceptor> webRTCReceptors = new ArrayList<>();
    /**
     * Local sending peers. Incoming onSignalStart replies and media enable changes are routed to
     * them by media id.
     */
    private List<WebRTCSignal> webRTCSignals = new ArrayList<>();
    /**
     * Participants, including the self user. reorderUsers keeps them in display order.
     */
    private List<MediaUser> mediaUsers = new ArrayList<>();
    /**
     * Remote signal descriptions announced by the hub. resetReceiveAddresses turns their addresses
     * into receive addresses.
     */
    private List<Signal> signals = new ArrayList<>();
    /**
     * Chat history. The join message replaces it and each immsg appends to it.
     */
    private List<IMMsgData> imMsgDataList = new ArrayList<>();
    /**
     * Board index, set by the join message, by board_change or by setConferenceData.
     */
    private int currentBoard = 0;
    /**
     * Room-wide mute flag. While it is true, every local signal that starts is muted in the
     * onSignalStart branch.
     */
    private boolean isKeepSilence = false;
    /**
     * Whether participants may unmute themselves. The hub sends it as an int, where 0 means false.
     */
    private boolean isAllowDisSilenceSelf = true;
    private boolean isRoomPwdSetted = false;
    /**
     * Empty until the join message. isRoomOwner treats an empty value as no owner.
     */
    private String roomOwnerId = "";
    /**
     * Entry for this device inside mediaUsers, created by the join message. Several methods
     * dereference it, so they need the join message to have been handled.
     */
    private MediaUser selfMediaUser;
    /**
     * Destination of every outgoing request. setRecieveAddresses takes it from the first address
     * it is given.
     */
    private String hubAddress;
    /**
     * Prefix of every signal and receptor id this manager generates.
     */
    private String meId;
    private WSProxy wsProxy;
    /**
     * This device's own role. isAdmin accepts only admin. It is set on join and on every admin
     * change, and release clears it to empty.
     */
    private String role;
    // token sent with request_s_on / request_s_off
    private String signalToken;
    // token sent with request_r_on
    private String receptorToken;
    /**
     * Sent with the admin requests: closing the room, kicking someone, changing admin or main
     * view, and the whiteboard upload and answers.
     */
    private String adminToken;
    // connId of the last participant that raised a hand
    private String requestId;
    /**
     * connId whose view is pinned, or null when none is. isMainView matches it as a substring.
     */
    private String mainViewConnId;
    // connId of the user that last changed the board
    private String currentBoardOptUserId;
    /**
     * Latest summary, from the join message or updateSummary. release blanks its content but keeps
     * the object.
     */
    private SummaryData summaryData;
    private SummaryDataParaser summaryDataParaser;
    private IMMsgDataParaser imMsgDataParaser;
    /**
     * Local camera signal used when a hand-raise result arrives. setSelfCameraSignal attaches the
     * quality listener to it.
     */
    private WebRTCSignal selfCameraSignal = null;
    /**
     * Kept so it can be attached to a camera signal set later. Changing it does not affect a
     * camera signal that is already set.
     */
    private WebRTCSignal.SignalQualityListener signalQualityListener;
    private boolean isIwbLocked;
    private boolean isScreenPause = false;
    private boolean isRoomRocked = false;
    private boolean isVideoEnabled = false;
    private boolean isAudioEnabled = false;
    /**
     * Token sent with remote media enable changes in requestChangeSignalEnable.
     */
    private String ccuToken;

    /**
     * Only stores the proxy and creates the two parsers. Nothing is registered and no address is
     * known until setRecieveAddresses is called.
     */
    public MediaMessageReceiverManager(WSProxy wsProxy){
        this.wsProxy = wsProxy;
        summaryDataParaser = new SummaryDataParaser();
        imMsgDataParaser = new IMMsgDataParaser();
    }


    /**
     * Takes only the board index from the conference data, then tells handlers to reset their
     * media views. Participants and signals are left as they are.
     */
    public void setConferenceData(ConferenceData conferenceData){
        currentBoard = conferenceData.currentBoard;
        HandlerMessage handlerMessage = new HandlerMessage();
        handlerMessage.action = HANDLERMSG_ONMEDIARESET;
        dispatchHandlerMsg2Handlers(handlerMessage);
    }
    public  boolean isSupportVideo() {
        return this.isVideoEnabled;
    }

    public  boolean isSupportAudio() {
        return this.isAudioEnabled;
    }
    public boolean isScreenPause() {
        return isScreenPause;
    }

    public boolean isWSConnected() {
        return wsProxy.isConnect();
    }

    public String getSignalToken() {
        return signalToken;
    }

    /**
     * Clears the room data and unregisters every signal and receptor from wsProxy. The signals and
     * receptors stay in their lists and their peer connections stay open. Call this before
     * releasePeerConnections, which empties both lists; in the other order these loops see empty
     * lists and the objects stay registered with the proxy. The self user, board, main view and
     * tokens are not reset.
     */
    public void release(){
        mediaUsers.clear();
        isIwbLocked = false;
        role = "";
        for (int i = 0; i < webRTCSignals.size(); i++) {
            wsProxy.removeMessageReceiver(webRTCSignals.get(i));
        }
        for (int i = 0; i < webRTCReceptors.size(); i++) {
            wsProxy.removeMessageReceiver(webRTCReceptors.get(i));
        }
        imMsgDataList.clear();
        signals.clear();
        if(summaryData!=null){
            // The summary is blanked in place rather than set to null, so holders of the same
            // object see it emptied.
            summaryData.content = "";
            summaryData.lmt = 0;
        }
    }
    /**
     * Releases every peer before disposing of the shared factory they were built from. The next
     * join message creates a new factory.
     */
    public void releasePeerConnections() {
        for (int i = 0; i < webRTCSignals.size(); i++) {
            webRTCSignals.get(i).release();
        }
        webRTCSignals.clear();
        for (int i = 0; i < webRTCReceptors.size(); i++) {
            webRTCReceptors.get(i).release();
        }
        webRTCReceptors.clear();
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }

    public void setMeId(String meId){
        this.meId = meId;
    }
    /**
     * Appends the two whiteboard addresses onIWBIn and onIWBOut to whatever list is passed, so
     * resetReceiveAddresses does not need to include them. The first address passed must be the
     * hub, since it becomes hubAddress. Example: {hubA, sigX} registers hubA, sigX, onIWBIn and
     * onIWBOut, and sets hubAddress to hubA.
     */
    @Override
    public void setRecieveAddresses(String[] receiveAddresses) {
        List<String> receiveAddresseList = new ArrayList<>();
        for (int i = 0; i < receiveAddresses.length; i++) {
            receiveAddresseList.add(receiveAddresses[i]);
        }
        receiveAddresseList.add(HANDLERMSG_ONIWBIN);
        receiveAddresseList.add(HANDLERMSG_ONIWBOUT);
        super.setRecieveAddresses(receiveAddresseList.toArray(new String[receiveAddresseList.size()]));
        hubAddress = receiveAddresses[0];
    }

    /**
     * Must be called before any signal or receptor request, because each request copies the
     * current token into its body.
     */
    public void setTokens(String signalToken, String receptorToken){
        this.signalToken = signalToken;
        this.receptorToken = receptorToken;
    }

    public void setAdminToken(String adminToken){
        this.adminToken = adminToken;
    }

    public String getAdminToken(){
        return adminToken;
    }

    public String getCCUToken(){
        return ccuToken;
    }
    public void setCcuToken(String ccuToken) {
        this.ccuToken = ccuToken;
    }

    public PeerConnectionFactory getPeerConnectionFactory(){
        return peerConnectionFactory;
    }


    /**
     * Gives each user the weight of the first rule that matches: self 0, admin 1, main view 2, a
     * user whose signal has video enabled 3, anyone else 4. It then sorts with MediaUser's own
     * compareTo. Self is tested first, so a self that is admin still gets 0. Called after any
     * change to users, roles, main view or remote video state.
     */
    public void reorderUsers(){
        if(mediaUsers!=null){
            for (MediaUser mediaUser : mediaUsers) {
                if(mediaUser.isSelf()){
                    mediaUser.weight = 0;
                }else if(mediaUser.isAdminUser()){
                    mediaUser.weight = 1;
                }else if(isMainView(mediaUser)){
                    mediaUser.weight = 2;
                }else if(getSignalDataByConnId(mediaUser.connId)!=null&&getSignalDataByConnId(mediaUser.connId).vEnable){
                    mediaUser.weight = 3;
                }else{
                    mediaUser.weight = 4;
                }
            }
            Collections.sort(mediaUsers,(k1,k2)->k1.compareTo(k2));
        }
    }

    /**
     * Actions of the HandlerMessages dispatched to handlers. Many share their string with the
     * matching WSMSG constant, but not all of them: the board change is onBoard_change here and
     * board_change on the wire.
     */
    public static final String HANDLERMSG_ONIMG = "immsg";

    public static final String HANDLERMSG_ONBOARDCHANGE = "onBoard_change";

    public static final String HANDLERMSG_ONCONNLEFT = "onConnLeft";

    public static final String HANDLERMSG_ONNEWCONN = "onNewConn";

    public static final String HANDLERSMG_ONSIGNALSTART = "onSignalStart";

    public static final String HANDLERSMG_ONREMOTESIGNALSTART = "onRemoteSignalStart";

    public static final String HANDLERMSG_ONREMOTESIGNALSTOP = "onRemoteSignalStop";

    public static final String HANDLERMSG_ONJOINHUB = "onJoinHub";

    public static final String HANDLERMSG_ONREMOTEMEDIAENABLECHANGE = "onRemoteMediaEnableChange";

    public static final String HANDLERMSG_ONLOCALMEDIAENABLECHANGE = "onLocalMediaEnableChange";

    public static final String HANDLERMSG_ONWBLOADFINISH = "onWBLoadedFinish";

    public static final String HANDLERMSG_ONPREPARELOADWB = "onPrepareWB";

    public static final String HANDLERMSG_ONWBLOADING = "onWBLoading";

    public static final String HANDLERMSG_RESPONSEUPLOADWB = "rep_uploadwb";

    public static final String HANDLERMSG_ONIWBIN = "onIWBIn";

    public static final String HANDLERMSG_ONSERVERNOTIFY = "onServerNotify";

    public static final String HANDLERMSG_CHANGEMAINVIEW = "changeMainView";

    public static final String HANDLERMSG_ONREQUESTSAVEWB = "requestSave";

    public static final String HANDLERMSG_ONROOMEXPIRED = "conference_expired";

    public static final String HANDLERMSG_ONIWBLOCKED = "onIwbLocked";

    public static final String HANDLERMSG_ONIWBUNLOCKED = "onIwbUnLocked";

    public static final String HANDLERMSG_ONIWBOUT = "onIWBOut";

    public static final String HANDLERMSG_ONREQUESTLOADWB = "requestLoad";

    public static final String HANDLERMSG_ONSTARTCOMMONT = "startCommentInScreen";

    public static final String HANDLERMSG_ONSTOPCOMMONT = "stopCommentInScreen";

    public static String HANDLERMSG_ONSILIENSE = "silence";

    public static final String HANDLERMSG_ONALLOWDISSILENCESELF = "onAllowDisSilenceSelf";

    public static final String HANDLERMSG_ONMAINVIEWCHANGE = "onMainViewChange";

    public static String HANDLERMSG_ONCANCELMAINVIEW = "onCancelMainView";

    public static final String HANDLERMSG_ONADMINCHANGE = "onAdminChange";

    public static final String HANDLERMSG_ONREQUESTHANDSUP = "onRequestHandUp";

    public static final String HANDLERMSG_ONRESPHANDSUP = "onRespHandsUp";

    public static final String HANDLERMSG_ONFOCUESLEAVE = "onFocusLeave";

    public static final String HANDLERMSG_ONMEDIARESET = "onMediaReset";

    public static final String HANDLERMSG_ONLOCALCAMERAUNAVALIBLE = "onLocalCameraUnavalible";

    public static final String HANDLERMSG_ONPAUSESCREEN = "onPauseScreen";

    public static final String HANDLERMSG_ONRESUMECREEN = "onResumeScreen";

    public static String HANDLERMSG_REQUEST_LOCK_ROOM = "request_lock_room";

    public static String HANDLERMSG_REQUEST_UNLOCK_ROOM = "request_unlock_room";

    public static String HANDLERMSG_ONRESETPWD = "resetPwd";

    /**
     * Actions and addresses used on the websocket. Some pairs differ by direction: for example,
     * requestHandsUp is sent while onRequestHandUp is received.
     */
    public static final String WSMSG_ONIMG = "immsg";

    /**
     * Used both to match incoming board changes and as the action of requestChangeBoard.
     */
    public static final String WSMSG_ONBOARDCHANGE = "board_change";

    public static final String WSMSG_ONCONNLEFT = "onConnLeft";

    public static final String WSMSG_ONNEWCONN = "onNewConn";

    public static final String WSMSG_ONSIGNALSTART = "onSignalStart";

    public static final String WSMSG_ONREMOTESIGNALSTART = "onRemoteSignalStart";

    public static final String WSMSG_ONREMOTESIGNALSTOP = "onRemoteSignalStop";

    public static final String WSMSG_ONJOINHUB = "onJoinHub";

    public static final String WSMSG_MEDIAHUB = "mediahub";

    public static final String WSMSG_ONMEDIAENABLECHANGE = "onMediaEnableChange";

    public static final String WSMSG_ONSILIENSE = "silence";

    public static final String WSMSG_ONDISSILIENSE = "disSilence";

    public static final String WSMSG_ALLOWDISSILENCESELF = "allowDisSilenceSelf";

    public static final String WSMSG_ONWBLOADFINISH = "onWBLoadedFinish";

    public static final String WSMSG_ONWBLOADING = "onWBLoading";

    public static final String WSMSG_RESPONSEUPLOADWB = "rep_uploadwb";

    /**
     * onMessage matches this against the message address, not its action.
     */
    public static final String WSMSG_ONIWBIN = "onIWBIn";

    public static final String WSMSG_ONIWBOUT = "onIWBOut";

    public static final String WSMSG_ONSERVERNOTIFY = "onServerNotify";

    public static final String WSMSG_ONFOCUESLEAVE = "onFocusLeave";

    public static final String WSMSG_ONREQUESTLOADWB = "requestLoad";

    public static final String WSMSG_ONREQUESTSAVEWB = "requestSave";

    public static final String WSMSG_ONROOMEXPIRE = "conference_expired";

    public static final String WSMSG_ONIWBLOCKED = "onIwbLocked";

    public static final String WSMSG_ONIWBUNLOCKED = "onIwbUnLocked";

    public static final String WSMSG_ONSTARTCOMMONT = "startCommentInScreen";

    public static final String WSMSG_ONSTOPCOMMONT = "stopCommentInScreen";

    public static final String WSMSG_UPDATESUMMARY = "updateSummary";

    public static final String WSMSG_ONMAINVIEWCHANGE = "onMainViewChange";

    public static String WSMSG_ONCANCELMAINVIEW = "onCancelMainView";

    public static final String WSMSG_ONADMINCHANGE = "onAdminChange";

    public static final String WSMSG_REQUESTHANDSUP = "requestHandsUp";

    public static final String WSMSG_ONREQUESTHANDSUP = "onRequestHandUp";

    public static String WSMSG_ONRESETPWD = "resetPwd";

    public static final String WSMSG_ONRESPHANDSUP = "onRespHandsUp";

    public static final String WSMSG_RESPHANDSUP = "respHandsUp";

    public static final String WSMSG_PAUSESCREEN = "pauseScreen";

    public static final String WSMSG_RESUMESCREEN = "resumeScreen";

    public static final String WSMSG_ONALLOWDISSILENCESELF = "onAllowDisSilenceSelf";

    public static final String WSMSG_ONPAUSESCREEN = "onPauseScreen";

    public static final String WSMSG_ONRESUMECREEN = "onResumeScreen";

    public static String WSMSG_REQUEST_LOCK_ROOM = "request_lock_room";

    public static String WSMSG_REQUEST_UNLOCK_ROOM = "request_unlock_room";

    /**
     * Dispatches on the action in a fixed order. Each branch updates state before it forwards a
     * HandlerMessage, so handlers read the new values. Returns true only for onSignalStart and for
     * a media enable change whose signal is found. Every other branch returns false, and so does
     * an action that matches nothing.
     */
    @Override
    public boolean onMessage(WSMessage wsMessage) {
        String action = wsMessage.action;
        Log.d(TAG,"got message data:::::::"+action);
        if(action.equals(WSMSG_ONJOINHUB)){
            // Runs first so that signals and receptors requested by join handlers have a factory.
            // A repeated join reuses the existing factory.
            initPeerConnectionFactory();
            if(wsMessage.body.containsKey("currentBoardOptUserId")){
                currentBoardOptUserId = (String) wsMessage.body.get("currentBoardOptUserId");
            }
            if(wsMessage.body.containsKey("ownerId")){
                roomOwnerId = (String) wsMessage.body.get("ownerId");
            }
            // Signals are appended rather than replaced, so a rejoin depends on release having
            // cleared the list first.
            if(wsMessage.body.containsKey("signals")){
                JSONArray signalValuesJSONArray = (JSONArray) wsMessage.body.get("signals");
                for (int i = 0; i < signalValuesJSONArray.size(); i++) {
                    JSONObject signalJSONObject = (JSONObject) signalValuesJSONArray.getJSONObject(i);
                    Signal signal = Signal.jsonObject2Signal(signalJSONObject);
                    signals.add(signal);
                }
            }
            // The value must be a Boolean for the cast to succeed. When the key is absent, the
            // previous flag stays.
            if(wsMessage.body.containsKey("keepSlience")){
                isKeepSilence = (boolean) wsMessage.body.get("keepSlience");
            }
            if(wsMessage.body.containsKey("allowDisSilenceSelf")){
                // Example: allowDisSilenceSelf 0 gives false, and 1 or any other int gives true.
                isAllowDisSilenceSelf = 0 != (int)wsMessage.body.get("allowDisSilenceSelf") ;
            }
            if(wsMessage.body.containsKey("mainViewConnId")){
                mainViewConnId = (String) wsMessage.body.get("mainViewConnId");
            }
            if (wsMessage.body.containsKey("isPauseScreen")) {
                isScreenPause = (boolean) wsMessage.body.get("isPauseScreen");
            }
            if(wsMessage.body.containsKey("resetRoomPwd")){
                isRoomPwdSetted = (boolean) wsMessage.body.get("resetRoomPwd");
                com.selnolix.utils.Log.d("resetRoomPwd:"+isRoomPwdSetted);
            }
            // MEID defaults to s when it is absent. The self user is appended before the remote
            // conns carried by this message.
            String myMeId = "s";
            if(wsMessage.body.containsKey("MEID")){
                myMeId = (String) wsMessage.body.get("MEID");
            }
            // The display name comes from the device room info, not from the message.
            selfMediaUser = new MediaUser(myMeId,"s", DeviceRoomInfoConstants.get().deviceRoomInfo.userName,true);
            mediaUsers.add(selfMediaUser);
            if(wsMessage.body.containsKey("conns")){
                JSONArray mediaUserValuesJSONArray = (JSONArray) wsMessage.body.get("conns");
                for (int i = 0; i < mediaUserValuesJSONArray.size(); i++) {
                    JSONObject mediaUserJSONObject = (JSONObject) mediaUserValuesJSONArray.getJSONObject(i);
                    MediaUser mediaUser = MediaUser.jsonObject2MediaUser(mediaUserJSONObject);
                    mediaUsers.add(mediaUser);
                }
            }
            if(wsMessage.body.containsKey("summary")){
                JSONObject summaryJSONObject = (JSONObject) wsMessage.body.get("summary");
                summaryData = summaryDataParaser.paraseJSONObject(summaryJSONObject);
            }
            // Chat history is replaced, not merged, whenever the message carries it.
            if(wsMessage.body.containsKey("immsgs")){
                 JSONArray imMsgJSONArray = (JSONArray) wsMessage.body.get("immsgs");
                 imMsgDataList.clear();
                 for (int i = 0; i < imMsgJSONArray.size(); i++) {
                     JSONObject imMsgJSONobject = imMsgJSONArray.getJSONObject(i);
                     imMsgDataList.add(imMsgDataParaser.paraseJSONObject(imMsgJSONobject));
                 }
            }
            // Adds the address of every signal just loaded, so messages for those signals reach
            // this manager.
            resetReceiveAddresses();
            if(wsMessage.body.containsKey("currentBoard")){
                currentBoard = (int) wsMessage.body.get("currentBoard");
            }
            // role is copied onto the self user, so the self entry carries the same role as the
            // role field.
            if (wsMessage.body.containsKey("role")) {
                role = (String) wsMessage.body.get("role");
                selfMediaUser.role = role;
            }
            // Sorting waits until users, signals, main view and role are all known, because every
            // weight depends on them.
            reorderUsers();
            if(wsMessage.body.containsKey("isIwbLocked")){
                isIwbLocked = (boolean) wsMessage.body.get("isIwbLocked");
            }
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONJOINHUB;
            handlerMessage.data = wsMessage.body;
            dispatchHandlerMsg2Handlers(handlerMessage);
            return false;

        }else if(action.equals("onReceptorStart")){
            String receptorId = (String) wsMessage.body.get("id");
            WebRTCReceptor webRTCReceptor = getReceptorById(receptorId);
            webRTCReceptor.onMessage(wsMessage);
            return false;
        } else if (action.equals(WSMSG_ONREMOTESIGNALSTOP)) {
            JSONObject signal = (JSONObject) wsMessage.body.get("signal");
            String signalId = signal.getString("id");
            // Removing the signal first lets resetReceiveAddresses drop its address before
            // handlers are told.
            Signal s = removeSignalById(signalId);
            if ( s != null ) {
                resetReceiveAddresses();
                HandlerMessage handlerMessage = new HandlerMessage();
                handlerMessage.data = s;
                handlerMessage.action = HANDLERMSG_ONREMOTESIGNALSTOP;
                dispatchHandlerMsg2Handlers(handlerMessage);
            }
            return false;
        } else if (action.equals(WSMSG_ONREMOTESIGNALSTART)) {
            Signal signal = Signal.map2Signal(wsMessage.body);
            if ( null != signal ) {
                signals.add(signal);
                resetReceiveAddresses();
                HandlerMessage handlerMessage = new HandlerMessage();
                handlerMessage.data = signal;
                handlerMessage.action = HANDLERSMG_ONREMOTESIGNALSTART;
                dispatchHandlerMsg2Handlers(handlerMessage);
            }
            return false;
        }else if(action.equals(WSMSG_ONSIGNALSTART)){
            String signalId = (String) wsMessage.body.get("id");
            WebRTCSignal webRTCSignal = getSignalById(signalId);
            webRTCSignal.onMessage(wsMessage);
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = signalId;
            handlerMessage.action = HANDLERSMG_ONSIGNALSTART;
            dispatchHandlerMsg2Handlers(handlerMessage);
            // a newly started local signal follows the room-wide mute
            if(isKeepSilence){
                setLocalSilence();
            }
            return true;
        }else if(action.equals(WSMSG_ONBOARDCHANGE)){
            int to = (int) wsMessage.body.get("to");
            currentBoard = to;
            currentBoardOptUserId = (String) wsMessage.body.get("optUserId");
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = to;
            handlerMessage.action = HANDLERMSG_ONBOARDCHANGE;
            dispatchHandlerMsg2Handlers(handlerMessage);
            return false;
        }else if(action.equals(WSMSG_ONMEDIAENABLECHANGE)){
            // the signal is either one of ours or a remote one
            String signalId = (String) wsMessage.body.get("signalId");
            // Local signals win: when the id matches one, remote signals are not checked.
            WebRTCSignal webRTCSignal = getSignalById(signalId);
            if(webRTCSignal!=null){
                onLocalSignalChange(webRTCSignal,wsMessage.body);
                return true;
            }
            // An id that matches neither falls through to the final return false.
            Signal signal = getSignalDataById(signalId);
            if(signal!=null){
                onRemoteSignalChange(signal,wsMessage.body);
                return true;
            }
         }else if(action.equals(WSMSG_ONNEWCONN)){
            // The new user is announced before reorderUsers runs, so handlers see it appended at
            // the end of the list.
            JSONObject conn = (JSONObject) wsMessage.body.get("conn");
            MediaUser mediaUser = MediaUser.jsonObject2MediaUser(conn);
            mediaUsers.add(mediaUser);
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = mediaUser;
            handlerMessage.action = HANDLERMSG_ONNEWCONN;
            dispatchHandlerMsg2Handlers(handlerMessage);
            reorderUsers();
        }else if(action.equals(WSMSG_ONCONNLEFT)){
            // checkMainView runs before the user is removed, because it looks up the leaving
            // user's role to choose the next main view.
            String connId = (String) wsMessage.body.get("conn");
            checkMainView(connId);
            removeMediaUserByConnId(connId);
            reorderUsers();
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = connId;
            handlerMessage.action = HANDLERMSG_ONCONNLEFT;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONIMG)){
            // The body is forwarded even when it does not parse into a chat message. Only parsed
            // messages are kept in the history.
            IMMsgData imMsgData = imMsgDataParaser.paraseMapObject(wsMessage.body);
            if(null!=imMsgData){
                imMsgDataList.add(imMsgData);
            }
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONIMG;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONWBLOADFINISH)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONWBLOADFINISH;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONWBLOADING)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONWBLOADING;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_RESPONSEUPLOADWB)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_RESPONSEUPLOADWB;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_UPDATESUMMARY)){
            // Summary updates replace the stored summary silently. No handler message is sent.
            summaryData = summaryDataParaser.paraseMapObject(wsMessage.body);
        }else if(wsMessage.address.equals(WSMSG_ONIWBIN)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONIWBIN;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if( wsMessage.address.equals(WSMSG_ONIWBOUT)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONIWBOUT;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONSERVERNOTIFY)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONSERVERNOTIFY;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONFOCUESLEAVE)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONFOCUESLEAVE;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONREQUESTLOADWB)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONREQUESTLOADWB;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONREQUESTSAVEWB)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONREQUESTSAVEWB;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONROOMEXPIRE)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONROOMEXPIRED;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONIWBLOCKED)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONIWBLOCKED;
            isIwbLocked = true;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONIWBUNLOCKED)){
            isIwbLocked = false;
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONIWBUNLOCKED;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONSTARTCOMMONT)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONSTARTCOMMONT;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONSTOPCOMMONT)){
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = wsMessage.body;
            handlerMessage.action = HANDLERMSG_ONSTOPCOMMONT;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONSILIENSE)){
            isKeepSilence = true;
            setLocalSilence();
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONSILIENSE;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONDISSILIENSE)){
            // room-wide mute lifted: re-enable audio on every local signal
            isKeepSilence = false;
			 for(int i=0;i<webRTCSignals.size();i++){
                // Signals without a media stream are skipped. For the others, video keeps its
                // current state and only audio changes.
                if( webRTCSignals.get(i).getWebRTCMediaStream() != null ) {
                    webRTCSignals.get(i).getWebRTCMediaStream().setAudioEnable(true);
                    webRTCSignals.get(i).requestChangeSignalEnable(webRTCSignals.get(i).getMediaId(),
                            webRTCSignals.get(i).getWebRTCMediaStream().isVideoEnable(), true, signalToken);
                    HandlerMessage handlerMessage = new HandlerMessage();
                    handlerMessage.data = webRTCSignals.get(i).getMediaId();
                    handlerMessage.action = HANDLERMSG_ONLOCALMEDIAENABLECHANGE;
                    dispatchHandlerMsg2Handlers(handlerMessage);
                }
            }
        }else if(action.equals(WSMSG_ONMAINVIEWCHANGE)){
           // The new main view changes the weights, so users are reordered before handlers run.
           mainViewConnId = (String) wsMessage.body.get("connId");
           reorderUsers();
           HandlerMessage handlerMessage = new HandlerMessage();
           handlerMessage.data = wsMessage.body;
           handlerMessage.action = HANDLERMSG_ONMAINVIEWCHANGE;
           dispatchHandlerMsg2Handlers(handlerMessage);
        }  else if(action.equals(WSMSG_ONADMINCHANGE)){
           // The incoming body map is reused and extended. onceAdmin and lastAdmin are read before
           // the role change, so they describe the previous state, and newAdmin is the parsed
           // user.
           Map<String,Object> data = (HashMap<String, Object>) wsMessage.body;
           JSONObject jsonObject = (JSONObject) wsMessage.body.get("admin");
           MediaUser admin = MediaUser.jsonObject2MediaUser(jsonObject);
           data.put("onceAdmin",isAdmin());
           // Example: if this device was admin, onceAdmin is true and lastAdmin is its own name.
           // After the change its role is attendee2, unless the new admin's connId is the self
           // connId.
           data.put("lastAdmin",checkAdmin());
           data.put("newAdmin",admin);
           com.selnolix.utils.Log.d(":::::onAdminChange");
           changeMediaUserAdminRole(admin.connId);
           HandlerMessage handlerMessage = new HandlerMessage();
           handlerMessage.data = data;
           handlerMessage.action = HANDLERMSG_ONADMINCHANGE;
           reorderUsers();
           dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONALLOWDISSILENCESELF)){
            HandlerMessage handlerMessage = new HandlerMessage();
            // Same int rule as in the join message: 0 disallows, and any other value allows.
            isAllowDisSilenceSelf = 0 != (int) wsMessage.body.get("allow");
            handlerMessage.action = HANDLERMSG_ONALLOWDISSILENCESELF;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONREQUESTHANDSUP)){
            // Only an admin records the requester and shows the request; other devices ignore it.
            // resHandsUp answers the connId stored in requestId.
            if(isAdmin()){
                HandlerMessage handlerMessage = new HandlerMessage();
                requestId = (String) wsMessage.body.get("conn");
                handlerMessage.data = wsMessage.body;
                handlerMessage.action = HANDLERMSG_ONREQUESTHANDSUP;
                dispatchHandlerMsg2Handlers(handlerMessage);
            }
        }else if(action.equals(WSMSG_ONRESPHANDSUP)){
            // res 1 enables audio on the camera signal locally and tells the hub, and any other
            // value disables it. Video keeps its current state. selfCameraSignal must have been
            // set.
            int res = (int) wsMessage.body.get("res");
            requestChangeSignalEnable(selfCameraSignal.getMediaId(),selfCameraSignal.isVideoEanble(),res==1,true);
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONRESPHANDSUP;
            handlerMessage.data = res;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_REQUEST_LOCK_ROOM)){
            isRoomRocked = true;
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_REQUEST_LOCK_ROOM;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_REQUEST_UNLOCK_ROOM)){
            isRoomRocked = false;
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_REQUEST_UNLOCK_ROOM;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONPAUSESCREEN)){
            isScreenPause = true;
            // Handlers get the display name of the user who paused, or null when the connId is
            // unknown.
            String connId = (String) wsMessage.body.get("connId");
            String name = checkName(connId);
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = name;
            handlerMessage.action = HANDLERMSG_ONPAUSESCREEN;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONRESUMECREEN)){
            isScreenPause = false;
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action =HANDLERMSG_ONRESUMECREEN;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }
        else if(action.equals(WSMSG_ONCANCELMAINVIEW)){
            HandlerMessage handlerMessage = new HandlerMessage();
            // Handlers learn whether the cancelled main view belonged to this device. This is
            // computed before mainViewConnId is cleared.
            handlerMessage.data = selfMediaUser.connId.equals(mainViewConnId);
            com.selnolix.utils.Log.d("::::isLastSelf:"+selfMediaUser.connId.equals(mainViewConnId));
            mainViewConnId = null;
            handlerMessage.action = HANDLERMSG_ONCANCELMAINVIEW;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else if(action.equals(WSMSG_ONRESETPWD)){
            isRoomPwdSetted = true;
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONRESETPWD;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }
        return false;
    }

    /**
     * Mutes audio on every local signal that has a stream. It reports each change to the hub with
     * the signal token and the signal's unchanged video state, and dispatches one local change for
     * each signal.
     */
    private void setLocalSilence(){
        for(int i=0;i<webRTCSignals.size();i++){
            if( webRTCSignals.get(i).getWebRTCMediaStream() != null ) {
                webRTCSignals.get(i).getWebRTCMediaStream().setAudioEnable(false);
                webRTCSignals.get(i).requestChangeSignalEnable(webRTCSignals.get(i).getMediaId(),webRTCSignals.get(i).getWebRTCMediaStream().isVideoEnable(),false,signalToken);
                HandlerMessage handlerMessage = new HandlerMessage();
                handlerMessage.data = webRTCSignals.get(i).getMediaId();
                handlerMessage.action = HANDLERMSG_ONLOCALMEDIAENABLECHANGE;
                dispatchHandlerMsg2Handlers(handlerMessage);
            }
        }
    }
    /**
     * Linear search by connId that returns the first match's name, or null. connId must not be
     * null, because equals is called on it.
     */
    public String checkName(String connId){
        for (MediaUser mediaUser : mediaUsers) {
            if(connId.equals(mediaUser.connId)){
                return mediaUser.name;
            }
        }
        return null;
    }
    /**
     * Sets the flag locally right away, without waiting for the hub's resetPwd message.
     */
    public void notifyPwdSetted(){
        isRoomPwdSetted = true;
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = WSMSG_ONRESETPWD;
        wsMessage.address = hubAddress;
        wsProxy.sendMessage(wsMessage);
    }
    /**
     * Only asks for the change. isScreenPause changes when onPauseScreen or onResumeScreen
     * arrives.
     */
    public void requestPauseScreen(boolean isPause){
           WSMessage wsMessage = new WSMessage();
           if( isPause ) {
               wsMessage.action = WSMSG_PAUSESCREEN;
           } else {
               wsMessage.action = WSMSG_RESUMESCREEN;
           }
           wsMessage.address = hubAddress;
           wsProxy.sendMessage(wsMessage);
    }
    /**
     * Only asks for the change. isRoomRocked changes when the request_lock_room or
     * request_unlock_room message arrives through onMessage.
     */
    public void requestLockRoom(boolean lock){
        WSMessage wsMessage = new WSMessage();
        if(lock){
            wsMessage.action = WSMSG_REQUEST_LOCK_ROOM;
        }else{
            wsMessage.action = WSMSG_REQUEST_UNLOCK_ROOM;
        }
        wsMessage.address = hubAddress;
        wsProxy.sendMessage(wsMessage);
    }
    /**
     * Name of the first admin in the current list order, or null.
     */
    public String checkAdmin(){
        for (MediaUser mediaUser : mediaUsers) {
            if(mediaUser.isAdminUser()){
                return mediaUser.name;
            }
        }
        return null;
    }
    public boolean isKeepSilence(){
        return isKeepSilence;
    }
    public boolean isAllowDisSilenceSelf(){
        return isAllowDisSilenceSelf;
    }
    /**
     * A null role and the empty role left by release both count as not admin.
     */
    public boolean isAdmin(){
        if(role==null){
            return false;
        }else{
            return role.equals("admin");
        }
    }

    public boolean isIwbLocked(){
        return isIwbLocked;
    }

    public boolean isRoomPwdSetted(){
        return isRoomPwdSetted;
    }

    /**
     * Builds the factory only once; later calls set up the options but skip creation. Null encoder
     * and decoder factories are passed to the builder. The audio module records from the
     * microphone with hardware echo cancelling and noise suppression turned off.
     */
    private void initPeerConnectionFactory() {
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableEncryption = false;
        options.disableNetworkMonitor = false;
        options.networkIgnoreMask = 0;
        if(this.peerConnectionFactory == null) {
            VideoEncoderFactory videoEncoderFactory = null;
            VideoDecoderFactory videoDecoderFactory = null;
            AudioDeviceModule adm = JavaAudioDeviceModule.builder(GlobalDatas.getInstance().applicationContext)
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setSamplesReadyCallback(null)
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .createAudioDeviceModule();
            this.peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(videoEncoderFactory)
                    .setVideoDecoderFactory(videoDecoderFactory)
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory();
            // The local handle to the audio module is released once the factory has been created
            // with it.
            adm.release();
        }

    }
    /**
     * Applies only the keys that are present, so a body with just audio leaves video as it is. The
     * signal's stream must exist. Users are not reordered, because weights depend only on remote
     * signals.
     */
    private void onLocalSignalChange(WebRTCSignal webRTCSignal, Map<String, Object> data){
        if (data.containsKey("audio")) {
            boolean enable = (boolean) data.get("audio");
            webRTCSignal.getWebRTCMediaStream().setAudioEnable(enable);
        }
        if (data.containsKey("video")) {
            boolean enable = (boolean) data.get("video");
            webRTCSignal.getWebRTCMediaStream().setVideoEnable(enable);
        }
        HandlerMessage handlerMessage = new HandlerMessage();
        handlerMessage.data = webRTCSignal.getMediaId();
        handlerMessage.action = HANDLERMSG_ONLOCALMEDIAENABLECHANGE;
        dispatchHandlerMsg2Handlers(handlerMessage);
    }
    /**
     * Updates the stored flags, then reorders because video enablement sets weight 3. Example:
     * video false on the only signal of a user who is neither admin nor main view drops that user
     * from weight 3 to 4.
     */
    private void onRemoteSignalChange(Signal signal, Map<String, Object> data) {
        if (data.containsKey("audio")) {
            boolean enable = (boolean) data.get("audio");
            signal.aEnable = enable;
        }
        if (data.containsKey("video")) {
            boolean enable = (boolean) data.get("video");
            signal.vEnable = enable;
        }
        reorderUsers();
        HandlerMessage handlerMessage = new HandlerMessage();
        handlerMessage.data = signal.id;
        handlerMessage.action = HANDLERMSG_ONREMOTEMEDIAENABLECHANGE;
        dispatchHandlerMsg2Handlers(handlerMessage);
    }

    /**
     * Linear search by media id that returns null when nothing matches.
     */
    public WebRTCReceptor getReceptorById(String id) {
        for (int i = 0; i < webRTCReceptors.size(); i++) {
            WebRTCReceptor webRTCReceptor = this.webRTCReceptors.get(i);
            if(webRTCReceptor.getMediaId().equals(id)){
                return webRTCReceptor;
            }
        }
        return null;
    }

    public WebRTCSignal getSignalById(String id) {
        for (int i = 0; i < webRTCSignals.size(); i++) {
            WebRTCSignal webRTCSignal = this.webRTCSignals.get(i);
            if(webRTCSignal.getMediaId().equals(id)){
                return webRTCSignal;
            }
        }
        return null;
    }

    /**
     * Sends request_s_off first, then stops routing messages to the signal and forgets it. Its
     * peer connection is not released here.
     */
    public void removeWebRtcSignal(WebRTCSignal webRTCSignal){
        requestWebRTCSignalStop(webRTCSignal,false);
        wsProxy.removeMessageReceiver(webRTCSignal);
        webRTCSignals.remove(webRTCSignal);
    }

    /**
     * Removes the first signal with that id. Returning straight after the removal means the loop
     * never runs on a shifted index.
     */
    public Signal removeSignalById(String signalId){
        for (int i = 0; i < signals.size(); i++) {
            Signal signal = signals.get(i);
            if(signal.id.equals(signalId)){
                signals.remove(signal);
                return signal;
            }
        }
        return null;
    }

    /**
     * Same as removeSignalById but matches connId, so each call removes only one of a user's
     * signals.
     */
    public Signal removeSginalByConnId(String connId){
        for (int i = 0; i < signals.size(); i++) {
            Signal signal = signals.get(i);
            if(signal.connId.equals(connId)){
                signals.remove(signal);
                return signal;
            }
        }
        return null;
    }

    /**
     * Makes connId the only admin: every other user, the self user included, gets attendee2. The
     * role field then follows the self user's result.
     */
    public void changeMediaUserAdminRole(String connId){
        for (int i = 0; i < mediaUsers.size(); i++) {
            MediaUser tmpMediaUser = mediaUsers.get(i);
            if(connId.equals(tmpMediaUser.connId)){
                tmpMediaUser.role = "admin";
            }else{
                tmpMediaUser.role = "attendee2";
            }
        }
        if(selfMediaUser.connId.equals(connId)){
                role = "admin";
        }else{
            role = "attendee2";
        }
    }

    /**
     * Acts only when the leaving user holds the main view. If that user is an admin, the main view
     * is cleared; otherwise it moves to the current admin, or to null when there is none. Example:
     * the main view is on B, who is not admin, and B leaves while A is admin, so it moves to A's
     * connId.
     */
    public void checkMainView(String connId){
        if(connId.equals(mainViewConnId)){
            if(getMediaUserByConnId(connId)!=null&&getMediaUserByConnId(connId).isAdminUser()){
                mainViewConnId = null;
            }else{
                MediaUser adminMediaUser = getAdminMediaUser();
                mainViewConnId = adminMediaUser != null ? adminMediaUser.connId : null;
            }
        }
    }

    /**
     * Removes only the first user with that connId.
     */
    public void removeMediaUserByConnId(String connId){
        for (int i = 0; i < mediaUsers.size(); i++) {
            if(mediaUsers.get(i).connId.equals(connId)){
                mediaUsers.remove(i);
                break;
            }
        }
    }

    public Signal getSignalDataByConnId(String connId){
        for (int i = 0; i < signals.size(); i++) {
            if(signals.get(i).connId.equals(connId)){
                return signals.get(i);
            }
        }
        return null;
    }

    /**
     * Used to tell remote signals from local ones when a media enable change arrives.
     */
    public Signal getSignalDataById(String id){
        for (int i = 0; i < signals.size(); i++) {
            if(signals.get(i).id.equals(id)){
                return signals.get(i);
            }
        }
        return null;
    }

    public List<Signal> getSignals() {
        // Returns the live list, not a copy. Changes made by callers affect lookups and
        // resetReceiveAddresses.
        return this.signals;
    }

    // keeps the hub address first, followed by the address of every known signal
    public void resetReceiveAddresses(){
        // The array holds one more than the signals. Index 0 keeps the current first address, the
        // hub, and index i+1 holds the address of signal i. Example: hub hubA and signals at sigX
        // and sigY give {hubA, sigX, sigY}, to which the override adds the whiteboard addresses.
        String[] addresses = new String[signals.size() + 1];
        addresses[0] = this.receiveAddresses.get(0);
        for (int i = 0; i < signals.size(); i++) {
            addresses[i+1] = signals.get(i).address;
        }
        setRecieveAddresses(addresses);
    }

    /**
     * Sends request_r_on, then at once creates, stores and registers the receptor under a fresh
     * id. Null or empty video and audio are left out of the body. Needs the peer connection
     * factory from the join message.
     */
    public WebRTCReceptor requestWebRTCReceptor(String video, String audio) {
        String receptorId = meId + ":r_" + MediaMessageReceiverManager.RECEPTORCOUNT;
        MediaMessageReceiverManager.RECEPTORCOUNT++;
        Map<String,Object> data = new HashMap<>();
        if( video !=null && !video.equals("") ) {
            data.put("video",video);
        }
        if( audio != null && !audio.equals("") ) {
            data.put("audio",audio);
        }
        data.put("protocol","webrtc");
        data.put("id",receptorId);
        data.put("token",receptorToken);
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "request_r_on";
        wsMessage.body = data;
        wsProxy.sendMessage(wsMessage);
        // The receptor is given the same body map that was sent.
        WebRTCReceptor webRTCReceptor = new WebRTCReceptor(receptorId, peerConnectionFactory, data,wsProxy);
        webRTCReceptors.add(webRTCReceptor);
        wsProxy.addMessageReceiver(webRTCReceptor);
        return webRTCReceptor;
    }

    /**
     * Gives an existing receptor a fresh id and requests it again, always with video and audio.
     * The receptor is not added to the list here. onReceptorStart finds receptors only in
     * webRTCReceptors, so this one must already be there.
     */
    public void requestWebRTCReceptor(WebRTCReceptor receptor,boolean isP2P,String signalId) {
        String receptorId = meId + ":r_" + MediaMessageReceiverManager.RECEPTORCOUNT;
        MediaMessageReceiverManager.RECEPTORCOUNT++;
        receptor.setMediaId(receptorId);
        Map<String,Object> data = new HashMap<>();
         data.put("video",true);
        data.put("audio", true);
        data.put("protocol", "webrtc");
        data.put("id", receptorId);
        data.put("token", receptorToken);
        if (isP2P) {
            data.put("isP2P", true);
        }
        data.put("signalId", signalId);
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "request_r_on";
        wsMessage.body = data;
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Gives an existing signal a fresh id and requests it again. The video and audio keys follow
     * the stream's current state and are left out when that media is disabled, and the stream must
     * exist. The signal is not added to webRTCSignals here.
     */
    public void requestWebRTCSignal(WebRTCSignal webRTCSignal,boolean isP2P) {
        String signalId = meId + ":s_" + MediaMessageReceiverManager.SIGNALCOUNT;
        MediaMessageReceiverManager.SIGNALCOUNT++;
        webRTCSignal.setMediaId(signalId);
        Map<String,Object> data = new HashMap<>();
        data.put("protocol","webrtc");
        data.put("id",signalId);
        if(isP2P){
            data.put("isP2P",isP2P);
        }
        data.put("token",signalToken);
        if (webRTCSignal.getWebRTCMediaStream().isVideoEnable()) {
            data.put("video",true);
        }
        if (webRTCSignal.getWebRTCMediaStream().isAudioEnable()) {
            data.put("audio", true);
        }
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "request_s_on";
        wsMessage.address = hubAddress;
        wsMessage.body = data;
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Uses the signal's current id, so it must be called before a new request gives the signal a
     * new id.
     */
    public void requestWebRTCSignalStop(WebRTCSignal webRTCSignal,boolean isP2P) {
        Map<String,Object> data = new HashMap<>();
        data.put("protocol","webrtc");
        data.put("id",webRTCSignal.getMediaId());
        data.put("token",signalToken);
        if(isP2P){
            data.put("isP2P", isP2P);
        }
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "request_s_off";
        wsMessage.address = hubAddress;
        wsMessage.body = data;
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Creates the signal, stores it and registers it with wsProxy before the request is sent, so
     * it is already in webRTCSignals when onSignalStart looks it up.
     */
    public WebRTCSignal requestWebRTCSignal(String type, boolean video, boolean audio) {
        String signalId = meId + ":s_" + MediaMessageReceiverManager.SIGNALCOUNT;
        MediaMessageReceiverManager.SIGNALCOUNT++;
        Map<String,Object> data = new HashMap<>();
        data.put("protocol","webrtc");
        data.put("id",signalId);
        data.put("token",signalToken);
        data.put("type",type);
        if (video) {
            data.put("video",video);
        }
        if (audio) {
            data.put("audio",audio);
        }
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "request_s_on";
        wsMessage.address = hubAddress;
        wsMessage.body = data;
        WebRTCSignal webRTCSignal = new WebRTCSignal(signalId, peerConnectionFactory,wsProxy);
        webRTCSignals.add(webRTCSignal);
        wsProxy.addMessageReceiver(webRTCSignal);
        wsProxy.sendMessage(wsMessage);
        return webRTCSignal;
    }

    /**
     * Does not change currentBoard, which changes only when board_change arrives. The operator id
     * is set to self at once, so isBoardOwner is true before the hub confirms the change.
     */
    public void requestChangeBoard(int currentBoard, int toBoard) {
        com.selnolix.utils.Log.d("requestChangeBoard:::"+currentBoard+",to:"+toBoard);
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = WSMSG_ONBOARDCHANGE;
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("current",currentBoard);
        wsMessage.body.put("to",toBoard);
        currentBoardOptUserId = selfMediaUser.connId;
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Changes audio/video of a signal: locally for our own signals, otherwise through the hub.
     */
    public void requestChangeSignalEnable(String signalId,
                                          Boolean video, Boolean audio,boolean isLocal){
        // Local path: the stream is updated first and then the hub is told. An unknown id only
        // logs and returns, with no dispatch.
        if(isLocal){
            WebRTCSignal webRTCSignal = getSignalById(signalId);
            if(null == webRTCSignal){
                Log.e(TAG, "webRTCSignal is null");
                return;
            }
            if( webRTCSignal.getWebRTCMediaStream() != null ) {
                webRTCSignal.getWebRTCMediaStream().setVideoEnable(video);
                webRTCSignal.getWebRTCMediaStream().setAudioEnable(audio);
            }
            // The signal sends the hub message itself, with the signal token rather than the ccu
            // token used on the remote path.
            webRTCSignal.requestChangeSignalEnable(signalId,video,audio,signalToken);
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.data = webRTCSignal.getMediaId();
            handlerMessage.action = HANDLERMSG_ONLOCALMEDIAENABLECHANGE;
            dispatchHandlerMsg2Handlers(handlerMessage);
        }else{
            // Remote path: sends the ccu token and leaves out a null video or audio, so only the
            // flag given changes. Example: video null and audio false send token, audio false and
            // signalId.
            WSMessage wsMessage = new WSMessage();
            wsMessage.action = "changeMediaEnable";
            wsMessage.address = hubAddress;
            wsMessage.body = new HashMap<>();
            wsMessage.body.put("token", ccuToken);
            if(video!=null){
                wsMessage.body.put("video",video);
            }
            if(audio!=null){
                wsMessage.body.put("audio",audio);
            }
            wsMessage.body.put("signalId",signalId);
            wsProxy.sendMessage(wsMessage);
        }
    }


    /**
     * Sent with the admin token, like the other room-control requests below.
     */
    public void conferenceDissmiss(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "requestClose";
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("token",adminToken);
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * type is sent unchanged under the black key.
     */
    public void kickOff(String connId,int type){
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "killsomeone";
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("token",adminToken);
        wsMessage.body.put("black",type);
        wsMessage.body.put("who",connId);
        wsProxy.sendMessage(wsMessage);
    }

    public void changeAdmin(String connId){
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "changeAdmin";
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("token",adminToken);
        wsMessage.body.put("connId",connId);
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * The action string comes from the handler constant changeMainView. mainViewConnId is updated
     * only when onMainViewChange arrives.
     */
    public void changeMainView(String connId){
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = HANDLERMSG_CHANGEMAINVIEW;
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("token",adminToken);
        wsMessage.body.put("connId",connId);
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Unlike changeMainView, this request carries no token.
     */
    public void cancleMainView(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "cancelMainView";
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * All three whiteboard upload requests carry the admin token. uploadWb sends the whole board
     * as one string under content.
     */
    public void requestUploadWB(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "request_uploadwb";
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("token",adminToken);
        wsProxy.sendMessage(wsMessage);
    }

    public void uploadWb(String wb){
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "uploadwb";
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("token",adminToken);
        wsMessage.body.put("content",wb);
        wsProxy.sendMessage(wsMessage);
    }

    public void uploadWBFinish(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = hubAddress;
        wsMessage.action = "uploadwb_finish";
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("token",adminToken);
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Returns the live list, not a copy. Its order is the one left by the last reorderUsers.
     */
    public List<MediaUser> getMediaUsers() {
        return mediaUsers;
    }

    /**
     * A null connId finds nothing and returns null, because equals is called on each stored
     * connId.
     */
    public MediaUser getMediaUserByConnId(String connId){
        for (int i = 0; i < mediaUsers.size(); i++) {
            MediaUser tmpMediaUser = mediaUsers.get(i);
            if(tmpMediaUser.connId.equals(connId)){
                return tmpMediaUser;
            }
        }
        return null;
    }

    /**
     * First admin in the current list order, or null when there is none.
     */
    public MediaUser getAdminMediaUser(){
        for (int i = 0; i < mediaUsers.size(); i++) {
            MediaUser tmpMediaUser = mediaUsers.get(i);
            if(tmpMediaUser.isAdminUser()){
                return tmpMediaUser;
            }
        }
        return null;
    }

    public int getCurrentBoard() {
        return currentBoard;
    }

    public void setCurrentBoard(int currentBoard) {
        this.currentBoard = currentBoard;
    }

    /**
     * Declining sends nothing. Only an allow produces confirmLoad, with the fixed value ok.
     */
    public void answerLoadWB(String id,boolean allow){
        if(allow){
            WSMessage wsMessage = new WSMessage();
            wsMessage.address = hubAddress;
            wsMessage.action = "confirmLoad";
            wsMessage.body = new HashMap<>();
            wsMessage.body.put("token",adminToken);
            wsMessage.body.put("uid",id);
            wsMessage.body.put("allow","ok");
            wsProxy.sendMessage(wsMessage);
        }
    }

    /**
     * Mirrors answerLoadWB, but sends confirmSave.
     */
    public void answerSaveWB(String id,boolean allow){
        if(allow){
            WSMessage wsMessage = new WSMessage();
            wsMessage.address = hubAddress;
            wsMessage.action = "confirmSave";
            wsMessage.body = new HashMap<>();
            wsMessage.body.put("token",adminToken);
            wsMessage.body.put("uid",id);
            wsMessage.body.put("allow","ok");
            wsProxy.sendMessage(wsMessage);
        }
    }

    /**
     * Uses the requestSave constant as the action, the same string that incoming save requests
     * carry.
     */
    public void requestSave(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = HANDLERMSG_ONREQUESTSAVEWB;
        wsMessage.address = hubAddress;
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
    }

    public void requestLockIwb(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "lockIwb";
        wsMessage.address = hubAddress;
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
    }

    public void requestUnLockIwb(){
         WSMessage wsMessage = new WSMessage();
        wsMessage.action = "unLockIwb";
        wsMessage.address = hubAddress;
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
    }

    public void requestStartComment(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "startCommentInScreen";
        wsMessage.address = hubAddress;
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
    }

    public void requestStopComment(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "stopCommentInScreen";
        wsMessage.address = hubAddress;
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * The flag is set right after sending rather than on the silence message. Local signals are
     * muted only when that message arrives through onMessage.
     */
    public void requestKeepSilence(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "silence";
        wsMessage.address = hubAddress;
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
        isKeepSilence = true;
    }

    /**
     * Clears the flag at once. Audio comes back on only when disSilence arrives through onMessage.
     */
    public void requestUnKeepSilence(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "disSilence";
        wsMessage.address = hubAddress;
        wsMessage.body = new HashMap<>();
        wsProxy.sendMessage(wsMessage);
        isKeepSilence = false;
    }

    /**
     * Sends the flag as 1 or 0, which matches how incoming values are read.
     */
    public void requestAllowDisSilenceSelf(boolean allow){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = WSMSG_ALLOWDISSILENCESELF;
        wsMessage.address = hubAddress;
        Map<String,Object> map = new HashMap<>();
        if (allow) {
            map.put("allow",1);
        } else {
            map.put("allow",0);
        }
        wsMessage.body = map;
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Sends the self user's name and connId, so it needs the join message to have created
     * selfMediaUser.
     */
    public void requestHandsUp(){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = WSMSG_REQUESTHANDSUP;
        wsMessage.address = hubAddress;
        Map<String,Object> map = new HashMap<>();
        map.put("name",selfMediaUser.name);
        map.put("conn",selfMediaUser.connId);
        wsMessage.body = map;
        wsProxy.sendMessage(wsMessage);
    }

    /**
     * Answers the last request stored in requestId. res 1 grants it, which matches the check in
     * the onRespHandsUp branch.
     */
    public void resHandsUp(int res){
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = WSMSG_RESPHANDSUP;
        wsMessage.address = hubAddress;
        Map<String,Object> map = new HashMap<>();
        map.put("conn",requestId);
        map.put("res",res);
        wsMessage.body = map;
        wsProxy.sendMessage(wsMessage);
    }

    public MediaUser getSelfMediaUser() {
        return this.selfMediaUser;
    }

    /**
     * Substring match: true when the self connId contains the owner id. Example: connId x-u7 with
     * owner u7 gives true. The empty check matters because every string contains the empty string.
     */
    public boolean isRoomOwner(){
        if(selfMediaUser!=null && !roomOwnerId.isEmpty()){
            return selfMediaUser.connId.indexOf(roomOwnerId)>=0;
        }
        return false;
    }

    public boolean hasSetMainView(){
        return mainViewConnId!=null;
    }

    /**
     * Substring match of the user's connId against mainViewConnId. hasSetMainView guards against a
     * null value.
     */
    public boolean isMainView(MediaUser mediaUser){
        if(hasSetMainView()){
            return mediaUser.connId.indexOf(mainViewConnId)>=0;
        }else{
            return false;
        }
    }

    public String getMainViewConnId(){
        return mainViewConnId;
    }

    public boolean isRoomRocked(){
        return isRoomRocked;
    }

    /**
     * Substring match like isRoomOwner. A null operator id counts as not the owner.
     */
    public boolean isBoardOwner(){
        if(currentBoardOptUserId!=null){
            return selfMediaUser.connId.indexOf(currentBoardOptUserId)>=0;
        }else{
            return false;
        }
    }

    /**
     * Only notifies handlers. Nothing is sent to the hub and no state changes.
     */
    public void sendLocalCameraUnavalible(){
        HandlerMessage localCameraUnAvalibleMessage =new HandlerMessage();
        localCameraUnAvalibleMessage.action = HANDLERMSG_ONLOCALCAMERAUNAVALIBLE;
        dispatchHandlerMsg2Handlers(localCameraUnAvalibleMessage);
    }

    public String getCurrentBoardOptUserId() {
        return currentBoardOptUserId;
    }

    public void setCurrentBoardOptUserId(String currentBoardOptUserId){
        this.currentBoardOptUserId = currentBoardOptUserId;
    }

    /**
     * Returns an empty string rather than null when the operator is unknown or not set.
     */
    public String getCurrentBoardOptUserName(){
        if(mediaUsers!=null){
            MediaUser mediaUser = getMediaUserByConnId(currentBoardOptUserId);
            if(mediaUser!=null){
                return mediaUser.name;
            }else{
                return "";
            }
        }else{
            return "";
        }
    }

    /**
     * Attaches the quality listener stored now, which is null if setSignalQualityListener has not
     * been called yet.
     */
    public void setSelfCameraSignal(WebRTCSignal signal) {
        this.selfCameraSignal = signal;
        if(selfCameraSignal!=null){
            selfCameraSignal.setCallQualityListener(signalQualityListener);
        }
    }

    public WebRTCSignal getSelfCameraSignal() {
        return this.selfCameraSignal;
    }

    /**
     * Only stored here. It takes effect on the next setSelfCameraSignal call.
     */
    public void setSignalQualityListener(WebRTCSignal.SignalQualityListener signalQualityListener){
        this.signalQualityListener = signalQualityListener;
    }
}
