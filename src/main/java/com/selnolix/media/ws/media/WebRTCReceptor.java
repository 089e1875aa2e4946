/*
 * Receives a remote media stream over WebRTC, with signaling carried as WSMessages through the
 * WSProxy. In the usual order, onReceptorStart supplies ICE servers and an address, start builds
 * the connection and an offer, OfferSdpObserver sends the offer as process_offer, and the
 * answer_sdp reply sets the stored offer as local and the answer as remote. An incoming
 * process_offer runs the reverse way and is answered through AnswerSdpObserver. Candidates travel
 * both ways as add_candidate, and a newly added remote stream is wrapped and announced to
 * handlers. Outgoing messages go to the first receive address, except requestChangeSignalEnable,
 * which targets the media id.
 */
package com.selnolix.media.ws.media;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSProxy;
import com.selnolix.webrtc.WebRTCRemoteMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection$Observer$$CC;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebRTCReceptor extends WebRTCMediaMessageReceiver implements MediaReceptor {
    private static final String TAG = "WebRTCReceptor";

    public static final String HANDLERMSG_ONFORCUSCHANGE = "onFocusChange";
    public static final String HANDLERMSG_ONFORCUSLEAVE = "onFocusLeave";

    protected OfferSdpObserver offerSdpObserver = new OfferSdpObserver();
    protected AnswerSdpObserver answerSdpObserver = new AnswerSdpObserver();
    private String videoId;
    private String audioId;

    /**
     * Offer created by start, held here and applied only when answer_sdp arrives, just before the
     * remote answer.
     */
    private SessionDescription localSessionDescription;
    private SessionDescription remoteSessionDescription;

    /**
     * params must be non-null; the video and audio ids are optional and stay null when absent. The
     * receive address starts as "/r_" plus the media id, e.g. "/r_m1" for media id "m1", until
     * onReceptorStart replaces it.
     */
    public WebRTCReceptor(String mediaId,PeerConnectionFactory factory,Map<String,Object> params,
                          WSProxy wsProxy) {
        super(mediaId,factory,wsProxy);
        setRecieveAddresses(new String[]{"/r_" + getMediaId()});
        if (params.containsKey("video")) {
            videoId = (String) params.get("video");
        }

        if (params.containsKey("audio")) {
            audioId = (String) params.get("audio");
        }
    }

    /**
     * Keeps the derived address in step with the id; calling this after onReceptorStart replaces
     * the address that message supplied.
     */
    @Override
    public void setMediaId(String mediaId) {
        super.setMediaId(mediaId);
        setRecieveAddresses(new String[]{"/r_" + getMediaId()});
    }

    @Override
    public boolean onMessage(WSMessage message) {
        if (message.action.equals("onReceptorStart")) {
            // Each iceserver entry maps urls, username and credential onto one ICE server; the
            // body must carry the array as a fastjson JSONArray.
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            JSONArray iceServerArr = (JSONArray) message.body.get("iceserver");
            for (int i = 0; i < iceServerArr.size(); i++) {
                JSONObject jsonObject = iceServerArr.getJSONObject(i);
                PeerConnection.IceServer iceServer = PeerConnection.IceServer
                        .builder(jsonObject.getString("urls"))
                        .setUsername(jsonObject.getString("username"))
                        .setPassword(jsonObject.getString("credential")).createIceServer();
                iceServers.add(iceServer);
            }
            // Set before start, so the process_offer sent from the offer callback goes to the
            // address from this message.
            setRecieveAddresses(new String[]{(String) message.body.get("address")});
            start(iceServers);
            return true;
        } else if (message.action.equals("answer_sdp")) {
            String type = (String) message.body.get("type");
            String sdp = (String) message.body.get("sdp");
            this.remoteSessionDescription = new SessionDescription(SdpUtils.string2SdpType(type), sdp);
            // Applies the stored local offer first and only then the remote answer, since an
            // answer is accepted only while a local offer is in place; both results are reported
            // to offerSdpObserver.
            if(localSessionDescription != null){
                peerConnection.setLocalDescription(offerSdpObserver,localSessionDescription);
            }
            peerConnection.setRemoteDescription(offerSdpObserver, remoteSessionDescription);
            return true;
        } else if (message.action.equals("process_offer")) {
            String type = (String) message.body.get("type");
            String sdp = (String) message.body.get("sdp");
            this.remoteSessionDescription = new SessionDescription(SdpUtils.string2SdpType(type), sdp);
            // The remote offer is set and the answer requested back to back; AnswerSdpObserver
            // applies and sends the answer once it has been created.
            peerConnection.setRemoteDescription(answerSdpObserver, remoteSessionDescription);
            peerConnection.createAnswer(answerSdpObserver, constructMediaConstraints());
            // The parent returns false for this action, so it is reported as not consumed even
            // though it was processed here.
            return super.onMessage(message);
        } else if (message.action.equals(HANDLERMSG_ONFORCUSCHANGE)) {
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONFORCUSCHANGE;
            handlerMessage.data = WebRTCReceptor.this;
            dispatchHandlerMsg2Handlers(handlerMessage);
            return true;
        } else if (message.action.equals(HANDLERMSG_ONFORCUSLEAVE)) {
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.action = HANDLERMSG_ONFORCUSLEAVE;
            handlerMessage.data = WebRTCReceptor.this;
            dispatchHandlerMsg2Handlers(handlerMessage);
            return true;
        } else {
            return super.onMessage(message);
        }
    }

    public String getVideoId() {
        return this.videoId;
    }

    public String getAudioId() {
        return this.audioId;
    }

    @Override
    protected MediaConstraints constructMediaConstraints() {
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return mediaConstraints;
    }

    /**
     * Sends change_source with the new video id to the current receive address and changes no
     * local state.
     */
    public void changeSource(String source) {
        WSMessage message = new WSMessage();
        message.action = "change_source";
        message.address = receiveAddresses.get(0);
        message.body = new HashMap<>();
        message.body.put("video", source);
        sendMessage(message);
    }

    /**
     * Closes but keeps the connection object, so a later start sees the CLOSED state and replaces
     * it; the stream reference is dropped. Requires an existing connection.
     */
    public void stop(){
        peerConnection.close();
        this.webRTCMediaStream = null;
    }

    /**
     * Disposes the connection and nulls it; the null check makes repeated calls harmless.
     */
    @Override
    public void release(){
        if(peerConnection != null){
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    /**
     * Creates the connection when there is none or it was closed, and reuses it otherwise.
     * Every call creates a new offer.
     */
    public void start(List<PeerConnection.IceServer> iceServers){
        // A closed connection cannot take a new offer, so it is disposed and a fresh one is built
        // with the given ICE servers; a connection that is still open keeps its original servers.
        if(peerConnection != null
                && peerConnection.signalingState() == PeerConnection.SignalingState.CLOSED){
            peerConnection.dispose();
            peerConnection = null;
        }
        if(peerConnection == null){
            peerConnection = peerConnectionFactory.createPeerConnection(iceServers, new PeerConnectionObserver());
        }
        peerConnection.createOffer(offerSdpObserver, constructMediaConstraints());
    }

    /**
     * Creates the connection without making an offer, for the path where the far side sends
     * process_offer; an existing connection, even a closed one, is kept as it is.
     */
    public void startWithOutProcessOffer(List<PeerConnection.IceServer> iceServers){
        if(peerConnection == null){
            peerConnection = peerConnectionFactory.createPeerConnection(iceServers, new PeerConnectionObserver());
        }
    }

    /**
     * Sends changeMediaEnable to the media id rather than the receive address, with focusId as
     * token and the media id as signalId. A null video or audio flag leaves that key out of the
     * body.
     */
    public void requestChangeSignalEnable(String signalType,Boolean videoEnable, Boolean audioEnable,
                                          String focusId){
        WSMessage message = new WSMessage();
        message.action = "changeMediaEnable";
        message.address = getMediaId();
        message.body = new HashMap<>();
        message.body.put("token",focusId);
        if (videoEnable != null) {
            message.body.put("video", videoEnable);
        }
        if (audioEnable != null) {
            message.body.put("audio", audioEnable);
        }

        message.body.put("signalId", getMediaId());

        wsProxy.sendMessage(message);
    }

    /**
     * Handles the locally created offer: it is stored and sent, and both descriptions set on
     * answer_sdp report their results here.
     */
    private class OfferSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // Only stored here, because setting it as local is deferred to answer_sdp; since ICE
            // gathering begins with the local description, local candidates go out only after the
            // answer arrives.
            localSessionDescription = sessionDescription;
            String type = SdpUtils.sdpType2String(sessionDescription);
            WSMessage message = new WSMessage();
            message.action = "process_offer";
            message.address = receiveAddresses.get(0);
            message.body = new HashMap<>();
            message.body.put("type", type);
            message.body.put("sdp", sessionDescription.description);
            sendMessage(message);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "offer create error:::::" + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "local session description set error:::::"+error);
        }
    }

    private class AnswerSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // Unlike the offer path, the answer is applied locally at once, before it is sent as
            // answer_sdp.
            peerConnection.setLocalDescription(answerSdpObserver, sessionDescription);
            String type = SdpUtils.sdpType2String(sessionDescription);
            WSMessage message = new WSMessage();
            message.action = "answer_sdp";
            message.address = receiveAddresses.get(0);
            message.body = new HashMap<>();
            message.body.put("type", type);
            message.body.put("sdp", sessionDescription.description);
            sendMessage(message);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "remote session description set error:::::"+error);
        }
    }

    public class PeerConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        /**
         * Sends each local candidate as add_candidate with the same keys the parent's onMessage
         * reads, so both directions share one format; sdpMLineIndex is sent as an int.
         */
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            WSMessage message = new WSMessage();
            message.action = "add_candidate";
            message.address = receiveAddresses.get(0);
            message.body = new HashMap<>();
            message.body.put("candidate", iceCandidate.sdp);
            message.body.put("sdpMid", iceCandidate.sdpMid);
            message.body.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            sendMessage(message);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        /**
         * Wraps and stores the stream before notifying handlers, so listeners calling
         * getWebRTCMediaStream already see the new stream.
         */
        @Override
        public void onAddStream(MediaStream mediaStream) {
            WebRTCRemoteMediaStream remoteMediaStream = new WebRTCRemoteMediaStream(mediaStream);
            WebRTCReceptor.this.webRTCMediaStream = remoteMediaStream;

            HandlerMessage handlerMsg = new HandlerMessage();
            handlerMsg.action = HANDLERMSG_ONSTREAMADDED;
            handlerMsg.data = WebRTCReceptor.this;
            dispatchHandlerMsg2Handlers(handlerMsg);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }

        @Override
        public void onTrack(RtpTransceiver rtpTransceiver) {
            PeerConnection$Observer$$CC.onTrack(this, rtpTransceiver);
        }
    }
}
