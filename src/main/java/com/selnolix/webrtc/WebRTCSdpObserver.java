/*
 * Receives SDP results: a created local description, plus the description now in effect after a
 * local or remote set succeeds.
 */
package com.selnolix.webrtc;

import org.webrtc.SessionDescription;

public interface WebRTCSdpObserver {
    public void sdpCreateSuccess(SessionDescription sessionDescription);

    public void localSdpSetSuccess(SessionDescription localSdp);
    public void remoteSdpSetSuccess(SessionDescription remoteSdp);
}
