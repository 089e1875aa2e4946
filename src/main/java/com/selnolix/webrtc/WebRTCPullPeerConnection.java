/*
 * Receiving side of a call. It answers an offer, so under WebRTC rules the remote offer must
 * already be set through setRemoteSdp before createSdp is called. It keeps only the newest remote
 * stream, wrapped in WebRTCRemoteMediaStream, and ignores the other connection events.
 */
package com.selnolix.webrtc;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public class WebRTCPullPeerConnection extends WebRTCPeerConnection {
    private WebRTCMediaStream remoteWebRTCMediaStream;

    @Override
    public void createSdp(WebRTCSdpObserver sdpObserver, WebRTCIceObserver iceObserver) {
        this.iceObserver = iceObserver;
        this.sdpObserver = sdpObserver;
        if (peerConnection != null) {
            // If no remote offer has been set, the answer fails and LocalSdpObserver only logs it,
            // so sdpObserver hears nothing.
            peerConnection.createAnswer(localSdpObserver, createMediaConstraints());
        }
    }


    @Override
    public void onAddStream(MediaStream mediaStream) {
        // A new stream replaces the held one, which is released first, so at most one remote
        // stream is kept at a time.
        if (remoteWebRTCMediaStream != null) {
            remoteWebRTCMediaStream.release();
            remoteWebRTCMediaStream = null;
        }
        if (remoteWebRTCMediaStream == null) {
            remoteWebRTCMediaStream = new WebRTCRemoteMediaStream(mediaStream);
        }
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
