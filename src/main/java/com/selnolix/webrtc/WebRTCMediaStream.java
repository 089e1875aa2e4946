/*
 * Holds a WebRTC MediaStream and its audio and video enable flags. Toggling a flag applies it to
 * every track already in the stream. Subclasses create the stream and define how it is released.
 */
package com.selnolix.webrtc;

import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public abstract class WebRTCMediaStream {
    private static final String TAG = WebRTCMediaStream.class.getSimpleName();



    protected MediaStream mediaStream;
    /**
     * Both default to true; they are stored even before a stream exists.
     */
    protected boolean isVideoEnable = true;
    protected boolean isAudioEnable = true;

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public boolean isVideoEnable() {
        return isVideoEnable;
    }

    public boolean isAudioEnable() {
        return isAudioEnable;
    }

    public void setAudioEnable(boolean audioEnable) {
        isAudioEnable = audioEnable;
        // Before a stream exists, only the flag is kept; init reads it later.
        if (null == mediaStream) {
            return;
        }
        for (int i = 0; i < mediaStream.audioTracks.size(); i++) {
            mediaStream.audioTracks.get(i).setEnabled(isAudioEnable);
        }
    }

    public void setVideoEnable(boolean videoEnable) {
        isVideoEnable = videoEnable;
        if (null == mediaStream) {
            return;
        }
        for (int i = 0; i < mediaStream.videoTracks.size(); i++) {
            mediaStream.videoTracks.get(i).setEnabled(isVideoEnable);
        }
    }

    public List<VideoTrack> getVideoTracks() {
        // Returns the stream's own live list, and throws if no stream has been created yet.
        return mediaStream.videoTracks;
    }

    public List<AudioTrack> getAudioTracks(){
        return mediaStream.audioTracks;
    }


    public abstract void release();

    public abstract void releaseAudio();

    public abstract void releaseVideo();

}
