/*
 * Shows one participant's tile: a full-size WebRTC video view, a centred avatar image shown when
 * the video track is off, and a bottom bar with name, mute and admin markers inflated from a
 * layout. setStream binds a MediaStream and registers this view on its video track, so enable
 * changes arrive in onTrackEnableChange, which swaps video and avatar and forwards the state to
 * the Listener. setMediaUser fills the avatar, and onMeasure sizes it from the tile height and
 * currType, which adjust sets to the large type before placing the bottom bar.
 */
package com.selnolix.tvapp.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.media.ws.media.WebRTCReceptor;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.tvapp.R;
import com.selnolix.utils.DefaultOptUtil;
import com.selnolix.utils.SystemUtils;
import com.selnolix.webrtc.view.WebRTCView;

import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;

public class RTCViewProxy extends RelativeLayout implements 
        MediaStreamTrack.OnTrackEnableChangeListener {

    public static final int TYPE_S = 0;
    public static final int TYPE_M = 1;
    public static final int TYPE_L = 2;
    /**
     * In the shown code only compared against TYPE_L, which turns off the avatar size cap in
     * onMeasure.
     */
    private int currType=TYPE_S;

    private WebRTCView webRTCView;
    private ImageView imageView;
    private RelativeLayout bottomLayout;
    private TextView textViewUserName;
    private View viewMute;
    private View viewUnmUte;
    private View viewAdminUser;
    private MediaUser user;
    private WebRTCReceptor webRTCReceptor;
    private boolean isBigWindows;
    /**
     * Notified by both onTrackEnableChange and setVideoEnable; may stay null.
     */
    private Listener listener;
    public interface Listener{
        void onVideoEnable(boolean enabled);
    }

    public RTCViewProxy(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }


    public void setCurrType(int is_big) {
        currType = is_big;
    }


    public RTCViewProxy(@NonNull Context context) {
        this(context, null);
    }

    private void initViews() {

        // Added first so the avatar and bottom bar, added afterwards, draw on top of the video.
        initWebRTCView();

        // Inflated without a parent, so the root's XML layout params are not applied and are
        // replaced here to pin the bar to the bottom.
        bottomLayout = (RelativeLayout) View.inflate(getContext(), R.layout.item_item_video_user, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(layoutParams);
        textViewUserName = bottomLayout.findViewById(R.id.videogrid_videolist_user_name);
        viewMute = bottomLayout.findViewById(R.id.videogrid_videolist_user_mute);
        viewUnmUte = bottomLayout.findViewById(R.id.videogrid_videolist_user_unmute);
        viewAdminUser = bottomLayout.findViewById(R.id.videogrid_videolist_user_mc);

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Hidden until a stream without an enabled video track, or a disabled track, makes the
        // avatar the visible content.
        imageView.setVisibility(GONE);
        addView(imageView);
        addView(bottomLayout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Avatar is a 90 dp square by default; outside TYPE_L it shrinks to half the tile height,
        // e.g. a 120 px tall tile and 90 dp at 180 px gives a 60 px avatar.
        int defaultIconSize = SystemUtils.dip2px(getContext(), 90);

        if (currType != TYPE_L && getMeasuredHeight() / 2 < defaultIconSize) {
            defaultIconSize = getMeasuredHeight() / 2;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(defaultIconSize, defaultIconSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);
        // Runs after every measure pass so the new avatar params are laid out.
        requestLayout();
    }

    private void initWebRTCView() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webRTCView = new WebRTCView(getContext());
        webRTCView.setLayoutParams(layoutParams);
        addView(webRTCView);
    }

    /**
     * 设置用户信息，刷新UI
     *
     * @param user
     */
    public void setMediaUser(MediaUser user) {
        // A null user leaves the stored user unchanged and shows the device icon.
        if (user != null) {
            this.user = user;
            if (this.user != null && !TextUtils.isEmpty(this.user.icon)) {
                // A non-empty icon value is loaded by Glide with the shared default options;
                // otherwise a built-in icon is chosen by whether the user is a TV device.
                Glide.with(getContext()).load(this.user.icon).apply(DefaultOptUtil.getIconDefaultOpt()).into(imageView);
            }
            else {
                if (this.user.isTvDevice()){
                    imageView.setImageResource(R.drawable.icon_user_devices);
                }else{
                    imageView.setImageResource(R.drawable.icon_user);
                }
            }
        }else{
            imageView.setImageResource(R.drawable.icon_user_devices);
        }
    }


    /**
     * 关联webrtcStream 视频流
     *
     * @param stream
     */
    public void justAttachStream(MediaStream stream){
        // Stops this view from getting enable changes from the current track; unlike setStream, no
        // listener is added to the new track and visibility is left as it was.
        if (webRTCView.getVideoTrack() != null) {
            webRTCView.getVideoTrack().removeOnTrackEanbleChangeListener(this);
        }
        webRTCView.setStream(stream);
    }




    public void setStream(MediaStream stream) {
        // The old track is detached first so a replaced stream can no longer toggle this tile.
        if (webRTCView.getVideoTrack() != null) {
            webRTCView.getVideoTrack().removeOnTrackEanbleChangeListener(this);
        }
        webRTCView.setStream(stream);
        if (webRTCView.getVideoTrack() != null) {
            webRTCView.getVideoTrack().addOnTrackEnableChangeListener(this);
            // The initial state is read from the stream's first video track; later changes come
            // through onTrackEnableChange.
            if (stream.videoTracks.get(0).enabled()) {
                webRTCView.setVisibility(VISIBLE);
                imageView.setVisibility(GONE);
            } else {
                webRTCView.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
            }
        } else {
            // With no video track only the avatar is forced visible; the video view keeps its
            // current visibility.
            imageView.setVisibility(VISIBLE);
        }
    }

    public int getIconSize() {
        int defaultIconSize = 0;
        if (imageView != null) {
            // Measures with unspecified width and height; a zero result falls back to the 90 dp
            // default, and the result is 0 only when there is no avatar view.
            imageView.measure(0, 0);
            defaultIconSize = (imageView.getMeasuredHeight() == 0) ? SystemUtils.dip2px(getContext(), 90) : imageView.getMeasuredHeight();
        }
        return defaultIconSize;
    }

    @Override
    public int getId() {
        // Reports this view's own id.
        return super.getId();
    }




    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The video view follows the tile's visibility, so making the tile visible also shows the
        // video view even if a disabled track had hidden it.
        webRTCView.setVisibility(visibility);
    }

    @Override
    public void onTrackEnableChange(boolean enable) {

        // The avatar and the video view are toggled opposite to each other.
        if (enable){
            webRTCView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }else{
            webRTCView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        if (listener != null){
            // Reports the new track state after the views are switched.
            listener.onVideoEnable(enable);
        }
    }

    /**
     * Same visible-view swap as a track change, but driven by the caller; the listener is still
     * notified.
     */
    public void setVideoEnable(boolean enable){
        if (enable) {
            webRTCView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        } else {
            webRTCView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
        }
        if (listener != null){
            listener.onVideoEnable(enable);
        }

    }

    public void setBigWindows(boolean isMainScreen) {
        // Read only by adjust, which does nothing while this is false.
        this.isBigWindows = isMainScreen;

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void adjust(boolean isWindowsBigger) {

        if (webRTCView == null) {
            return;
        }

        if (!isBigWindows){
            return;
        }

        // Switching to the large type removes the half-height cap on the avatar in onMeasure.
        setCurrType(TYPE_L);
        RelativeLayout.LayoutParams layoutParams;
        //大窗口的时候，用户名称 底部显示，
        if (isWindowsBigger) {
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((LayoutParams) viewMute.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT);
            ((LayoutParams) viewUnmUte.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT);
            ((LayoutParams) viewUnmUte.getLayoutParams()).removeRule(RIGHT_OF);
            ((LayoutParams) viewMute.getLayoutParams()).removeRule(RIGHT_OF);

        } else {
            // Otherwise the name sits centred just below the avatar with the mute markers to its
            // right; e.g. a 400 px tall tile with a 180 px avatar gives a top margin of (400 +
            // 180) / 2 + 10 = 300.
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.topMargin = (getMeasuredHeight() + getIconSize()) / 2 + 10;
            ((LayoutParams) viewMute.getLayoutParams()).removeRule(ALIGN_PARENT_RIGHT);
            ((LayoutParams) viewUnmUte.getLayoutParams()).removeRule(ALIGN_PARENT_RIGHT);
            ((LayoutParams) viewUnmUte.getLayoutParams()).addRule(RIGHT_OF, R.id.videogrid_videolist_user_name);
            ((LayoutParams) viewMute.getLayoutParams()).addRule(RIGHT_OF, R.id.videogrid_videolist_user_name);

        }
        // Applying the new params makes the bar re-layout with the rule changes made to the mute
        // markers above.
        bottomLayout.setLayoutParams(layoutParams);

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
