/*
 * Handles WebSocket messages for a two-party call: pairing, unpairing and hub-join messages are
 * forwarded to handlers, while start messages configure one outgoing WebRTCSignal and two
 * WebRTCReceptor instances, one for camera media and one for screen share.
 * attachPeerConnectionFactory must come before init, and init before any start or media-enable
 * message, because those paths call the three objects directly. Each start message rebuilds the
 * shared iceServerList from its iceserver array before the signal or receptor is started with it.
 * release only unregisters the three objects from the proxy, while releasePeerConnections also
 * releases them and sets the fields to null.
 */
package com.selnolix.media.ws.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.common.utils.PlatformUtils;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MediaServerWSProxy;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSMessgeReceiver;
import com.selnolix.media.ws.WSProxy;
import com.selnolix.media.ws.media.WebRTCReceptor;
import com.selnolix.media.ws.media.WebRTCSignal;
import com.selnolix.webrtc.CameraUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.ContextUtils;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class P2pMessageReceiver extends WSMessgeReceiver {
    private static final String TAG = "P2pMessageReceiver";
    private PeerConnectionFactory peerConnectionFactory;
    private WebRTCSignal webRTCSignal;
    private WebRTCReceptor webRTCReceptor;
    private WebRTCReceptor screenReceptor;
    /**
     * Filled from the latest onSignalStart or onReceptorStart; getIceServerList hands out this
     * same list, so callers see it cleared and refilled by later messages.
     */
    private List<PeerConnection.IceServer> iceServerList = new ArrayList<>();


    public final static String HANDLERMSG_ONP2PUSERIN = "onP2pUserIn";
    public final static String HANDLERMSG_ONP2PUSERLEFT = "onP2pUserLeft";
    public final static String HANDLERMSG_ONINIT = "onP2pInit";
    public final static String WSMSG_ONP2PUSERIN = "onP2pUserIn";
    public final static String WSMSG_ONP2PUSERLEFT = "onP2pUserLeft";
    public final static String WSMSG_ONINIT = "onP2pInit";
    private MediaServerWSProxy wsProxy;

    /**
     * The proxy must be a MediaServerWSProxy; any other WSProxy fails the cast with
     * ClassCastException.
     */
    public P2pMessageReceiver(WSProxy wsProxy) {
        this.wsProxy = (MediaServerWSProxy) wsProxy;
    }

    public void attachPeerConnectionFactory(PeerConnectionFactory peerConnectionFactory) {
        this.peerConnectionFactory = peerConnectionFactory;
    }

    /**
     * Uses whichever factory was attached beforehand; onReceptorStart and onMediaEnableChange
     * compare incoming ids against getMediaId of these objects to pick a target.
     */
    public void init() {
        webRTCSignal = new WebRTCSignal("p2p_signalId", peerConnectionFactory, wsProxy);
        webRTCReceptor = new WebRTCReceptor("p2p_receptorId", peerConnectionFactory, new HashMap<>(), wsProxy);
        screenReceptor = new WebRTCReceptor("p2p_screenShareId", peerConnectionFactory, new HashMap<>(), wsProxy);
    }

    @Override
    public boolean onMessage(WSMessage wsMessage) {
        if (wsMessage.action.equals("onPair")) {
            HandlerMessage msg = new HandlerMessage();
            msg.action = WSMSG_ONP2PUSERIN;
            msg.data = wsMessage.body;
            return dispatchHandlerMsg2Handlers(msg);
        } else if (wsMessage.action.equals("onJoinHub")) {
            HandlerMessage msg = new HandlerMessage();
            msg.action = WSMSG_ONINIT;
            msg.data = wsMessage.body;
            return dispatchHandlerMsg2Handlers(msg);
        } else if (wsMessage.action.equals("onUnPair")) {
            HandlerMessage msg = new HandlerMessage();
            msg.action = WSMSG_ONP2PUSERLEFT;
            msg.data = wsMessage.body;
            return dispatchHandlerMsg2Handlers(msg);
        } else if (wsMessage.action.equals("onSignalStart")) {
            // Each iceserver entry supplies urls, username and credential, which are mapped onto
            // one PeerConnection.IceServer.
            JSONArray jSONArray = (JSONArray) wsMessage.body.get("iceserver");
            iceServerList.clear();
            for (int i = 0; i < jSONArray.size(); i++) {
                JSONObject jb = jSONArray.getJSONObject(i);
                PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(jb.getString("urls"))
                        .setUsername(jb.getString("username")).setPassword(jb.getString("credential"))
                        .createIceServer();
                iceServerList.add(iceServer);
            }

            // Re-enables both tracks of an existing local stream before starting, so a stream
            // muted earlier goes out live.
            if (webRTCSignal.getWebRTCMediaStream() != null) {
                webRTCSignal.getWebRTCMediaStream().setVideoEnable(true);
                webRTCSignal.getWebRTCMediaStream().setAudioEnable(true);
            }
            webRTCSignal.signalStart(iceServerList);

            // Registers the started signal with the proxy, removing any earlier registration
            // first.
            wsProxy.removeMessageReceiver(webRTCSignal);
            wsProxy.addMessageReceiver(webRTCSignal);
        } else if (wsMessage.action.equals("p2pSignalOn")) {
            String id = (String) wsMessage.body.get("signalId");
            // A type of "screenshare" sends the request for screenReceptor and returns at once;
            // any other or missing type uses the camera receptor.
            if (wsMessage.body.containsKey("type") && ((String)wsMessage.body.get("type")).equals("screenshare")){
                wsProxy.getMediaMessageReceiverManager().requestWebRTCReceptor(screenReceptor, true, id);
                return true;
            }
            wsProxy.getMediaMessageReceiverManager().requestWebRTCReceptor(webRTCReceptor, true, id);
        } else if (wsMessage.action.equals("onReceptorStart")) {
            String address = (String) wsMessage.body.get("address");
            String id = (String) wsMessage.body.get("id");
            JSONArray jSONArray = (JSONArray) wsMessage.body.get("iceserver");
            iceServerList.clear();
            for (int i = 0; i < jSONArray.size(); i++) {
                JSONObject jb = jSONArray.getJSONObject(i);
                PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(jb.getString("urls"))
                        .setUsername(jb.getString("username")).setPassword(jb.getString("credential"))
                        .createIceServer();
                iceServerList.add(iceServer);
            }
            // The message id chooses the receptor; an id matching neither leaves both untouched,
            // although iceServerList has already been replaced.
            if (id.equals(webRTCReceptor.getMediaId())){
                wsProxy.removeMessageReceiver(webRTCReceptor);
                // The address becomes the receptor's only receive address before it is started.
                webRTCReceptor.setRecieveAddresses(new String[]{address});
                wsProxy.addMessageReceiver(webRTCReceptor);
                if (webRTCReceptor != null) {
                    webRTCReceptor.startWithOutProcessOffer(iceServerList);
                }
            }else if (id.equals(screenReceptor.getMediaId())){
                wsProxy.removeMessageReceiver(screenReceptor);
                wsProxy.addMessageReceiver(screenReceptor);
                screenReceptor.setRecieveAddresses(new String[]{address});
                if (screenReceptor != null) {
                    screenReceptor.startWithOutProcessOffer(iceServerList);
                }
            }

        } else if (wsMessage.action.equals("onMediaEnableChange")) {
            Map<String, Object> body = wsMessage.body;
            String signalId = (String) body.get("signalId");
            // Only a signalId equal to the local signal's id counts as local; every other id is
            // applied to webRTCReceptor.
            if (webRTCSignal != null && webRTCSignal.getMediaId().equals(signalId)) {
                onLocalSignalChange(webRTCSignal, body);
                return true;
            } else if (webRTCReceptor != null) {
                onRemoteSignalChange(webRTCReceptor, body);
                return true;
            }
        }
        return false;
    }

    public void release() {
        // Unregisters without releasing, so the objects stay available for releasePeerConnections
        // or a later registration.
        if (webRTCSignal != null) {
            wsProxy.removeMessageReceiver(webRTCSignal);
        }
        if (webRTCReceptor != null) {
            wsProxy.removeMessageReceiver(webRTCReceptor);
        }
        if (screenReceptor != null){
            wsProxy.removeMessageReceiver(screenReceptor);
        }
    }

    /**
     * After this the getters return null, and the onMessage start paths cannot use the objects
     * until init runs again.
     */
    public void releasePeerConnections() {
        if (webRTCSignal != null) {
            webRTCSignal.release();
            webRTCSignal = null;
        }

        if (webRTCReceptor != null) {
            webRTCReceptor.release();
            webRTCReceptor = null;
        }
        if (screenReceptor != null) {
            screenReceptor.release();
            screenReceptor = null;
        }
    }

    public WebRTCSignal getWebRTCSignal() {
        return webRTCSignal;
    }

    public WebRTCReceptor getWebRTCReceptor() {
        return webRTCReceptor;
    }

    public WebRTCReceptor getScreenReceptor() {
        return screenReceptor;
    }

    public List<PeerConnection.IceServer> getIceServerList() {
        return iceServerList;
    }

    /**
     * On a pad device with more than one camera the second reported camera name is used, otherwise
     * the first; the other numeric arguments are passed as fixed values.
     */
    public void startLocalStream(boolean hasAudio, boolean hasVideo) {
        if (webRTCSignal != null) {
            String[] cameraNames = CameraUtils.getCameraNames(ContextUtils.getApplicationContext());
            if (PlatformUtils.isPadDevice() && cameraNames.length > 1) {
                webRTCSignal.startLocalCameraMediaStream(hasAudio,hasVideo,0,0,30, cameraNames[1]);
            }else {
                webRTCSignal.startLocalCameraMediaStream(hasAudio,hasVideo,0,0,30, cameraNames[0]);
            }

        }
    }

    /**
     * Asks the manager to stop the signal, then releases it without its media stream.
     */
    public void stopSignal() {
        wsProxy.getMediaMessageReceiverManager().requestWebRTCSignalStop(webRTCSignal, true);
        webRTCSignal.releaseWithOutMediaStream();
    }

    public void stopReceptor() {
        webRTCReceptor.stop();
    }

    /**
     * Does nothing until startLocalStream has given the signal a media stream.
     */
    public void startSignal() {
        if (webRTCSignal != null && webRTCSignal.getWebRTCMediaStream() != null) {
            wsProxy.getMediaMessageReceiverManager().requestWebRTCSignal(webRTCSignal, true);
        }
    }

    /**
     * Audio and video are each applied only when their key is present in the body; the handler
     * message carrying the media id is sent even when neither key appears.
     */
    private void onLocalSignalChange(WebRTCSignal webRTCSignal, Map<String, Object> body) {
        if (body.containsKey("audio")) {
            boolean audio = (boolean) body.get("audio");
            if (webRTCSignal.getWebRTCMediaStream() != null) {
                webRTCSignal.getWebRTCMediaStream().setAudioEnable(audio);
            }
        }

        if (body.containsKey("video")) {
            boolean video = (boolean) body.get("video");
            if (webRTCSignal.getWebRTCMediaStream() != null) {
                webRTCSignal.getWebRTCMediaStream().setVideoEnable(video);
            }
        }
        HandlerMessage msg = new HandlerMessage();
        msg.data = webRTCSignal.getMediaId();
        msg.action = "onLocalMediaEnableChange";
        dispatchHandlerMsg2Handlers(msg);
    }

    /**
     * Mirrors onLocalSignalChange for the camera receptor and reports onRemoteMediaEnableChange
     * instead.
     */
    private void onRemoteSignalChange(WebRTCReceptor webRTCReceptor, Map<String, Object> body) {
        if (body.containsKey("audio")) {
            boolean audio = (boolean) body.get("audio");
            if (webRTCReceptor.getWebRTCMediaStream() != null) {
                webRTCReceptor.getWebRTCMediaStream().setAudioEnable(audio);
            }
        }

        if (body.containsKey("video")) {
            boolean video = (boolean) body.get("video");
            if (webRTCReceptor.getWebRTCMediaStream() != null) {
                webRTCReceptor.getWebRTCMediaStream().setVideoEnable(video);
            }
        }
        HandlerMessage msg = new HandlerMessage();
        msg.data = webRTCReceptor.getMediaId();
        msg.action = "onRemoteMediaEnableChange";
        dispatchHandlerMsg2Handlers(msg);
    }
}
