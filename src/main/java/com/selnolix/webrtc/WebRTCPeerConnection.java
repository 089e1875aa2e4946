/*
 * Wraps one WebRTC PeerConnection and forwards its SDP and ICE events to the sdpObserver and
 * iceObserver supplied by the caller. init must run first, because setLocalSdp, setRemoteSdp and
 * dispose do nothing while peerConnection is null. Subclasses implement createSdp, which stores
 * both observers; any callback that fires before that finds them null and is dropped. Results of
 * creating or setting the local description go through LocalSdpObserver, and results of setting
 * the remote description go through RemoteSdpObserver.
 */
package com.selnolix.webrtc;

import android.util.Log;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class WebRTCPeerConnection implements PeerConnection.Observer {
    private static final String TAG = "WebRTCPeerConnection";
    protected PeerConnection peerConnection;
    protected WebRTCSdpObserver sdpObserver;
    protected WebRTCIceObserver iceObserver;
    protected LocalSdpObserver localSdpObserver = new LocalSdpObserver();

    protected RemoteSdpObserver remoteSdpObserver = new RemoteSdpObserver();

    public void init(PeerConnectionFactory factory, List<PeerConnection.IceServer> iceServerList) {
        // Passing this as the observer is what routes the ICE and stream callbacks below to this
        // object; the same constraints are built again for createOffer and createAnswer in the
        // subclasses.
        peerConnection = factory.createPeerConnection(iceServerList, createMediaConstraints(), this);
    }


    public void dispose() {
        if (peerConnection != null) {
            peerConnection.dispose();
        }
    }


    public void setLocalSdp(SessionDescription sessionDescription) {
        if (peerConnection != null) {
            peerConnection.setLocalDescription(localSdpObserver, sessionDescription);
        }
    }

    public void setRemoteSdp(SessionDescription remoteSdp) {
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(remoteSdpObserver, remoteSdp);
        }
    }

    protected MediaConstraints createMediaConstraints() {
        MediaConstraints mediaConstraints = new MediaConstraints();
        // Both flags ask the peer to send audio and video to us, whichever side makes the offer.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return mediaConstraints;
    }


    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.e(TAG, "onIceConnectionChange:::::::::" + iceConnectionState);
        if (iceObserver != null) {
            iceObserver.onIceStateChange(iceConnectionState);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        if (iceObserver != null) {
            // Gathering-state changes share the candidate callback: here the candidate is null,
            // while onIceCandidate passes a null state, so the receiver tells the two apart by
            // which argument is non-null.
            iceObserver.onGatherIceCandidate(null, iceGatheringState);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        if (iceObserver != null) {
            iceObserver.onGatherIceCandidate(iceCandidate, null);
        }
    }


    public abstract void createSdp(WebRTCSdpObserver sdpObserver, WebRTCIceObserver iceObserver);


    /**
     * Remote descriptions are supplied from outside and never created here, so only the set
     * callbacks do anything.
     */
    protected class RemoteSdpObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

        }

        @Override
        public void onSetSuccess() {
            if (sdpObserver != null) {
                // The description is read back from the connection instead of being kept from
                // setRemoteSdp.
                sdpObserver.remoteSdpSetSuccess(peerConnection.getRemoteDescription());
            }
        }

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetFailure(String s) {
            Log.e(TAG, "remmote sdp set failed::::::::::::::::::");

        }
    }

    protected class LocalSdpObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // The created description is only passed on; it is not applied until someone calls
            // setLocalSdp with it.
            if (sdpObserver != null) {
                sdpObserver.sdpCreateSuccess(sessionDescription);
            }

        }

        @Override
        public void onSetSuccess() {
            if (sdpObserver != null) {
                sdpObserver.localSdpSetSuccess(peerConnection.getLocalDescription());
            }

        }

        @Override
        public void onCreateFailure(String s) {
            Log.e(TAG, "sdp create failed::::::::::::::::::");

        }

        @Override
        public void onSetFailure(String s) {
            Log.e(TAG, "local sdp set failed::::::::::::::::::");

        }
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

}
