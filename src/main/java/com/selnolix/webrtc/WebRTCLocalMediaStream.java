/*
 * Base for locally produced media streams. The constructor only records flags and an ID. init
 * builds the shared EGL context, the capture helper, the stream, and the video and audio
 * pipelines. start and stop drive capture, and the release methods tear down the resources.
 * Subclasses supply the video source through createVideoCapture. init must run before start,
 * resizeVideoCapture or the release methods do any work on the pipeline.
 */
package com.selnolix.webrtc;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.ContextUtils;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public abstract class WebRTCLocalMediaStream extends WebRTCMediaStream {
    private static final String TAG = WebRTCLocalMediaStream.class.getSimpleName();

    protected EglBase eglBase;
    protected PeerConnectionFactory peerConnectionFactory;
    /**
     * Shared by all instances; each constructor increments it, so IDs run local1, local2 and so
     * on.
     */
    private static int LOCAL_MEDIASTREAM_ID = 0;
    private final int localMediaStreamId;
    protected int videoWidth;
    protected int videoHeight;
    protected int videoFrameRate;
    protected SurfaceTextureHelper surfaceTextureHelper;
    protected VideoSource videoSource;
    protected AudioSource audioSource;
    protected VideoTrack videoTrack;
    protected AudioTrack audioTrack;
    protected VideoCapturer videoCapturer;

    public WebRTCLocalMediaStream(boolean isVideoEnable, boolean iAudioEnable, PeerConnectionFactory peerConnectionFactory) {
        localMediaStreamId = ++LOCAL_MEDIASTREAM_ID;
        // No stream exists yet, so these calls only store the flags that init reads.
        setVideoEnable(isVideoEnable);
        setAudioEnable(iAudioEnable);
        this.peerConnectionFactory = peerConnectionFactory;
    }

    public void init() {
        eglBase = EglUtils.getRootEglBase();
        // If no EglBase could be created, getEglBaseContext here throws NullPointerException.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread_"
                + getMediaStreamID(), eglBase.getEglBaseContext());
        mediaStream = peerConnectionFactory.createLocalMediaStream(getMediaStreamID());
        if (isVideoEnable) {
            videoCapturer = createVideoCapture();
            // The source must exist before the capturer is initialised, because the capturer is
            // handed the source's observer.
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            // Frames are scaled or cropped to the clamped size and limited to the frame rate
            // before they reach the track.
            videoSource.adaptOutputFormat(videoWidth, videoHeight, videoFrameRate);
            videoCapturer.initialize(surfaceTextureHelper, ContextUtils.getApplicationContext(), videoSource.getCapturerObserver());
            videoTrack = peerConnectionFactory.createVideoTrack(getMediaStreamID() + "_video_track", videoSource);
            mediaStream.addTrack(videoTrack);
        }
        if (isAudioEnable) {
            audioSource = peerConnectionFactory.createAudioSource(createDefaultAudioConstraints());
            audioTrack = peerConnectionFactory.createAudioTrack(getMediaStreamID() + "_audio_track", audioSource);
            mediaStream.addTrack(audioTrack);
        }
    }

    /**
     * Does nothing if init was skipped or video is disabled, because then there is no capturer.
     */
    public void start() {
        if (null != videoCapturer) {
            videoCapturer.startCapture(videoWidth, videoHeight, videoFrameRate);
        }
    }

    public void stop() {
        if (videoCapturer != null) {
            try {
                // Blocks until capture stops; an interrupt is only printed, and the capturer is
                // kept.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        if (videoCapturer != null) {
            // The capturer is disposed before the helper it was initialised with.
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        // The tracks are only dropped here, and the stream is left as it is.
        videoTrack = null;
        audioTrack = null;
    }

    public void releaseVideo() {
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        // Disposes every video track held by the stream and empties the list; the capture helper
        // is kept.
        for (int i = 0; i < mediaStream.videoTracks.size(); i++) {
            mediaStream.videoTracks.get(i).dispose();
        }
        mediaStream.videoTracks.clear();
        videoTrack = null;
    }

    public void releaseAudio() {
        // Only the tracks are disposed; audioSource stays as it is.
        for (int i = 0; i < mediaStream.audioTracks.size(); i++) {
            mediaStream.audioTracks.get(i).dispose();
        }
        mediaStream.audioTracks.clear();
        audioTrack = null;
    }

    public void resizeVideoCapture(int width, int height) {
        if (null != videoCapturer) {
            // Keeps the current frame rate; the source's adapted output format is not changed.
            videoCapturer.changeCaptureFormat(width, height, videoFrameRate);
        }
    }

    protected String getMediaStreamID() {
        // The ID uses the counter value recorded when this stream was constructed.
        return "local" + localMediaStreamId;
    }

    /**
     * All constraints are optional, so the audio source may ignore any it does not support.
     */
    private MediaConstraints createDefaultAudioConstraints() {
        MediaConstraints keyValuePairs = new MediaConstraints();
        keyValuePairs.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        keyValuePairs.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        keyValuePairs.optional.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
        keyValuePairs.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        keyValuePairs.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
        return keyValuePairs;
    }

    /**
     * Called by init only when video is enabled; it must return a capturer that has not yet been
     * initialised.
     */
    protected abstract VideoCapturer createVideoCapture();
}
