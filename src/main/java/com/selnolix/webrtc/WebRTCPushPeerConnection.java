/*
 * Sending side of a call: createSdp stores the observers and starts an offer. The connection
 * events it declares are left empty, so only the ICE and SDP forwarding inherited from
 * WebRTCPeerConnection has any effect.
 */
package com.selnolix.webrtc;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public class  WebRTCPushPeerConnection extends WebRTCPeerConnection {

    @Override
    public void createSdp(WebRTCSdpObserver sdpObserver, WebRTCIceObserver iceObserver) {
        this.iceObserver = iceObserver;
        this.sdpObserver = sdpObserver;
        if (peerConnection != null) {
            // The offer reaches the caller through LocalSdpObserver as sdpCreateSuccess and still
            // has to be applied with setLocalSdp.
            peerConnection.createOffer(localSdpObserver, createMediaConstraints());
        }
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }
}
