/*
 * Drives the bottom control bar of a meeting screen: it wires each bar item to an action, decides
 * which of its paired buttons are visible for the current meeting state, and hides or shows the
 * bar on a timer. A numeric state (grid 1, list 2, screen share 3, whiteboard 4, file share 5,
 * comment 6) is set by changeToState, which picks one of the changeTo* methods. Those methods read
 * local media flags from Medias and role flags from MediaMessageReceiverManager. Clicks and server
 * events flow back out through InnerStateChangeListener, or re-run the current state through
 * updateState. A Handler serializes the show and hide requests, and a broadcast receiver keeps the
 * volume buttons in step with the system music volume; init registers that receiver and release
 * unregisters it.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnolix.common.utils.PlatformUtils;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.dialog.AlertDialog;
import com.selnolix.tvapp.dialog.MembersDialog;
import com.selnolix.tvapp.dialog.SettingDialog;
import com.selnolix.tvapp.medias.Medias;
import com.selnolix.tvapp.popuwindow.PopuAdjustVolume;
import com.selnolix.tvapp.popuwindow.PopuWindowSharedFileList;
import com.selnolix.utils.SystemUtils;
import com.selnolix.utils.ToastUtils;
import com.selnolix.whiteboard.remote.GlobalDatas;

/**
 * Each visibility decision in the changeTo* methods is recomputed from Medias and the manager, so
 * any refresh of the buttons is done by re-applying currentState with force set.
 */
public class MeetingMediaBarController implements View.OnClickListener {

    private static final String TAG = "MeetingMediaBarController";

    /**
     * Delay in milliseconds (15 seconds) before a scheduled hide message hides the bar; it is also
     * the period at which that message re-arms itself.
     */
    private static final int HIDE_BAR_TIME = 15 * 1000;

    private View shareControl;
    private View btnNewShare;
    private View btnShare;
    private View btnPauseShare;
    private View btnResumeShare;
    private View btnMembers;
    private View btnLayoutGrid;
    private View btnLayoutList;
    private View btnSettings;
    /**
     * The code keeps one member of each pair visible and the other gone. For the mic and video
     * pairs, the ...Open item shows while the resource is on, and clicking it turns the resource
     * off. Both volume items open the same volume popup.
     */
    private View btnVolumeOpen;
    private View btnVolumeClose;
    private View btnMicOpen;
    private View btnMicClose;
    private View btnVideoOpen;
    private View btnVideoClose;
    private TextView btnFinishMeeting;
    private TextView btnFinishShare;

    private View sharePopupWindowLayout;
    /**
     * Recreated each time toggleMoreLayout opens it. The field keeps the open instance so that
     * toggleMoreLayout, the auto-hide handler and the whiteboard and file items can dismiss it.
     */
    PopupWindow sharePopupWindow = null;
    private PopuAdjustVolume volumeWindow = null;

    private Activity activity;
    private Medias medias;
    private PopuWindowSharedFileList popuWindowSharedFileList;

    /**
     * Callbacks by which the bar hands decisions to its host: layout and share changes, bar
     * visibility, its measured height and a successful join. Of these methods, onRequestShare is
     * not called from this class.
     */
    public interface InnerStateChangeListener {
        //切换视频模式
        void onVideoStateChange(int action, boolean force, boolean controlByAdmin);
        /**
         * Called with action 1 or 2 and no force from the layout buttons, and with action 2 and
         * force after a share is ended. The three-argument form is called only from the whiteboard
         * share item, with action 4.
         */
        void onVideoStateChange(int action, boolean force);

        //是否I start Share
        boolean onRequestShare();

        //stop share
        void onStopShare();

        /**
         * Receives false when the handler hides the bar and true when it shows it. It fires only
         * on an actual change of visibility, never from hide() or show().
         */
        void onBarStateChange(boolean visable);

        /**
         * Called once, after the first layout pass posted from initViews, with the bar's measured
         * height.
         */
        void onMeaseared(int measuredHeight);

        /**
         * Called on the UI thread after an onJoinHub event has refreshed the member label and the
         * grid button.
         */
        void onJoinSuccess();
    }

    /**
     * Source of role and session flags (admin, board owner, paused screen, current board, member
     * list). It is also the channel for requests such as pausing the screen, stopping a comment or
     * raising a hand.
     */
    private MediaMessageReceiverManager mediaMessageReceiverManager;

