/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    /** Disposes every track and empties both lists. */
    public void dispose() {
        for (MediaStreamTrack track : videoTracks) {
            track.dispose();
        }
        for (MediaStreamTrack track : audioTracks) {
            track.dispose();
        }
        videoTracks.clear();
        audioTracks.clear();
    }
}
