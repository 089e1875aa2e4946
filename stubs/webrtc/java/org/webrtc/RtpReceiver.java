/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

/** A parameter type of PeerConnection.Observer (Plan B streams are reported through onAddStream). */
public class RtpReceiver {
}
