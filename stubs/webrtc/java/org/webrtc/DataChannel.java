/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

/** A parameter type of PeerConnection.Observer; no data channels are ever opened. */
public class DataChannel {
}
