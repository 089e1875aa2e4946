/*
 * Adds a WebRTC peer connection to the media receiver: subclasses create peerConnection from the
 * stored factory, while this class applies remote ICE candidates to it and supplies default
 * constraints for offers and answers.
 */
package com.selnolix.media.ws.media;

import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSProxy;
import com.selnolix.webrtc.WebRTCMediaStream;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public abstract class WebRTCMediaMessageReceiver extends MediaMessageReceiver {
    private static final String TAG = "WebRTCMediaMessage";

    /**
     * Handler action sent when a remote stream arrives; the dispatched data is the receiver, whose
     * getWebRTCMediaStream then returns the stream.
     */
    public static final String HANDLERMSG_ONSTREAMADDED = "onAddedStream";
    protected PeerConnection peerConnection;
    protected PeerConnectionFactory peerConnectionFactory;
    protected WebRTCMediaStream webRTCMediaStream;


    public WebRTCMediaMessageReceiver(String mediaId,PeerConnectionFactory factory,WSProxy wsProxy) {
        super(mediaId,wsProxy);
        this.peerConnectionFactory = factory;
    }

    /**
     * Handles only add_candidate, rebuilding the candidate from the candidate, sdpMid and
     * sdpMLineIndex keys; peerConnection must already exist, and sdpMLineIndex must be an Integer
     * for the unboxing cast. Any other action returns false, so the caller treats it as unhandled.
     */
    @Override
    public boolean onMessage(WSMessage message) {
        //处理ice候选信息
        if (message.action.equals("add_candidate")) {
            String sdp = (String) message.body.get("candidate");
            String sdpMid = (String) message.body.get("sdpMid");
            int sdpMLineIndex = (int) message.body.get("sdpMLineIndex");
            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
            peerConnection.addIceCandidate(iceCandidate);
            return true;
        }
        return false;
    }


    protected MediaConstraints constructMediaConstraints() {
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return mediaConstraints;
    }

    public WebRTCMediaStream getWebRTCMediaStream() {
        return this.webRTCMediaStream;
    }
}
