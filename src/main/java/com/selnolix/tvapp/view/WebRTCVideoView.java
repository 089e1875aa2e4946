/*
 * Builds one participant tile from two parts: a WebRTCViewProxy that fills the tile with either
 * video or an avatar, and an inflated bottom bar holding the user's name, an admin marker and two
 * audio indicators. Callers bind a MediaUser, a WebRTCReceptor and a MediaStream through the
 * attach methods. Each of those paths ends in adjust and the audio indicator toggle, and the
 * proxy's listener also calls adjust when the video state changes. adjust places the bar according
 * to isMainView, so setIsMainView should come before stream or receptor changes.
 */
package com.selnolix.tvapp.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnolix.media.ws.media.WebRTCReceptor;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.tvapp.R;

import org.webrtc.MediaStream;

public class WebRTCVideoView extends RelativeLayout {
    private WebRTCViewProxy webRTCView;
    private TextView textViewUserName;
    private View viewMute;
    private View viewUnmUte;
    private RelativeLayout bottomLayout;
    private View viewAdminUser;
    private MediaUser user;
    /**
     * Kept as this view's own layout params: getLayoutParams returns this object and relayoutView
     * edits it in place, so the margins and size set there are what a FrameLayout parent reads.
     */
    private FrameLayout.LayoutParams layoutParams;
    private View rootView;
    private boolean isVideoEnable = false;
    private WebRTCReceptor webRTCReceptor;
    /**
     * Selects the large-tile layout in adjust; false until setIsMainView is called.
     */
    private boolean isMainView;

    public WebRTCVideoView(@NonNull Context context) {
        this(context, null);
    }

    public WebRTCVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public WebRTCVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public void initView() {
        setBackgroundColor(Color.BLACK);
        // Created once and reused; relayoutView changes this object instead of replacing it.
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        webRTCView = new WebRTCViewProxy(getContext());
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webRTCView.setLayoutParams(params);
        // Fired when the proxy's video track is switched or its setVideoEnable is called, so the
        // bottom bar layout follows the video state.
        webRTCView.setListener(isVideoEnable -> {
            adjust(isVideoEnable);
            this.isVideoEnable = isVideoEnable;
        });
        bottomLayout = (RelativeLayout) View
                .inflate(getContext(), R.layout.item_item_video_user, null);
        RelativeLayout.LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(params1);
        textViewUserName = (TextView) bottomLayout.findViewById(R.id.videogrid_videolist_user_name);
        viewMute = bottomLayout.findViewById(R.id.videogrid_videolist_user_mute);
        viewUnmUte = bottomLayout.findViewById(R.id.videogrid_videolist_user_unmute);
        viewAdminUser = bottomLayout.findViewById(R.id.videogrid_videolist_user_mc);

        // Added after the video proxy so the bar is drawn on top of it.
        addView(webRTCView);
        addView(bottomLayout);
    }

    public MediaUser getMediaUser() {
        return user;
    }

