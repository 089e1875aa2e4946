/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, "video");
    }

    public void addOnTrackEnableChangeListener(OnTrackEnableChangeListener listener) {
        enableChangeListeners.add(listener);
    }

    /** The name's spelling is the one the app calls. */
    public void removeOnTrackEanbleChangeListener(OnTrackEnableChangeListener listener) {
        enableChangeListeners.remove(listener);
    }
}
