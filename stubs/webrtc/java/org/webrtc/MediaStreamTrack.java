/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStreamTrack {
    /** Not in Google's library: the app's build told listeners when a track was switched on or off. */
    public interface OnTrackEnableChangeListener {
        void onTrackEnableChange(boolean enable);
    }

    final String id;
    final String kind;
    final List<OnTrackEnableChangeListener> enableChangeListeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        for (OnTrackEnableChangeListener listener : enableChangeListeners) {
            listener.onTrackEnableChange(enable);
        }
        return true;
    }

    public void dispose() {
        enableChangeListeners.clear();
    }
}