    /**
     * Only updates the stored params. For example, relayoutView(100, 50, 640, 360) gives a 640x360
     * tile offset 100 px right and 50 px down inside a FrameLayout parent.
     */
    public void relayoutView(int x, int y, int width, int height) {
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        layoutParams.height = height;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * Sets the avatar through the proxy and shows the admin marker only when isAdminUser is true.
     * user must not be null, because its name is read directly.
     */
    public void attachMediaUser(MediaUser user) {
        this.user = user;
        webRTCView.setMediaUser(user);
        textViewUserName.setText(user.name);

        if (user.isAdminUser()) {
            viewAdminUser.setVisibility(View.VISIBLE);
        } else {
            viewAdminUser.setVisibility(View.GONE);
        }
    }

    /**
     * A null receptor, or one without a stream, is still stored but leaves the indicators and
     * video state unchanged. Otherwise the audio flag picks which of the two audio views shows,
     * and the video flag goes to the proxy, whose listener then rearranges the bar.
     */
    public void attachReceptor(WebRTCReceptor webRTCReceptor) {
        this.webRTCReceptor = webRTCReceptor;
        if (this.webRTCReceptor != null
                && this.webRTCReceptor.getWebRTCMediaStream() != null
                && this.webRTCReceptor.getWebRTCMediaStream().getMediaStream() != null) {
            if (this.webRTCReceptor.getWebRTCMediaStream().isAudioEnable()) {
                viewMute.setVisibility(View.VISIBLE);
                viewUnmUte.setVisibility(View.GONE);
            } else {
                viewMute.setVisibility(View.GONE);
                viewUnmUte.setVisibility(View.VISIBLE);
            }

            webRTCView.setVideoEnable(this.webRTCReceptor.getWebRTCMediaStream().isVideoEnable());
        }
    }

    public WebRTCReceptor getReceptor() {
        return webRTCReceptor;
    }

    /**
     * Registers the proxy for track-enable changes on the new stream; justAttachMediaStream only
     * swaps the stream. Both then sync the bar from the stream's first tracks.
     */
    public void attachMediamStream(MediaStream mediaStream) {
        webRTCView.setStream(mediaStream);
        showUI(mediaStream);
    }

    public void justAttachMediaStream(MediaStream mediaStream) {
        webRTCView.justAttachStream(mediaStream);
        showUI(mediaStream);
    }

    /**
     * Only the first video track and the first audio track decide the state; a null stream, an
     * empty list or a disabled first track counts as off. A stream with a disabled video track and
     * an enabled audio track therefore gets the no-video layout with the audio-on view shown.
     */
    private void showUI(MediaStream mediaStream) {
        if (mediaStream != null) {
            if (mediaStream.videoTracks != null
                    && mediaStream.videoTracks.size() > 0
                    && mediaStream.videoTracks.get(0).enabled()) {
                adjust(true);
            } else {
                adjust(false);
            }

            if (mediaStream.audioTracks != null
                    && mediaStream.audioTracks.size() > 0
                    && mediaStream.audioTracks.get(0).enabled()) {
                setAudioEanble(true);
            } else {
                setAudioEanble(false);
            }
        } else {
            setAudioEanble(false);
            adjust(false);
        }
    }

    public void show() {
        webRTCView.setVisibility(VISIBLE);
    }

    /**
     * Also detaches the stream, so show alone does not bring video back; a stream must be attached
     * again.
     */
    public void hide() {
        webRTCView.setVisibility(GONE);
        webRTCView.setStream(null);
    }

    public View getView() {
        return this;
    }

    /**
     * Updates the proxy directly; the proxy's listener also calls adjust, so the bar is laid out
     * twice with the same value.
     */
    public void setVideoEnable(boolean videoEnable) {
        webRTCView.setVideoEnable(videoEnable);
        adjust(videoEnable);
    }

    /**
     * viewMute is shown while audio is enabled and viewUnmUte while it is disabled; the two are
     * never visible together.
     */
    public void setAudioEanble(boolean audioEnable) {
        if (audioEnable) {
            viewMute.setVisibility(View.VISIBLE);
            viewUnmUte.setVisibility(View.GONE);
        } else {
            viewMute.setVisibility(View.GONE);
            viewUnmUte.setVisibility(View.VISIBLE);
        }
    }

    public void setIsMainView(boolean isMainView) {
        this.isMainView = isMainView;
    }

    /**
     * removeRule exists only from API 17, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void adjust(boolean isVideoEnable) {
        LayoutParams params;
        if (webRTCView != null) {
            // Each call builds new params for the bar but edits the audio views' params in place.
            // Each branch therefore adds its own rules and removes the other branch's.
            if (isMainView) {
                webRTCView.setCurrType(WebRTCViewProxy.TYPE_L);
                if (isVideoEnable) {
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((LayoutParams) viewMute.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    ((LayoutParams) viewUnmUte.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    ((LayoutParams) viewUnmUte.getLayoutParams()).removeRule(RelativeLayout.RIGHT_OF);
                    ((LayoutParams) viewMute.getLayoutParams()).removeRule(RelativeLayout.RIGHT_OF);

                } else {
                    // Without video in the main tile, the bar shrinks to its content, is centred,
                    // and sits just below the avatar the proxy centres. With a measured height of
                    // 600 px and a 180 px icon, topMargin = (600 + 180) / 2 + 10 = 400. The
                    // measured height is 0 before the first measure pass, which puts the bar near
                    // the top.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    int height = webRTCView.getMeasuredHeight();
                    int iconHeight = webRTCView.getIconSize();
                    params.topMargin = (height + iconHeight) / 2 + 10;
                    ((LayoutParams) viewMute.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    ((LayoutParams) viewUnmUte.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    ((LayoutParams) viewUnmUte.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.videogrid_videolist_user_name);
                    ((LayoutParams) viewMute.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.videogrid_videolist_user_name);
                }
            } else {
                // Small tiles keep the bar full width at the bottom with the audio views on the
                // right, whatever the video state.
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((LayoutParams) viewMute.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((LayoutParams) viewUnmUte.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((LayoutParams) viewUnmUte.getLayoutParams()).removeRule(RelativeLayout.RIGHT_OF);
                ((LayoutParams) viewMute.getLayoutParams()).removeRule(RelativeLayout.RIGHT_OF);
            }
            bottomLayout.setLayoutParams(params);
        }
    }
}
