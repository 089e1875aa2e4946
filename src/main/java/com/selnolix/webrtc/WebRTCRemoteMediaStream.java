/*
 * Wraps a received MediaStream. At construction it turns off video or audio when the stream has no
 * tracks of that kind. release disposes the whole stream, while releaseVideo and releaseAudio
 * dispose only the tracks of one kind and empty that list.
 */
package com.selnolix.webrtc;

import org.webrtc.MediaStream;

public class WebRTCRemoteMediaStream extends WebRTCMediaStream {

    public WebRTCRemoteMediaStream(MediaStream mediaStream) {
        // A null track list and an empty one are both treated as having no tracks.
        if (mediaStream.videoTracks == null || mediaStream.videoTracks.size() <= 0) {
            setVideoEnable(false);
        }
        if (mediaStream.audioTracks == null || mediaStream.audioTracks.size() <= 0) {
            setAudioEnable(false);
        }
        this.mediaStream = mediaStream;
    }

    @Override
    public void release() {
        if (mediaStream != null) {
            mediaStream.dispose();
        }
    }

    @Override
    public void releaseVideo() {
        for (int i = 0; i < mediaStream.videoTracks.size(); i++) {
            mediaStream.videoTracks.get(i).dispose();
        }
        // Clearing the list after disposing keeps a second call from disposing the same tracks
        // again.
        mediaStream.videoTracks.clear();
    }

    @Override
    public void releaseAudio() {
        for (int i = 0; i < mediaStream.audioTracks.size(); i++) {
            mediaStream.audioTracks.get(i).dispose();
        }
        mediaStream.audioTracks.clear();
    }
}
