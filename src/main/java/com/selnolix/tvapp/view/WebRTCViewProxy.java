/*
 * Shows either a stream's rendered video or a participant's avatar image, stacked in one
 * FrameLayout with the avatar above the video. setStream binds the stream and listens for its
 * video track being switched. That callback and setVideoEnable toggle the two views and report the
 * new state to a single Listener. setMediaUser picks the avatar image, and onMeasure sizes the
 * avatar from currType and the measured height.
 */
package com.selnolix.tvapp.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.tvapp.R;
import com.selnolix.utils.DefaultOptUtil;
import com.selnolix.utils.SystemUtils;
import com.selnolix.webrtc.view.WebRTCView;

import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;

public class WebRTCViewProxy extends FrameLayout implements MediaStreamTrack.OnTrackEnableChangeListener {
    private WebRTCView webRTCView;
    private MediaUser user;
    private ImageView imageView;
    private Listener listener;
    /**
     * Used in onMeasure to decide whether the avatar may be larger than half the view height; only
     * TYPE_L lifts that cap.
     */
    private int currType = TYPE_S;

    public static final int TYPE_S = 0;
    public static final int TYPE_M = 1;
    public static final int TYPE_L = 2;

    public WebRTCViewProxy(@NonNull Context context) {
        this(context, null);
    }

    public WebRTCViewProxy(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The video view is added before the image, so the image is drawn above it when both are
        // visible.
        initWebRTCView();
        initImageView();
    }

    public void setCurrType(int currType) {
        this.currType = currType;
    }

    private void initImageView() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setVisibility(GONE);
        addView(imageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The avatar side starts at 90 dp converted to px. Outside TYPE_L it is capped at half the
        // measured height; at 2x density, 180 px becomes 150 px when the view is 300 px tall.
        int size = SystemUtils.dip2px(getContext(), 90.0F);
        if (currType != TYPE_L) {
            if (getMeasuredHeight() / 2 < size) {
                size = getMeasuredHeight() / 2;
            }
        }

        FrameLayout.LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);

        requestLayout();
    }

    private void initWebRTCView() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webRTCView = new WebRTCView(getContext());
        webRTCView.setLayoutParams(params);
        addView(webRTCView);
    }

    /**
     * A null user leaves the previous user stored and shows the device icon. An icon URL is loaded
     * with Glide; without one, TV devices get the device icon and others the generic user icon.
     */
    public void setMediaUser(MediaUser user) {
        if (user != null) {
            this.user = user;

            if (this.user != null && !TextUtils.isEmpty(this.user.icon)) {
                Glide.with(getContext())
                        .load(this.user.icon)
                        .apply(DefaultOptUtil.getIconDefaultOpt())
                        .into(imageView);
            } else if (this.user.isTvDevice()) {
                imageView.setImageResource(R.drawable.icon_user_devices);
            } else {
                imageView.setImageResource(R.drawable.icon_user);
            }
        } else {
            imageView.setImageResource(R.drawable.icon_user_devices);
        }
    }

    /**
     * Stops listening to the old video track, but does not listen to the new one, and leaves the
     * image and video visibility as they were.
     */
    public void justAttachStream(MediaStream mediaStream) {
        if (webRTCView.getVideoTrack() != null) {
            webRTCView.getVideoTrack().removeOnTrackEanbleChangeListener(this);
        }
        webRTCView.setStream(mediaStream);
    }

    /**
     * Moves the listener from the old track to the new one, then sets visibility from the new
     * stream's first video track. Without a video track, only the avatar is forced visible.
     */
    public void setStream(MediaStream mediaStream) {
        if (webRTCView.getVideoTrack() != null) {
            webRTCView.getVideoTrack().removeOnTrackEanbleChangeListener(this);
        }
        webRTCView.setStream(mediaStream);
        if (webRTCView.getVideoTrack() != null) {
            webRTCView.getVideoTrack().addOnTrackEnableChangeListener(this);

            if (mediaStream.videoTracks.get(0).enabled()) {
                webRTCView.setVisibility(VISIBLE);
                imageView.setVisibility(GONE);
            } else {
                webRTCView.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
            }
        } else {
            imageView.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the uncapped 90 dp size, not the capped size from onMeasure. It returns 0 only
     * during construction, before initImageView has run.
     */
    public int getIconSize() {
        if (imageView != null) {
            return SystemUtils.dip2px(getContext(), 90.0F);
        } else {
            return 0;
        }
    }

    /**
     * Reports the avatar image's id instead of this view's own id.
     */
    @Override
    public int getId() {
        if (imageView != null) {
            return imageView.getId();
        } else {
            return 0;
        }
    }

    /**
     * Also applied to the inner video view, so making the proxy visible shows the video view even
     * if setVideoEnable(false) hid it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        webRTCView.setVisibility(visibility);
    }

    @Override
    public void onTrackEnableChange(boolean enabled) {
        // tracks are switched on the socket's thread too; the views change on the UI thread
        post(() -> {
            // When disabled, the video view stays visible and the avatar, added later, covers it.
            if (enabled) {
                webRTCView.setVisibility(VISIBLE);
                imageView.setVisibility(GONE);
            } else {
                imageView.setVisibility(VISIBLE);
            }

            if (listener != null) {
                listener.onVideoEnable(enabled);
            }
        });
    }

    /**
     * Unlike the track callback, this runs on the calling thread and hides the video view when
     * disabled; the listener is called either way.
     */
    public void setVideoEnable(boolean enable) {
        if (enable) {
            webRTCView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        } else {
            webRTCView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
        }

        if (listener != null) {
            listener.onVideoEnable(enable);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onVideoEnable(boolean isVideoEnable);
    }
}
