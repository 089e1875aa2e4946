/* Stand-in for the WebRTC native library (org.webrtc.audio): only what the app calls, with no native code. */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
