/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

/** The companion class D8 desugaring made for PeerConnection.Observer's default method; the app calls it. */
public final class PeerConnection$Observer$$CC {
    public static void onTrack(PeerConnection.Observer observer, RtpTransceiver transceiver) {
    }
}
