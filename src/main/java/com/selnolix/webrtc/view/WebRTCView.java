package com.selnolix.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Shows the first video track of a MediaStream in a SurfaceViewRenderer that fills the view.
 */
public class WebRTCView extends FrameLayout {
    private SurfaceViewRenderer surfaceViewRenderer;
    private MediaStream stream;

    public WebRTCView(Context context) {
        this(context, null);
    }

    public WebRTCView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceViewRenderer = new SurfaceViewRenderer(context);
        addView(surfaceViewRenderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A null stream detaches the current one.
     */
    public void setStream(MediaStream stream) {
        this.stream = stream;
    }

    /**
     * The first video track of the current stream, or null when there is no stream or no video.
     */
    public VideoTrack getVideoTrack() {
        if (stream == null || stream.videoTracks.isEmpty()) {
            return null;
        }
        return stream.videoTracks.get(0);
    }

    public SurfaceViewRenderer getSurfaceViewRenderer() {
        return surfaceViewRenderer;
    }
}