    private InnerStateChangeListener innerStateChangeListener;
    private AudioManager mAudioManager;
    /**
     * Registered in adjustVolumeBtn and unregistered in release. The platform throws if a receiver
     * is unregistered without a prior registration, so release must only follow init.
     */
    private VolumeReceiver volumeReceiver = new VolumeReceiver();
    /**
     * Starts at 0, which matches no branch of changeToState, so updateState does nothing until a
     * real state has been applied once. Values 1 to 6 select the changeTo* method.
     */
    private int currentState = 0;
    private View rootView;
    private OnSureConferenceExit onSureConferenceExitCallback;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the controller; constructing on the main thread keeps the view changes below on the
     * UI thread. Message 0 is the timed hide, 1 shows the bar, and 2 hides it without re-arming.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Hiding also dismisses both popups so none stays on screen without its bar. The
            // listener is notified only when the bar was actually visible.
            if (msg.what == 0) {
                //隐藏
                if (rootView.getVisibility() == View.VISIBLE) {
                    rootView.setVisibility(View.GONE);
                    if (volumeWindow != null && volumeWindow.isShowing()) {
                        volumeWindow.dismiss();
                    }
                    if (sharePopupWindow != null && sharePopupWindow.isShowing()) {
                        sharePopupWindow.dismiss();
                    }
                    if (innerStateChangeListener != null) {
                        innerStateChangeListener.onBarStateChange(false);
                    }
                }
                // Re-arms itself whether or not the bar was visible, so once started the hide
                // check repeats every 15 seconds until removeHideMediaBar clears it. Example: a
                // show at t=0 through showMediaBar1 hides the bar at t=15s, then checks again at
                // t=30s, t=45s and so on.
                uiHandler.sendEmptyMessageDelayed(0,HIDE_BAR_TIME);
            } else if (msg.what == 1) {
                // Shows the bar and notifies the listener only if it was gone. It does not touch
                // the timer, so callers that want auto-hide must schedule it themselves, as
                // showMediaBar1 does.
                if (rootView.getVisibility() == View.GONE) {
                    rootView.setVisibility(View.VISIBLE);
                    if (innerStateChangeListener != null) {
                        innerStateChangeListener.onBarStateChange(true);
                    }
                }
            } else if (msg.what == 2) {
                // Same hiding steps as message 0 but without scheduling another hide; showMediaBar
                // uses it when a tap hides the bar.
                if (rootView.getVisibility() == View.VISIBLE) {
                    rootView.setVisibility(View.GONE);
                    if (volumeWindow != null && volumeWindow.isShowing()) {
                        volumeWindow.dismiss();
                    }
                    if (sharePopupWindow != null && sharePopupWindow.isShowing()) {
                        sharePopupWindow.dismiss();
                    }
                    if (innerStateChangeListener != null) {
                        innerStateChangeListener.onBarStateChange(false);
                    }
                }
            }
        }
    };

    /**
     * Only stores references; nothing is looked up or registered until init is called. rootView
     * must contain every item id used by initViews.
     */
    public MeetingMediaBarController(Activity activity, View root, Medias medias, MediaMessageReceiverManager mediaMessageReceiverManager) {
        this.rootView  = root;
        this.activity = activity;
        this.medias = medias;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
    }

    /**
     * Must run once before any state change or click, because the changeTo* methods and the
     * handler dereference the buttons found here.
     */
    public void init() {
        initViews();
        // From here on, server events reach MediaMessagHandler, which posts every view change
        // through runOnUiThread.
        this.mediaMessageReceiverManager.addMessageHandler(new MediaMessagHandler());
    }

    /**
     * Each bar item is a small layout holding an icon_type view and an icon_text label. For every
     * item this sets the icon background and label and routes its clicks to onClick. The
     * finish-meeting and finish-share buttons are plain TextViews instead.
     */
    private void initViews() {
        btnMicOpen = rootView.findViewById(R.id.item_micopen);
        btnMicOpen.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_mute);
        ((TextView) btnMicOpen.findViewById(R.id.icon_text)).setText(R.string.mute);
        btnMicOpen.setOnClickListener(this);

        btnMicClose = rootView.findViewById(R.id.item_micclose);
        btnMicClose.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_unmute);
        ((TextView) btnMicClose.findViewById(R.id.icon_text)).setText(R.string.unmute);
        btnMicClose.setOnClickListener(this);

        btnVideoOpen = rootView.findViewById(R.id.item_openvideo);
        btnVideoOpen.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_closevideo);
        ((TextView) btnVideoOpen.findViewById(R.id.icon_text)).setText(R.string.close_video);
        btnVideoOpen.setOnClickListener(this);

        btnVideoClose = rootView.findViewById(R.id.item_closevideo);
        btnVideoClose.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_openvideo);
        ((TextView) btnVideoClose.findViewById(R.id.icon_text)).setText(R.string.open_video);
        btnVideoClose.setOnClickListener(this);

        btnShare = rootView.findViewById(R.id.item_share);
        btnShare.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_share);
        ((TextView) btnShare.findViewById(R.id.icon_text)).setText(R.string.share);
        btnShare.setOnClickListener(this);

        btnNewShare = rootView.findViewById(R.id.item_newshare);
        btnNewShare.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_share);
        ((TextView) btnNewShare.findViewById(R.id.icon_text)).setText(R.string.new_share);
        btnNewShare.setOnClickListener(this);

        shareControl = rootView.findViewById(R.id.share_control);

        btnPauseShare = rootView.findViewById(R.id.item_pauseshare);
        btnPauseShare.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_pauseshare);
        ((TextView) btnPauseShare.findViewById(R.id.icon_text)).setText(R.string.stop_share);
        // Pause and resume start hidden. Only the whiteboard and file-share states, the pause and
        // resume clicks and the screen pause events make one of them visible.
        btnPauseShare.setVisibility(View.GONE);
        btnPauseShare.setOnClickListener(this);

        btnResumeShare = rootView.findViewById(R.id.item_resumeshare);
        btnResumeShare.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_resumeshare);
        ((TextView) btnResumeShare.findViewById(R.id.icon_text)).setText(R.string.resume_share);
        btnResumeShare.setVisibility(View.GONE);
        btnResumeShare.setOnClickListener(this);

        btnMembers = rootView.findViewById(R.id.item_people);
        btnMembers.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_pepole);
        ((TextView) btnMembers.findViewById(R.id.icon_text)).setText(R.string.members);
        btnMembers.setOnClickListener(this);

        btnLayoutGrid = rootView.findViewById(R.id.item_layoutgrid);
        btnLayoutGrid.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_layout_grid);
        ((TextView) btnLayoutGrid.findViewById(R.id.icon_text)).setText(R.string.grid_layout);
        btnLayoutGrid.setOnClickListener(this);

        btnLayoutList = rootView.findViewById(R.id.item_layoutlist);
        btnLayoutList.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_layout_list);
        ((TextView) btnLayoutList.findViewById(R.id.icon_text)).setText(R.string.list_layout);
        btnLayoutList.setOnClickListener(this);

        btnSettings = rootView.findViewById(R.id.item_setting);
        btnSettings.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_settings);
        ((TextView) btnSettings.findViewById(R.id.icon_text)).setText(R.string.setting);
        btnSettings.setOnClickListener(this);
        //volume
        btnVolumeOpen = rootView.findViewById(R.id.item_unmute);
        btnVolumeOpen.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_volumeopen);
        ((TextView) btnVolumeOpen.findViewById(R.id.icon_text)).setText(R.string.volume);
        btnVolumeOpen.setOnClickListener(this);

        btnVolumeClose = rootView.findViewById(R.id.item_mute);
        btnVolumeClose.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.btn_volumeclose);
        ((TextView) btnVolumeClose.findViewById(R.id.icon_text)).setText(R.string.volume_open);
        btnVolumeClose.setOnClickListener(this);

        btnFinishMeeting = (TextView) rootView.findViewById(R.id.btn_finishmeeting);
        btnFinishMeeting.setText(R.string.leave_meeting);
        btnFinishMeeting.setOnClickListener(this);


        btnFinishShare = (TextView) rootView.findViewById(R.id.btn_finishshare);
        btnFinishShare.setOnClickListener(this);


        // The share menu layout is inflated once and reused by every PopupWindow that
        // toggleMoreLayout creates; its two items are wired just below.
        sharePopupWindowLayout = LayoutInflater.from(activity).inflate(R.layout.layout_wb_pw_share, null);
        // The cast requires the hosting activity to be a FragmentActivity; otherwise init fails
        // with a ClassCastException.
        popuWindowSharedFileList = new PopuWindowSharedFileList((FragmentActivity)activity);
        popuWindowSharedFileList.setListener(new PopuWindowSharedFileList.Listener() {
            @Override
            public void onStartShare() {

            }
        });
        popuWindowSharedFileList.init();

        // Whiteboard item: closes the menu and asks the host for action 4, with force and admin
        // control set. With no listener, the click does nothing and the menu stays open.
        sharePopupWindowLayout.findViewById(R.id.whiteboard_share_item_wb).setOnClickListener(v -> {
                    if (innerStateChangeListener != null) {
                        sharePopupWindow.dismiss();
                        innerStateChangeListener.onVideoStateChange(4, true,true);
                    }
                });

        // File item: closes the menu and opens the shared-file list anchored to btnShare. Like the
        // whiteboard item, it does nothing without a listener.
        sharePopupWindowLayout.findViewById(R.id.whiteboard_share_item_file).setOnClickListener(v -> {
            if (innerStateChangeListener != null) {
                sharePopupWindow.dismiss();
                popuWindowSharedFileList.show(btnShare);
            }
        });
        adjustVolumeBtn();

        // Posting defers the read until after the first layout pass, when getMeasuredHeight is no
        // longer 0.
        rootView.post(() -> {
            if (innerStateChangeListener != null) {
                innerStateChangeListener.onMeaseared(rootView.getMeasuredHeight());
            }
        });

        // After layout, btnMicClose's measured width is copied into the layout params of four
        // other items so that all of them share one width.
        btnMicClose.post(() -> {
            int w = btnMicClose.getMeasuredWidth();
            btnMicOpen.getLayoutParams().width = w;
            btnSettings.getLayoutParams().width = w;
            btnVolumeOpen.getLayoutParams().width = w;
            btnMembers.getLayoutParams().width = w;
        });
    }

    /**
     * Sets the initial volume pair from the system music stream. It then registers the receiver
     * that keeps the pair and the volume popup updated afterwards.
     */
    private void adjustVolumeBtn() {
        //调节音量的icon的可见性
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A volume of 0 counts as muted and shows the closed item; any level above 0 shows the
        // open one.
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            btnVolumeClose.setVisibility(View.VISIBLE);
            btnVolumeOpen.setVisibility(View.GONE);
        } else {
            btnVolumeClose.setVisibility(View.GONE);
            btnVolumeOpen.setVisibility(View.VISIBLE);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        activity.registerReceiver(volumeReceiver,filter);
    }

    /**
     * Returns 0 until the bar has been measured.
     */
    public int getBarHeight() {
        return rootView.getMeasuredHeight();
    }

    /**
     * Builds the members label as the localized word followed by the count in parentheses; with 4
     * entries in getMediaUsers, the label reads members(4). It also relabels the finish button for
     * the current role.
     */
    private void updateMemberText() {
        int memberCount = mediaMessageReceiverManager.getMediaUsers().size();
        TextView textView = (TextView) btnMembers.findViewById(R.id.icon_text);
        String menberStr = activity.getResources().getString(R.string.members) + "(";
        menberStr += memberCount;
        menberStr += ")";
        textView.setText(menberStr);

        // Admins see the finish-meeting text and get the close-room dialog from onClick; others
        // see leave-meeting and get the leave dialog.
        if (mediaMessageReceiverManager.isAdmin()) {
            btnFinishMeeting.setText(R.string.finish_meeting);
        } else {
            btnFinishMeeting.setText(R.string.leave_meeting);
        }
    }

    public void setInnerStateChangeListener(InnerStateChangeListener innerStateChangeListener) {
        this.innerStateChangeListener = innerStateChangeListener;
    }

    /**
     * 设置状态
     * @param state
     * @param force
     */
    public void changeToState(int state, boolean force) {
        changeToState(state, force,false);
    }

    /**
     * Applies a state by recording it and rebuilding the bar for it. isSharingScreen matters only
     * to states 4 and 5. Values outside 1 to 6 are ignored and leave currentState unchanged.
     */
    public void changeToState(int state, boolean force, boolean isSharingScreen) {
        // Without force, a repeated state is skipped. With currentState 2, changeToState(2, false)
        // returns at once, while changeToState(2, true) rebuilds the list layout.
        if (state == currentState && !force) return;

        if (state == 1) {
            currentState = state;
            changeToVideoGrid();
        } else if (state == 2) {
            currentState = state;
            changeToVideoList();
        } else if (state == 4) {
            currentState = state;
            // Content states 4, 5 and 6 first queue a hide through the handler, which also
            // restarts the auto-hide cycle. They then set the buttons the bar will show next time
            // it appears.
            hideMediaBar();
            changeToWBState(isSharingScreen);
        } else if (state == 3) {
            currentState = state;
            changeToShareScreenState();
        } else if (state == 5) {
            //共享文件
            currentState = state;
            hideMediaBar();
            changeToFileShareState(isSharingScreen);
        } else if (state == 6) {
            //评论
            currentState = state;
            hideMediaBar();
            changeToCommentState();
        }
    }

    /**
     * Grid layout: the layout item shown is the one to switch to, so here the list item is
     * visible. Sharing offers the plain share item, and the bar ends with the finish-meeting
     * button.
     */
    private void changeToVideoGrid() {
        // The video and mic pairs show the ...Open item only when the resource is both enabled and
        // open. A disabled camera or mic shows the closed item even if its open flag is set. This
        // block repeats unchanged in every changeTo* method.
        if (medias.isSelfVideoEnable() && medias.isSelfVideoOpen()) {
            btnVideoOpen.setVisibility(View.VISIBLE);
            btnVideoClose.setVisibility(View.GONE);
        } else {
            btnVideoOpen.setVisibility(View.GONE);
            btnVideoClose.setVisibility(View.VISIBLE);
        }

        if (medias.isSelfAudioEnable() && medias.isSelfAudioOpen()) {
            btnMicOpen.setVisibility(View.VISIBLE);
            btnMicClose.setVisibility(View.GONE);
        } else {
            btnMicOpen.setVisibility(View.GONE);
            btnMicClose.setVisibility(View.VISIBLE);
        }


        btnNewShare.setVisibility(View.GONE);
        btnShare.setVisibility(View.VISIBLE);
        shareControl.setVisibility(View.GONE);
        btnPauseShare.setVisibility(View.GONE);
        btnResumeShare.setVisibility(View.GONE);
        btnMembers.setVisibility(View.VISIBLE);
        btnLayoutList.setVisibility(View.VISIBLE);
        btnLayoutGrid.setVisibility(View.GONE);
        // The volume pair here follows medias.isMuted(), while VolumeReceiver sets the same pair
        // from the system music volume. Whichever runs last decides which item is visible.
        if (medias.isMuted()) {
            btnVolumeOpen.setVisibility(View.GONE);
            btnVolumeClose.setVisibility(View.VISIBLE);
        } else {
            btnVolumeOpen.setVisibility(View.VISIBLE);
            btnVolumeClose.setVisibility(View.GONE);
        }

        btnFinishMeeting.setVisibility(View.VISIBLE);
        btnFinishShare.setVisibility(View.GONE);
    }

    /**
     * List layout: identical to changeToVideoGrid, except that the grid item is offered instead of
     * the list item.
     */
    private void changeToVideoList() {

        if (medias.isSelfVideoEnable() && medias.isSelfVideoOpen()) {
            btnVideoOpen.setVisibility(View.VISIBLE);
            btnVideoClose.setVisibility(View.GONE);
        } else {
            btnVideoOpen.setVisibility(View.GONE);
            btnVideoClose.setVisibility(View.VISIBLE);
        }

        if (medias.isSelfAudioEnable() && medias.isSelfAudioOpen()) {
            btnMicOpen.setVisibility(View.VISIBLE);
            btnMicClose.setVisibility(View.GONE);
        } else {
            btnMicOpen.setVisibility(View.GONE);
            btnMicClose.setVisibility(View.VISIBLE);
        }

        btnNewShare.setVisibility(View.GONE);
        btnShare.setVisibility(View.VISIBLE);
        shareControl.setVisibility(View.GONE);
        btnPauseShare.setVisibility(View.GONE);
        btnResumeShare.setVisibility(View.GONE);
        btnMembers.setVisibility(View.VISIBLE);
        btnLayoutList.setVisibility(View.GONE);
        btnLayoutGrid.setVisibility(View.VISIBLE);
        if (medias.isMuted()) {
            btnVolumeOpen.setVisibility(View.GONE);
            btnVolumeClose.setVisibility(View.VISIBLE);
        } else {
            btnVolumeOpen.setVisibility(View.VISIBLE);
            btnVolumeClose.setVisibility(View.GONE);
        }

        btnFinishMeeting.setVisibility(View.VISIBLE);
        btnFinishShare.setVisibility(View.GONE);
    }

    /**
     * Whiteboard state: both layout items are hidden, and the new-share item replaces the share
     * item. Which finish button and share controls appear depends on whether this device is
     * sharing its screen and on its role.
     */
    private void changeToWBState(boolean isSharingScreen) {
        if (medias.isSelfVideoEnable() && medias.isSelfVideoOpen()) {
            btnVideoOpen.setVisibility(View.VISIBLE);
            btnVideoClose.setVisibility(View.GONE);
        } else {
            btnVideoOpen.setVisibility(View.GONE);
            btnVideoClose.setVisibility(View.VISIBLE);
        }

        if (medias.isSelfAudioEnable() && medias.isSelfAudioOpen()) {
            btnMicOpen.setVisibility(View.VISIBLE);
            btnMicClose.setVisibility(View.GONE);
        } else {
            btnMicOpen.setVisibility(View.GONE);
            btnMicClose.setVisibility(View.VISIBLE);
        }

        btnNewShare.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.GONE);

        btnMembers.setVisibility(View.VISIBLE);
        btnLayoutList.setVisibility(View.GONE);
        btnLayoutGrid.setVisibility(View.GONE);

        if (medias.isMuted()) {
            btnVolumeOpen.setVisibility(View.GONE);
            btnVolumeClose.setVisibility(View.VISIBLE);
        } else {
            btnVolumeOpen.setVisibility(View.VISIBLE);
            btnVolumeClose.setVisibility(View.GONE);
        }

        // When this device is sharing, the finish-share button and the pause or resume control are
        // shown regardless of role, chosen by isScreenPause.
        if (isSharingScreen) {
            btnFinishMeeting.setVisibility(View.GONE);
            btnFinishShare.setVisibility(View.VISIBLE);
            shareControl.setVisibility(View.VISIBLE);
            if (mediaMessageReceiverManager.isScreenPause()) {
                btnResumeShare.setVisibility(View.VISIBLE);
                btnPauseShare.setVisibility(View.GONE);
            } else {
                btnPauseShare.setVisibility(View.VISIBLE);
                btnResumeShare.setVisibility(View.GONE);
            }
        } else {
            // Not sharing and neither board owner nor admin: the user can only leave the meeting,
            // so every share control is hidden.
            if (!mediaMessageReceiverManager.isBoardOwner() && !mediaMessageReceiverManager.isAdmin()) {
                btnFinishMeeting.setVisibility(View.VISIBLE);
                btnFinishShare.setVisibility(View.GONE);
                shareControl.setVisibility(View.GONE);
                btnPauseShare.setVisibility(View.GONE);
                btnResumeShare.setVisibility(View.GONE);
            } else {
                btnFinishMeeting.setVisibility(View.GONE);
                btnFinishShare.setVisibility(View.VISIBLE);
                // Board owners get the pause or resume control. An admin who is not the owner can
                // end the share but gets no pause control. When both flags are true, the owner
                // branch wins.
                if (mediaMessageReceiverManager.isBoardOwner()) {
                    shareControl.setVisibility(View.VISIBLE);
                    if (mediaMessageReceiverManager.isScreenPause()) {
                        btnResumeShare.setVisibility(View.VISIBLE);
                        btnPauseShare.setVisibility(View.GONE);
                    } else {
                        btnPauseShare.setVisibility(View.VISIBLE);
                        btnResumeShare.setVisibility(View.GONE);
                    }
                } else if (mediaMessageReceiverManager.isAdmin()) {
                    shareControl.setVisibility(View.GONE);
                    btnPauseShare.setVisibility(View.GONE);
                    btnResumeShare.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Screen-share state: offers the plain share item and hides both layout items and the pause
     * and resume controls. Finish-share is shown only to the board owner or an admin.
     */
    private void changeToShareScreenState() {
        if (medias.isSelfVideoEnable() && medias.isSelfVideoOpen()) {
            btnVideoOpen.setVisibility(View.VISIBLE);
            btnVideoClose.setVisibility(View.GONE);
        } else {
            btnVideoOpen.setVisibility(View.GONE);
            btnVideoClose.setVisibility(View.VISIBLE);
        }

        if (medias.isSelfAudioEnable() && medias.isSelfAudioOpen()) {
            btnMicOpen.setVisibility(View.VISIBLE);
            btnMicClose.setVisibility(View.GONE);
        } else {
            btnMicOpen.setVisibility(View.GONE);
            btnMicClose.setVisibility(View.VISIBLE);
        }

        btnNewShare.setVisibility(View.GONE);
        btnShare.setVisibility(View.VISIBLE);
        shareControl.setVisibility(View.GONE);
        btnPauseShare.setVisibility(View.GONE);
        btnResumeShare.setVisibility(View.GONE);
        btnMembers.setVisibility(View.VISIBLE);
        btnLayoutList.setVisibility(View.GONE);
        btnLayoutGrid.setVisibility(View.GONE);
        if (medias.isMuted()) {
            btnVolumeOpen.setVisibility(View.GONE);
            btnVolumeClose.setVisibility(View.VISIBLE);
        } else {
            btnVolumeOpen.setVisibility(View.VISIBLE);
            btnVolumeClose.setVisibility(View.GONE);
        }

        if (!mediaMessageReceiverManager.isBoardOwner() && !mediaMessageReceiverManager.isAdmin()) {
            btnFinishMeeting.setVisibility(View.VISIBLE);
            btnFinishShare.setVisibility(View.GONE);
        } else {
            btnFinishMeeting.setVisibility(View.GONE);
            btnFinishShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * File-share state: sets the buttons exactly as changeToWBState does for the same flags.
     */
    private void changeToFileShareState(boolean isSharingScreen) {

        if (medias.isSelfVideoEnable() && medias.isSelfVideoOpen()) {
            btnVideoOpen.setVisibility(View.VISIBLE);
            btnVideoClose.setVisibility(View.GONE);
        } else {
            btnVideoOpen.setVisibility(View.GONE);
            btnVideoClose.setVisibility(View.VISIBLE);
        }

        if (medias.isSelfAudioEnable() && medias.isSelfAudioOpen()) {
            btnMicOpen.setVisibility(View.VISIBLE);
            btnMicClose.setVisibility(View.GONE);
        } else {
            btnMicOpen.setVisibility(View.GONE);
            btnMicClose.setVisibility(View.VISIBLE);
        }

        btnNewShare.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.GONE);
        btnMembers.setVisibility(View.VISIBLE);
        btnLayoutList.setVisibility(View.GONE);
        btnLayoutGrid.setVisibility(View.GONE);
        if (medias.isMuted()) {
            btnVolumeOpen.setVisibility(View.GONE);
            btnVolumeClose.setVisibility(View.VISIBLE);
        } else {
            btnVolumeOpen.setVisibility(View.VISIBLE);
            btnVolumeClose.setVisibility(View.GONE);
        }

        if (isSharingScreen) {
            btnFinishMeeting.setVisibility(View.GONE);
            btnFinishShare.setVisibility(View.VISIBLE);
            shareControl.setVisibility(View.VISIBLE);
            if (mediaMessageReceiverManager.isScreenPause()) {
                btnResumeShare.setVisibility(View.VISIBLE);
                btnPauseShare.setVisibility(View.GONE);
            } else {
                btnPauseShare.setVisibility(View.VISIBLE);
                btnResumeShare.setVisibility(View.GONE);
            }
        } else {
            if (!mediaMessageReceiverManager.isBoardOwner() && !mediaMessageReceiverManager.isAdmin()) {
                //第一个按钮是离开会议，
                btnFinishMeeting.setVisibility(View.VISIBLE);
                btnFinishShare.setVisibility(View.GONE);
                shareControl.setVisibility(View.GONE);
                btnPauseShare.setVisibility(View.GONE);
                btnResumeShare.setVisibility(View.GONE);
            } else {
                btnFinishMeeting.setVisibility(View.GONE);
                btnFinishShare.setVisibility(View.VISIBLE);
                if (mediaMessageReceiverManager.isBoardOwner()) {
                    shareControl.setVisibility(View.VISIBLE);
                    if (mediaMessageReceiverManager.isScreenPause()) {
                        btnResumeShare.setVisibility(View.VISIBLE);
                        btnPauseShare.setVisibility(View.GONE);
                    } else {
                        btnPauseShare.setVisibility(View.VISIBLE);
                        btnResumeShare.setVisibility(View.GONE);
                    }
                } else if (mediaMessageReceiverManager.isAdmin()) {
                    shareControl.setVisibility(View.GONE);
                    btnPauseShare.setVisibility(View.GONE);
                    btnResumeShare.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Comment state: the finish buttons follow the same rule as the screen-share state. The
     * new-share item replaces the share item, and no one gets a pause or resume control.
     */
    private void changeToCommentState() {

        if (medias.isSelfVideoEnable() && medias.isSelfVideoOpen()) {
            btnVideoOpen.setVisibility(View.VISIBLE);
            btnVideoClose.setVisibility(View.GONE);
        } else {
            btnVideoOpen.setVisibility(View.GONE);
            btnVideoClose.setVisibility(View.VISIBLE);
        }

        if (medias.isSelfAudioEnable() && medias.isSelfAudioOpen()) {
            btnMicOpen.setVisibility(View.VISIBLE);
            btnMicClose.setVisibility(View.GONE);
        } else {
            btnMicOpen.setVisibility(View.GONE);
            btnMicClose.setVisibility(View.VISIBLE);
        }

        btnNewShare.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.GONE);
        shareControl.setVisibility(View.GONE);
        btnPauseShare.setVisibility(View.GONE);
        btnResumeShare.setVisibility(View.GONE);
        btnMembers.setVisibility(View.VISIBLE);
        btnLayoutList.setVisibility(View.GONE);
        btnLayoutGrid.setVisibility(View.GONE);
        if (medias.isMuted()) {
            btnVolumeOpen.setVisibility(View.GONE);
            btnVolumeClose.setVisibility(View.VISIBLE);
        } else {
            btnVolumeOpen.setVisibility(View.VISIBLE);
            btnVolumeClose.setVisibility(View.GONE);
        }

        if (!mediaMessageReceiverManager.isBoardOwner() && !mediaMessageReceiverManager.isAdmin()) {
            btnFinishMeeting.setVisibility(View.VISIBLE);
            btnFinishShare.setVisibility(View.GONE);
        } else {
            btnFinishMeeting.setVisibility(View.GONE);
            btnFinishShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-applies currentState with force so the bar reflects changed media or role flags. It is
     * used after local toggles and after server events.
     */
    private void updateState() {
        changeToState(currentState,true);
    }

    /**
     * Sets visibility directly. Unlike the handler paths, it does not notify onBarStateChange,
     * dismiss the popups or touch the hide timer.
     */
    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    /**
     * Shows the bar without notifying the listener or scheduling an auto-hide.
     */
    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void setOnSureConferenceExitCallback(OnSureConferenceExit onSureConferenceExitCallback) {
        this.onSureConferenceExitCallback = onSureConferenceExitCallback;
    }

    /**
     * Confirming finishes the activity; this dialog sends nothing to the server itself.
     */
    private void showLeaveDialog() {
        AlertDialog leaveDialog = new AlertDialog(this.activity, "离开会议","您确定要离开会议吗？",confirm -> {
            if (confirm) {
                activity.finish();
            }
        });
        leaveDialog.setOkText("离开会议");
        leaveDialog.setCancelText("取消");
        leaveDialog.show();
    }

    /**
     * Admin exit dialog with three choices: confirm ends the meeting for everyone, the extra
     * button leaves without ending it, and cancel does nothing.
     */
    private void showCloseRoomDialog() {
        AlertDialog closeRoomDialog = new AlertDialog(this.activity, "结束会议","如果您不想结束会议，请在离开会议前指定新的主持人",confirm -> {
            if (confirm) {
                //踢走所有人，管理员过去。然后进行退出操作
                GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().conferenceDissmiss();
                GlobalDatas.getInstance().conference.wsProxy.disconnect();
                // Pad devices simply finish the activity. On other devices the exit is delegated
                // to the callback, and if none is set, the activity stays open.
                if (PlatformUtils.isPadDevice()) {
                    activity.finish();
                } else if (onSureConferenceExitCallback != null) {
                    onSureConferenceExitCallback.onCloudWhiteboadExit();
                }
            }
        });
        closeRoomDialog.setOkText("结束会议");
        // Leaves without dismissing the conference: the activity finishes, and no dismiss or
        // disconnect is sent here.
        closeRoomDialog.setExtBtn("离开会议",v -> {
            activity.finish();

        });
        closeRoomDialog.setCancelText("取消");
        closeRoomDialog.show();
    }

    /**
     * Toggles the share menu above btnShare. If the menu is open it is dismissed; otherwise a new
     * focusable PopupWindow is built around the shared layout and shown.
     */
    private void toggleMoreLayout() {
        if (sharePopupWindow != null && sharePopupWindow.isShowing()) {
            sharePopupWindow.dismiss();
        } else {
            sharePopupWindow = new PopupWindow(sharePopupWindowLayout, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            int btnHeight = btnShare.getHeight();
            int btnWidth = btnShare.getWidth();
            // The layout is measured unconstrained because the new window has not laid it out yet,
            // and its natural height is needed for the offset.
            sharePopupWindowLayout.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
            int confirmHeight = sharePopupWindowLayout.getMeasuredHeight();

            // showAsDropDown places the window below the anchor, so a negative offset of button
            // height plus menu height plus 20 lifts it above. With an 80 px button and a 120 px
            // menu, yoff is 220, and the menu's bottom sits 20 px above the button's top. The x
            // offset shifts the menu left by one button width.
            int yoff = (btnHeight+confirmHeight+20);
            sharePopupWindow.setFocusable(true);
            sharePopupWindow.setOutsideTouchable(true);
            // Being focusable and outside-touchable with a background lets a touch outside the
            // menu dismiss it.
            sharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            sharePopupWindow.showAsDropDown(btnShare,-btnWidth,-yoff);
        }
    }

    /**
     * Toggles the volume popup above whichever volume item is visible, creating a fresh
     * PopuAdjustVolume each time it opens.
     */
    private void toggleVolumeLayout() {
        if (volumeWindow != null && volumeWindow.isShowing()) {
            volumeWindow.dismiss();
        } else {

            View view = View.inflate(activity, R.layout.layout_adjust_volume, null);
            // The window size is fixed at 72 by 140 dp, converted to pixels for this display.
            volumeWindow = new PopuAdjustVolume(activity, view, SystemUtils.dip2px(activity,72),SystemUtils.dip2px(activity,140));
            // anchored to whichever of the two volume buttons is shown
            View anchor = btnVolumeOpen.getVisibility() == View.VISIBLE ? btnVolumeOpen : btnVolumeClose;
            anchor.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
            int btnHeight = anchor.getHeight();
            view.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
            int confirmHeight = view.getMeasuredHeight();
            int confirmWidth = view.getMeasuredWidth();
            // The width used for centering is btnVideoOpen's measured width rather than the
            // anchor's.
            int btnWidth = btnVideoOpen.getMeasuredWidth();

            // Centers the popup over the button: with a 200 px popup and a 120 px button, xoff is
            // 40, and the popup is shifted 40 px left. yoff lifts it above the anchor with a 40 px
            // gap, the same way the share menu uses 20.
            int xoff = (confirmWidth-btnWidth)/2;
            int yoff = (btnHeight+confirmHeight+40);
            volumeWindow.setFocusable(true);
            volumeWindow.showAsDropDown(anchor,-xoff,-yoff);
        }
    }


    /**
     * Dispatches by view id. Layout, share and media items act through the listener, the manager
     * or Medias; the finish, members and settings items open dialogs.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_layoutgrid) {
            if (innerStateChangeListener != null) {
                innerStateChangeListener.onVideoStateChange(1, false);
            }
        } else if (v.getId() == R.id.item_layoutlist) {
            if (innerStateChangeListener != null) {
                innerStateChangeListener.onVideoStateChange(2, false);
            }
        } else if (v.getId() == R.id.item_share) {
            // When the current board is 5, anyone may open the share menu. On any other board only
            // the board owner may, and others get a toast instead. The new-share item below
            // applies the same rule.
            if (mediaMessageReceiverManager.getCurrentBoard() == 5) {
                toggleMoreLayout();
            } else {
                if (mediaMessageReceiverManager.isBoardOwner()) {
                    toggleMoreLayout();
                } else {
                    ToastUtils.get().showToast("开启屏幕共享数量已达到上线",activity);
                }
            }
        } else if (v.getId() == R.id.item_people) {
            //打开Member对话框
            MembersDialog membersDialog = new MembersDialog(activity, medias);
            membersDialog.show();
        } else if (v.getId() == R.id.btn_finishmeeting) {
            // Admins choose between ending and leaving the meeting; other members can only leave.
            if (mediaMessageReceiverManager.isAdmin()) {
                showCloseRoomDialog();
            } else {
                showLeaveDialog();
            }
        } else if (v.getId() == R.id.item_newshare) {
            if (mediaMessageReceiverManager.getCurrentBoard() == 5) {
                toggleMoreLayout();
            } else {
                if (mediaMessageReceiverManager.isBoardOwner()) {
                    toggleMoreLayout();
                } else {
                    ToastUtils.get().showToast("开启屏幕共享数量已达到上线",activity);
                }
            }
        } else if (v.getId() == R.id.btn_finishshare) {
            // States 3, 4 and 5 ask for confirmation; state 6 ends the comment, and the server's
            // stopCommentInScreen brings everyone back to the share. Other states do nothing.
            if (currentState == 4
                    ||  currentState == 3
                    || currentState == 5) {
                //关闭分享，关闭演示
                if (innerStateChangeListener != null) {
                    String title = null;
                    String content = null;
                    if (currentState == 4) {
                        title = "关闭白板";
                        content = "关闭白板将使通话中的所有人退出白板功能";
                    } else if (currentState == 3){
                        title = "结束共享";
                        content = "结束时将使通话中的所有人退出屏幕共享功能";
                    } else if (currentState == 5){
                        title = "结束共享";
                        content = "结束时将使通话中的所有人退出文件共享功能";
                    }

                    // Confirming always asks the host for list layout (action 2) with force. The
                    // resume request and the stop-share callback are sent only if the screen is
                    // paused at that moment.
                    AlertDialog closeDialog = new AlertDialog(activity, title, content, confirm -> {
                        if (confirm) {
                            if (mediaMessageReceiverManager.isScreenPause()) {
                                mediaMessageReceiverManager.requestPauseScreen(false);
                                innerStateChangeListener.onStopShare();
                            }
                            innerStateChangeListener.onVideoStateChange(2, true);
                        }
                    });
                    closeDialog.setOkText("确认");
                    closeDialog.setCancelText("取消");
                    closeDialog.show();
                }
            } else if (currentState == 6) {
                // This branch needs neither the listener nor a dialog; it only sends the stop
                // request.
                mediaMessageReceiverManager.requestStopComment();
            }
        } else if (v.getId() == R.id.item_unmute) {
            toggleVolumeLayout();
        } else if (v.getId() == R.id.item_setting) {
            //open settings dialog
            SettingDialog settingDialog = new SettingDialog(activity);
            settingDialog.setIsFullScreen(true);
            settingDialog.show();

        } else if (v.getId() == R.id.item_mute) {
            toggleVolumeLayout();
        } else if (v.getId() == R.id.item_openvideo) {
            //closevideo
            medias.closeVideo();
            // Each media toggle is followed by updateState so the paired items reflect the new
            // flags at once.
            updateState();
        } else if (v.getId() == R.id.item_closevideo) {
            //openvideo
            medias.openVideo();
            updateState();
        } else if (v.getId() == R.id.item_micopen) {
            medias.closeMic();
            updateState();
        } else if (v.getId() == R.id.item_micclose) {
            // Self-unmute is allowed for admins or when the meeting permits it. Otherwise the
            // dialog offers to raise a hand, and the mic stays closed.
            if (mediaMessageReceiverManager.isAllowDisSilenceSelf() || mediaMessageReceiverManager.isAdmin()) {
                medias.openMic();
            } else {
                //申请发言
                AlertDialog closeDialog = new AlertDialog(activity, "申请发言", "当前不允许成员自我解除静音，您可以申请发言", confirm -> {
                    if (confirm) {
                        if (mediaMessageReceiverManager != null) mediaMessageReceiverManager.requestHandsUp();
                    }
                });
                closeDialog.setOkText("确定");
                closeDialog.setCancelText("取消");
                closeDialog.show();
            }
            // Runs before the dialog is answered, so in the hands-up case it re-applies the
            // unchanged closed-mic state.
            updateState();
        } else if (v.getId() == R.id.item_pauseshare) {
            //暂停演示模式
            mediaMessageReceiverManager.requestPauseScreen(true);
            // The items flip locally right after the request, without waiting for the
            // onPauseScreen event, which sets them again when it arrives.
            btnResumeShare.setVisibility(View.VISIBLE);
            btnPauseShare.setVisibility(View.GONE);
        }else if (v.getId() == R.id.item_resumeshare) {
            //恢复演示模式
            mediaMessageReceiverManager.requestPauseScreen(false);
            btnPauseShare.setVisibility(View.VISIBLE);
            btnResumeShare.setVisibility(View.GONE);
        }
    }

    /**
     * Queues a single hide after HIDE_BAR_TIME. Calling it twice without removeHideMediaBar queues
     * two, and the self-re-arming handler then keeps both cycles running.
     */
    public void startHideMediaBar() {
        uiHandler.sendEmptyMessageDelayed(0,HIDE_BAR_TIME);
    }

    /**
     * Removes every pending hide message; pending show (1) or toggle-hide (2) messages stay in the
     * queue.
     */
    public void removeHideMediaBar() {
        if (uiHandler.hasMessages(0)) {
            uiHandler.removeMessages(0);
        }
    }

    /**
     * Stops the hide cycle and unregisters the volume receiver; the message handler added in init
     * is not removed here.
     */
    public void release() {
        removeHideMediaBar();
        if (volumeReceiver != null)
            activity.unregisterReceiver(volumeReceiver);
    }

    /**
     * Hides at the next handler turn. Since message 0 re-arms itself, the 15-second cycle starts
     * again from the hide.
     */
    public void hideMediaBar() {
        removeHideMediaBar();
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * Shows the bar and starts a fresh auto-hide cycle, so the bar disappears 15 seconds later
     * unless something cancels it.
     */
    public void showMediaBar1() {
        removeHideMediaBar();
        uiHandler.sendEmptyMessage(1);
        startHideMediaBar();
    }

    /**
     * 点空白处 工具条隐藏
     * 如果隐藏 显示
     */
    public void showMediaBar() {
        // Acts as a tap toggle: a hidden bar is shown, and a visible one is hidden with message 2.
        // Both paths first clear the pending hide and neither schedules a new one, so the bar
        // stays as set until another call.
        removeHideMediaBar();
        if (rootView.getVisibility() == View.GONE) {
            uiHandler.sendEmptyMessage(1);
        } else {
            uiHandler.sendEmptyMessage(2);
        }

    }


    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not visible.
     */
    public boolean isRootVideVisiable() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns 0 until a state from 1 to 6 has been applied.
     */
    public int getCurrentState() {
        return currentState;
    }

    /**
     * Receives server events by action name, for the names registered in handleredAction; each
     * branch posts its view work to the UI thread.
     */
    private class MediaMessagHandler extends MessageHandler {

        public MediaMessagHandler() {
            handleredAction.add("onSignalStart");
            handleredAction.add("onLocalMediaEnableChange");
            handleredAction.add("onConnLeft");
            handleredAction.add("onNewConn");
            handleredAction.add("onJoinHub");
            handleredAction.add("onAdminChange");
            handleredAction.add("onLocalCameraUnavalible");
            handleredAction.add("onRespHandsUp");
            handleredAction.add("onMainViewChange");
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_ONCANCELMAINVIEW);
            handleredAction.add("onPauseScreen");
            handleredAction.add("onResumeScreen");
            handleredAction.add("onStartSpeaking");
        }

        /**
         * Returns false for every action. Events that can change role or media flags re-apply the
         * whole state, member events only relabel, and main-view and screen pause events patch
         * individual buttons.
         */
        @Override
        public boolean handlerMessage(HandlerMessage message) {
            if (message.action.equals("onSignalStart")) {
                //根据情况调整自己的按钮显示
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateState();
                    }
                });
            } else if (message.action.equals("onJoinHub")) {
                // On joining, the member label is updated first. The grid item is then disabled
                // while a main view is set, and finally the host is told the join succeeded.
                activity.runOnUiThread(()-> {
                        updateMemberText();
                        if (mediaMessageReceiverManager.hasSetMainView()) {
                            btnLayoutGrid.setClickable(false);
                        } else {
                            btnLayoutGrid.setClickable(true);
                        }
                        if (innerStateChangeListener != null) innerStateChangeListener.onJoinSuccess();

                });
            } else if (message.action.equals("onLocalMediaEnableChange")) {
                Log.d(TAG, "onLocalMediaEnableChange::::::::::::::::::::");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateState();
                    }
                });
            } else if (message.action.equals("onConnLeft")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMemberText();
                    }
                });
            } else if (message.action.equals("onNewConn")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMemberText();
                    }
                });
            } else if (message.action.equals("onAdminChange")) {
                activity.runOnUiThread(() -> {
                    updateState();
                    updateMemberText();
                });
            } else if (message.action.equals("onLocalCameraUnavalible")) {
                activity.runOnUiThread(() -> {
                    updateState();
                });
            } else if (message.action.equals("onRespHandsUp")) {
                // The payload is unboxed on the delivering thread before posting. It must be an
                // Integer: 1 means granted, and any other value means refused.
                int handleHands = (int) message.data;
                activity.runOnUiThread(() -> {
                    if (handleHands == 1) {
                        //同意发送
                        ToastUtils.get().showToast("主持人同意你的发言请求",activity);
                    } else {
                        ToastUtils.get().showToast("主持人拒绝你的发言请求",activity);
                    }
                });
            } else if (message.action.equals("onMainViewChange")) {
                //轮询模式，不能切换到网格模式
                activity.runOnUiThread(() -> {
                    // A set main view forces the grid item visible but not clickable. Cancelling
                    // the main view makes it clickable again without changing its visibility.
                    btnLayoutGrid.setVisibility(View.VISIBLE);
                    btnLayoutList.setVisibility(View.GONE);
                    btnLayoutGrid.setClickable(false);
                });
            } else if (message.action.equals(MediaMessageReceiverManager.HANDLERMSG_ONCANCELMAINVIEW)) {
                activity.runOnUiThread(() -> {
                    btnLayoutGrid.setClickable(true);
                });
            } else if (message.action.equals("onStartSpeaking")) {
                activity.runOnUiThread(() -> {
                    updateState();
                });
            } else if (message.action.equals("onPauseScreen")) {
                // Pause and resume events first hide both share controls and both layout items.
                // They then give the board owner the control that undoes the event: resume after a
                // pause, pause after a resume. Other members see neither.
                activity.runOnUiThread(() -> {
                    btnPauseShare.setVisibility(View.GONE);
                    btnResumeShare.setVisibility(View.GONE);
                    btnLayoutGrid.setVisibility(View.GONE);
                    btnLayoutList.setVisibility(View.GONE);
                    if (mediaMessageReceiverManager.isBoardOwner()) {
                        btnResumeShare.setVisibility(View.VISIBLE);
                    }
                });
            } else if (message.action.equals("onResumeScreen")) {
                activity.runOnUiThread(() -> {
                    // The inner call runs at once, since it already runs on the UI thread, so the
                    // nesting changes nothing about timing.
                    activity.runOnUiThread(() -> {
                        btnPauseShare.setVisibility(View.GONE);
                        btnResumeShare.setVisibility(View.GONE);
                        btnLayoutGrid.setVisibility(View.GONE);
                        btnLayoutList.setVisibility(View.GONE);
                        if (mediaMessageReceiverManager.isBoardOwner()) {
                            btnPauseShare.setVisibility(View.VISIBLE);
                        }
                    });
                });
            }
            return false;
        }
    }

    /**
     * Exit callbacks supplied by the host. Only onCloudWhiteboadExit is called in this class, from
     * the close-room dialog on non-pad devices.
     */
    public interface OnSureConferenceExit {
        void onConferenceExit();
        void onConferenceDissmiss();
        void onCloudWhiteboadExit();
    }

    //接受声音改变的广播
    private class VolumeReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each matching broadcast and reads the current level from
         * AudioManager rather than from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //如果音量发生变化则更改seekbar的位置
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                int currVolume =  mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 当前的媒体音量
                // The volume popup, if one was ever created, gets the new level first. Then a
                // level of 0 shows the closed item and any other level the open one, overriding
                // the choice made from medias.isMuted().
                if (volumeWindow != null) volumeWindow.onVolumeChange(currVolume);
                if (currVolume == 0) {
                    btnVolumeClose.setVisibility(View.VISIBLE);
                    btnVolumeOpen.setVisibility(View.GONE);
                } else {
                    btnVolumeClose.setVisibility(View.GONE);
                    btnVolumeOpen.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
