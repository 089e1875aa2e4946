/*
 * Callback contract for reporting gathered ICE candidates, with the gathering state, and ICE
 * connection state changes.
 */
package com.selnolix.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public interface WebRTCIceObserver {
    void onGatherIceCandidate(IceCandidate candidate, PeerConnection.IceGatheringState state);

    void onIceStateChange(PeerConnection.IceConnectionState state);
}
