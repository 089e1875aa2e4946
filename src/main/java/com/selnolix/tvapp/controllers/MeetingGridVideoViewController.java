/*
 * Lays out up to four WebRTC video tiles in a paged grid, showing one page of the media user list
 * at a time, and keeps each tile bound to the right stream and to its video and audio flags. init
 * must run before show: it creates the four reusable tiles and looks up the page buttons that
 * uiHandler later toggles. update is the central refresh. It clamps currentPage, picks a one- to
 * four-tile layout, binds receptors and streams, then applies the enable flags. show, the page
 * buttons and the inner MediaMessageHandler all lead into it on the UI thread. Page buttons are
 * shown or hidden through messages 1 and 0 on uiHandler, and a delayed 0 gives a five-second
 * auto-hide.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.media.WebRTCReceptor;
import com.selnolix.media.ws.media.WebRTCSignal;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.media.ws.media.data.Signal;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.medias.Medias;
import com.selnolix.tvapp.view.WebRTCVideoView;
import com.selnolix.utils.Log;
import com.selnolix.utils.ToastUtils;
import com.selnolix.whiteboard.ErrorToast;

import java.util.ArrayList;
import java.util.List;

/*
 * 功能列表
 * 1 多用户模式界面
 * 1.1 获取当前用户列表，并分页显示在此界面上
 */
public class MeetingGridVideoViewController {
    private static final String TAG="MeetingGridVideoViewController";

    private Activity activity;
    private FrameLayout rootView;
    /**
     * Container inside rootView that receives the tiles; every layout pass empties it before
     * adding the current page's tiles.
     */
    private FrameLayout layoutVideos;

    private View btnNextPage;
    private View btnPrevPage;

    /**
     * Four tiles are created once in init and reused for every page; tile k shows the k-th user of
     * the current page.
     */
    private List<WebRTCVideoView> webRTCVideoViewList = new ArrayList<>();

    private MediaMessageHandler mediaMessageHandler;
    private MediaMessageReceiverManager mediaMessageReceiverManager;
    private Medias medias;

    /**
     * Size left for tiles after setSize. screenHeight excludes the navigation bar, while realWidth
     * keeps the full width and is used to center tiles horizontally.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private int realWidth = 0;
    private int realHeight = 0;
    /**
     * Zero-based page index. update pulls it back to the last page when users leave, and the
     * button handlers keep it between 0 and the last page.
     */
    private int currentPage = 0;
    private int perpageNumber = 4;

    /**
     * Message 0 hides both page buttons and message 1 shows both. Each is ignored while rootView
     * is not visible, and the buttons must already have been looked up by init.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            //非本界面不处理界面事件
            if (rootView.getVisibility() != View.VISIBLE)
                return;
            switch (msg.what) {
                case 0: {
                    if (btnPrevPage.getVisibility() == View.VISIBLE || btnNextPage.getVisibility() == View.VISIBLE) {
                        btnNextPage.setVisibility(View.GONE);
                        btnPrevPage.setVisibility(View.GONE);
                    }
                }
                break;
                case 1: {
                    if (btnPrevPage.getVisibility() == View.GONE || btnNextPage.getVisibility() == View.GONE) {
                        btnNextPage.setVisibility(View.VISIBLE);
                        btnPrevPage.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
    };

    /**
     * Time of the last accepted page click. It starts at construction time, so moderate also
     * rejects a click made too soon after construction.
     */
    private long clickTime = System.currentTimeMillis();
    /**
     * Number of tiles built by init; the layout methods use at most four of them.
     */
    private static final int MAX_WEBRTCVIEW = 4;

    /**
     * Only stores collaborators and finds the video container; the tiles and page buttons do not
     * exist until init runs.
     */
    public MeetingGridVideoViewController(Activity activity,
                                          @NonNull FrameLayout rootView,
                                          MediaMessageReceiverManager mediaMessageReceiverManager, Medias medias) {

        this.activity = activity;
        this.rootView = rootView;
        this.layoutVideos = (FrameLayout) this.rootView.findViewById(R.id.layout_videos);
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
        this.medias = medias;
    }

    /**
     * Example: setSize(1920, 1080, 40) sizes tiles against a height of 1040, while centering still
     * uses the full width of 1920.
     */
    public void setSize(int screenWidth, int screenHeight, int navbarHeight) {
        this.screenWidth = screenWidth;

        this.realWidth = screenWidth;
        this.realHeight = screenHeight;
        this.screenHeight = screenHeight - navbarHeight;
    }

    public void init() {

        // The field instance is the one attached to and detached from the WebRTC receptors; a
        // separate instance is registered with the receptor manager for hub and connection events.
        mediaMessageHandler = new MediaMessageHandler();
        mediaMessageReceiverManager.addMessageHandler(new MediaMessageHandler());

        // Builds the fixed set of tiles once; later layout passes only move them and re-add them
        // to the container.
        for (int i = 0; i < MAX_WEBRTCVIEW; i++) {
            WebRTCVideoView videoView = new WebRTCVideoView(activity);
            webRTCVideoViewList.add(videoView);
        }

        btnNextPage = rootView.findViewById(R.id.button_nextPage);
        btnNextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                让用户把气冲够了再点
                if (!moderate()) {
                    return;
                }
                // Refuses when the next page would start at or beyond the user count. With 8 users
                // on page 1, (1 + 1) * 4 = 8 >= 8, so page 2 is never reached.
                if (((currentPage + 1) * perpageNumber) >= mediaMessageReceiverManager.getMediaUsers().size()) {
                    ToastUtils.get().showToast("已达到最大页数", activity);
                    return;
                }
                // update re-lays out the grid and rebinds the streams for the new page.
                ++currentPage;
                update();
            }
        });
        btnPrevPage = rootView.findViewById(R.id.button_prevpage);
        btnPrevPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                让用户把气冲够了再点
                if (!moderate())
                    return;
                // Page 0 is the first page, so there is nothing before it.
                if (currentPage == 0) {
                    ToastUtils.get().showToast("已达到顶页", activity);
                    return;
                }
                --currentPage;
                update();
            }
        });
    }

    private boolean isShow = false;

    public void show() {
        // isShow is set before the posted runnable runs, so a second show call in between does
        // nothing.
        if (isShow == true) {
            return;
        }
        // Visibility must be set before update, because update returns at once while rootView is
        // not visible.
        activity.runOnUiThread(() -> {
            rootView.setVisibility(View.VISIBLE);
            update();
        });

        isShow = true;
    }

    public void hide() {
        if (isShow == false)
            return;
        //让媒体数据的接收者不再向本界面发送信息
        for (int i = 0; i < medias.getWebRTCReceptorList().size(); i++) {
            medias.getWebRTCReceptorList().get(i).removeMessageHandler(mediaMessageHandler);
        }
        // Once hidden, later uiHandler messages and update calls return early.
        rootView.setVisibility(View.GONE);
        // Clearing each tile's stream and then emptying the container leaves nothing rendering
        // while hidden; show rebinds everything through update.
        for (int i = 0; i < webRTCVideoViewList.size(); i++) {
            webRTCVideoViewList.get(i).attachMediamStream(null);
        }
        layoutVideos.removeAllViews();
        isShow = false;
    }

    public void showPageBtn() {
        // A pending hide is dropped so it cannot undo the show; startHidePageBtn then schedules a
        // fresh hide five seconds out.
        if (uiHandler.hasMessages(0)) {
            uiHandler.removeMessages(0);
        }
        uiHandler.sendEmptyMessage(1);
        startHidePageBtn();
    }

    public void selectedPageBtn() {
        List<MediaUser> mediaUsers = mediaMessageReceiverManager.getMediaUsers();
        // Toggling only applies with more than four users. If both buttons are hidden they are
        // shown, otherwise both are hidden, and no auto-hide is scheduled here.
        if (mediaUsers != null && mediaUsers.size() > 4) {
//              切换翻页按钮的显示状态
            if (btnPrevPage.getVisibility() != View.VISIBLE && btnNextPage.getVisibility() != View.VISIBLE) {
                uiHandler.sendEmptyMessage(1);
            } else {
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    public void startHidePageBtn() {
        // Replacing any pending hide restarts the five-second countdown instead of stacking
        // several hides.
        if (uiHandler.hasMessages(0)) {
            uiHandler.removeMessages(0);
        }
        uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
    }

    public void hidePageBtn() {
        // Any delayed hide is dropped and an immediate one is posted.
        if (uiHandler.hasMessages(0)) {
            uiHandler.removeMessages(0);
        }
        uiHandler.sendEmptyMessage(0);
    }

    public void update() {
        if (rootView.getVisibility() != View.VISIBLE)
            return;
        int num = 0;
        List<MediaUser> mediaUsers = mediaMessageReceiverManager.getMediaUsers();
        setPageBtn(mediaUsers);
        // Up to four users always fit on one page, whatever currentPage is. Otherwise currentPage
        // is clamped and num becomes the count on that page.
        if (mediaUsers.size() <= perpageNumber)
            num = mediaUsers.size();
        else {
            // Example: on page 3, with users dropping to 6, 3 * 4 = 12 >= 6. currentPage becomes
            // (6 - 1) / 4 = 1, and num is 6 - 4 = 2.
            if (currentPage * perpageNumber >= mediaUsers.size())
                currentPage = (mediaUsers.size() - 1) / perpageNumber;
            num = mediaUsers.size() - currentPage * perpageNumber;
            if (num >= perpageNumber)
                num = perpageNumber;
        }
        Log.d("::::::::");
        // With no users num stays 0, no layout method runs, and the container keeps whatever it
        // held.
        if (num == 1)
            locateWebRTCViewAsOneMember();
        else if (num == 2)
            locateWebRTCViewAsTwoMember();
        else if (num == 3)
            locateWebRTCViewAsThreeMember();
        else if (num == 4)
            locateWebRTCViewAsFourMember();

        // Streams are bound before the enable flags, so updateVideoAndAudioState acts on the tiles
        // just assigned to this page.
        attachWebRTCViewStream();
        updateVideoAndAudioState();
    }

    public void updateButton() {

    }

    /**
     * Buttons are hidden when all users fit on one page; otherwise they are shown with the
     * five-second auto-hide. A null list takes the show branch.
     */
    private void setPageBtn(List<MediaUser> mediaUsers) {
        if (mediaUsers != null && mediaUsers.size() <= perpageNumber) {
            hidePageBtn();
        } else {
            showPageBtn();
        }
    }

    /**
     * min is the first user index of the page and max is the count on it, not an upper bound. With
     * 10 users on page 2, min = 8 and max = 2, covering users 8 and 9 in tiles 0 and 1.
     */
    public void updateVideoAndAudioState() {
        List<MediaUser> mediaUsers = mediaMessageReceiverManager.getMediaUsers();
        int videoNum = mediaUsers.size();
        int max = 0;
        int min = 0;

        if (mediaUsers.size() <= perpageNumber) {
            min = 0;
            max = mediaUsers.size();
        } else {
            min = currentPage * perpageNumber;
            max = mediaUsers.size() - currentPage * perpageNumber;
            if (max >= perpageNumber)
                max = perpageNumber;
        }

        for (int i = min; i < min + max; i++) {
            if (i < mediaUsers.size()) {
                MediaUser mediaUser = mediaUsers.get(i);
                WebRTCVideoView videoView = webRTCVideoViewList.get(i - min);
                videoView.attachMediaUser(mediaUser);
                // For the local user, the camera stream is reattached from the local camera
                // signal, with null when there is no signal or no stream.
                if (mediaUser.isSelf()) {
                    WebRTCSignal signal = medias.getSelfCameraSignal();
                    if (signal == null) {
                        videoView.attachMediamStream(null);
                    } else if (signal.getWebRTCMediaStream() != null) {
                        videoView.attachMediamStream(signal.getWebRTCMediaStream().getMediaStream());
                    } else {
                        videoView.attachMediamStream(null);
                    }
                } else {
                    // Remote users get video and audio flags from their signal data, and both
                    // flags are off when no signal is known for the connection.
                    Signal signal = mediaMessageReceiverManager.getSignalDataByConnId(mediaUser.connId);
                    if (signal == null) {
                        videoView.setVideoEnable(false);
                        videoView.setAudioEanble(false);
                    } else {
                        videoView.setVideoEnable(signal.vEnable);
                        videoView.setAudioEanble(signal.aEnable);
                    }
                }
            }
        }
    }

    /**
     * Example: with screenHeight 1080 the tile is 1920 x 1080 at x = (realWidth - 1920) / 2,
     * filling the height at 16:9.
     */
    private void locateWebRTCViewAsOneMember() {
        layoutVideos.removeAllViews();
        WebRTCVideoView v1 = webRTCVideoViewList.get(0);
        v1.show();
        int width, height;
        height = screenHeight;
        width = (int) (height / 9.0f * 16);
        v1.relayoutView(((realWidth - width) / 2), 0, width, height);
        layoutVideos.addView(v1, v1.getLayoutParams());
    }


    private void locateWebRTCViewAsTwoMember() {

        layoutVideos.removeAllViews();

        WebRTCVideoView v1 = webRTCVideoViewList.get(0);
        WebRTCVideoView v2 = webRTCVideoViewList.get(1);
        v1.show();
        v2.show();

        // Two side-by-side 16:9 tiles with an 8-pixel gap. For screenWidth 1920, width = 956 and
        // height = 537, and both tiles sit at y = 268.
        int width = (screenWidth - 8) / 2;
        int height = (int) (width / 16.0f * 9);
        v1.relayoutView(0, height / 2, width, height);
        layoutVideos.addView(v1.getView(), v1.getLayoutParams());

        v2.relayoutView(width + 8, height / 2, width, height);
        layoutVideos.addView(v2, v2.getLayoutParams());
    }

    private void locateWebRTCViewAsThreeMember() {

        layoutVideos.removeAllViews();

        WebRTCVideoView v1 = webRTCVideoViewList.get(0);
        WebRTCVideoView v2 = webRTCVideoViewList.get(1);
        WebRTCVideoView v3 = webRTCVideoViewList.get(2);
        v1.show();
        v2.show();
        v3.show();

        // Two tiles on the top row and one centered below. Each is half the height minus the
        // 8-pixel gap, at 16:9; for screenHeight 1080, h = 536 and w = 952.
        int h = (screenHeight - 8) / 2;
        int w = (int) (h / 9.0f * 16);

        // The top pair straddles the horizontal center with 4 pixels on each side of it, giving
        // the 8-pixel gap.
        v1.relayoutView(realWidth / 2 - (w + 4), 0, w, h);
        layoutVideos.addView(v1, v1.getLayoutParams());

        v2.relayoutView(realWidth / 2 + 4, 0, w, h);
        layoutVideos.addView(v2, v2.getLayoutParams());

        v3.relayoutView((realWidth - w) / 2, h + 8, w, h);
        layoutVideos.addView(v3, v3.getLayoutParams());
    }

    private void locateWebRTCViewAsFourMember() {

        layoutVideos.removeAllViews();

        WebRTCVideoView v1 = webRTCVideoViewList.get(0);
        WebRTCVideoView v2 = webRTCVideoViewList.get(1);
        WebRTCVideoView v3 = webRTCVideoViewList.get(2);
        WebRTCVideoView v4 = webRTCVideoViewList.get(3);
        v1.show();
        v2.show();
        v3.show();
        v4.show();

        // Same tile size as the three-tile layout, arranged as a 2 x 2 grid around the horizontal
        // center; the second row starts at h + 8.
        int h = (int) ((screenHeight - 8.0f) / 2);
        int w = (int) (h / 9.0f * 16);

        v1.relayoutView(realWidth / 2 - (w + 4), 0, w, h);
        layoutVideos.addView(v1, v1.getLayoutParams());

        v2.relayoutView(realWidth / 2 + 4, 0, w, h);
        layoutVideos.addView(v2, v2.getLayoutParams());

        v3.relayoutView(realWidth / 2 - (w + 4), h + 8, w, h);
        layoutVideos.addView(v3, v3.getLayoutParams());

        v4.relayoutView(realWidth / 2 + 4, h + 8, w, h);
        layoutVideos.addView(v4, v4.getLayoutParams());
    }

    private void attachWebRTCViewStream() {
        //为wenRTCReceptor添加Handler,以在有新数据时更新画面
        for (int i = 0; i < medias.getWebRTCReceptorList().size(); i++) {
            // Removing before adding keeps one registration of the handler per receptor across
            // repeated update calls.
            medias.getWebRTCReceptorList().get(i).removeMessageHandler(mediaMessageHandler);
            medias.getWebRTCReceptorList().get(i).addMessageHandler(mediaMessageHandler);
        }

        //只有超过4人以上才划分页面显示，不超过时，用第一组显示全员
        List<MediaUser> mediaUsers = mediaMessageReceiverManager.getMediaUsers();
        int videoNum = mediaUsers.size();
        int max = 0;
        int min = 0;

        if (mediaUsers.size() <= perpageNumber) {
            min = 0;
            max = mediaUsers.size();
        } else {
            min = currentPage * perpageNumber;
            max = mediaUsers.size() - currentPage * perpageNumber;
            if (max >= perpageNumber)
                max = perpageNumber;
        }

//        如果不够4个方格，则不改变该方格内的内容（保存原状）
        int j = 0;
        // j hands out receptors in list order, one to each remote user on the page that has signal
        // data. The local user and users without a signal do not use one.
        for (int i = min; i < min + max; i++) {
            MediaUser mediaUser = mediaUsers.get(i);
            WebRTCVideoView webRTCVideoView = webRTCVideoViewList.get(i - min);

            //一个WebRtcVideoView需同时支持自我视频或别人视频内容的显示，所有内容在关联前都需要删除旧内容
            webRTCVideoView.attachMediamStream(null);
            webRTCVideoView.attachReceptor(null);
            webRTCVideoView.attachMediaUser(mediaUsers.get(i));

            // The local user's tile shows the local camera stream when one exists; otherwise it
            // stays empty from the reset above.
            if (mediaUser.isSelf()) {
                WebRTCSignal webRTCSignal = medias.getSelfCameraSignal();
                if (webRTCSignal == null
                        || webRTCSignal.getWebRTCMediaStream() == null
                        || webRTCSignal.getWebRTCMediaStream().getMediaStream() == null) {
                } else {
                    webRTCVideoView.attachMediamStream(webRTCSignal.getWebRTCMediaStream().getMediaStream());
                }
            } else {
                Signal signal = mediaMessageReceiverManager.getSignalDataByConnId(mediaUser.connId);
                if (signal == null) {
                    webRTCVideoView.attachReceptor(null);
                    webRTCVideoView.attachMediamStream(null);
                } else {
                    // changeSource points the receptor at this user's signal id. If the receptor's
                    // stream is not ready yet, the tile stays empty until onAddedStream attaches
                    // it.
                    WebRTCReceptor webRTCReceptor = medias.getWebRTCReceptorList().get(j++);
                    webRTCReceptor.changeSource(signal.id);
                    webRTCVideoView.attachReceptor(webRTCReceptor);
                    if (webRTCReceptor == null
                            || webRTCReceptor.getWebRTCMediaStream() == null
                            || webRTCReceptor.getWebRTCMediaStream().getMediaStream() == null) {
                    } else {
                        webRTCVideoView.attachMediamStream(webRTCReceptor.getWebRTCMediaStream().getMediaStream());
                    }
                    // Only the video flag is set here; updateVideoAndAudioState applies both flags
                    // right after, in update.
                    webRTCVideoView.setVideoEnable(signal.vEnable);
                }
            }
        }
    }

    /**
     * Reacts to media and hub events by action name. Membership and signal-start events rerun
     * update, while enable-change and stop events rerun only updateVideoAndAudioState; each UI
     * change is posted with runOnUiThread.
     */
    private class MediaMessageHandler extends MessageHandler {

        public MediaMessageHandler() {
            this.handleredAction.add("onSignalStart");
            this.handleredAction.add("onJoinHub");

            this.handleredAction.add("onRemoteSignalStart");
            this.handleredAction.add("onNewConn");
            this.handleredAction.add("onConnLeft");

            this.handleredAction.add("onAddedStream");

            this.handleredAction.add("onRemoteMediaEnableChange");
            this.handleredAction.add("onLocalMediaEnableChange");

            this.handleredAction.add("onRemoteSignalStop");

            this.handleredAction.add("onLocalCameraUnavalible");
        }

        @Override
        public boolean handlerMessage(HandlerMessage msg) {
            //本地进入房间，刷新翻页按钮状态
            if (msg.action.equals("onJoinHub")) {
                // setPageBtn only posts messages to uiHandler, so this branch needs no
                // runOnUiThread.
                List<MediaUser> mediaUsers = mediaMessageReceiverManager.getMediaUsers();
                setPageBtn(mediaUsers);
            }
            else if (msg.action.equals("onSignalStart")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
            /**
             远程用户连接或离开都需要重新确定当前视频数量和位置
             */
            else if (msg.action.equals("onNewConn")) {
                Log.d("-----ONNEWCONN");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            } else if (msg.action.equals("onConnLeft")) {
                Log.d("-----ONCONNLEFT");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
            /**
             远程用户开始发送信号，此时调用update()
             */
            else if (msg.action.equals("onRemoteSignalStart")) {
                Log.d("-----ONREMOTESIGNALSTART");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
            /**
             onAddedStream更新对应用户的视频画面
             */
            else if (msg.action.equals("onAddedStream")) {
                Log.d("-----ONSTREAMADDED");
                //更新视频流内容前，进行一次检查,需保证向WebRTCViewList添加MediaStream顺序应等同于WebRTCReceptorList
                //所以更新时，遍历WebRTCReceptor，以判断其对应的WebRTCView
                for (int i = 0; i < medias.getWebRTCReceptorList().size(); i++) {
                    // The loop finds the receptor that sent the message by identity. Its index
                    // must also be a valid user index and tile index before any tile is touched.
                    WebRTCReceptor webRTCReceptor = medias.getWebRTCReceptorList().get(i);
                    if (webRTCReceptor != msg.data) {
                        continue;
                    }
                    //与webRTC相对应的用户是否非法
                    if (i >= mediaMessageReceiverManager.getMediaUsers().size()) {
                        continue;
                    }
                    //视屏通见总集idex是否非法
                    if (i >= webRTCVideoViewList.size()) {
                        continue;
                    }
                    // The tile is found by the receptor attached in attachWebRTCViewStream rather
                    // than by index, because receptors go only to remote users that have a signal.
                    for (int j = 0; j < webRTCVideoViewList.size(); j++) {
                        WebRTCVideoView webRTCVideoView = webRTCVideoViewList.get(j);
                        if (webRTCVideoView.getReceptor() == webRTCReceptor) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The receptor's stream is read when this runnable runs on the
                                    // UI thread, not when the message arrives.
                                    webRTCVideoView.justAttachMediaStream(webRTCReceptor.getWebRTCMediaStream().getMediaStream());
                                }
                            });
                        }
                    }
                }
            }
            /**
             远程视频或音频变化，更新状态即可
             */
            else if (msg.action == "onRemoteMediaEnableChange") {
                // An enable change only needs streams and flags refreshed, not a new layout.
                activity.runOnUiThread(() -> updateVideoAndAudioState());
            }
            /**
             远程用户停止发送信号或本地摄像头不可用，更新视频和音频状态
             **/
            else if (msg.action == "onRemoteSignalStop"
                    || msg.action == "onLocalCameraUnavalible") {
                activity.runOnUiThread(() -> updateVideoAndAudioState());
            }
            /**
             本地视频或音频变化，刷新自己的视频或音频图标状态
             */
            else if (msg.action == "onLocalMediaEnableChange") {
                android.util.Log.d(TAG, "onLocalMediaEnableChange");
                activity.runOnUiThread(() -> updateVideoAndAudioState());
            }
            return false;
        }
    }

    /**
     * Rejects a click that comes less than 1158 ms after the last accepted one and shows an error
     * toast. A rejected click does not reset clickTime, so steady clicking still gets through once
     * the gap is reached.
     */
    private boolean moderate() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - clickTime < 1158) {
            ErrorToast.showError("请您慢点操作", activity);
            return false;
        }
        clickTime = currentTime;
        return true;
    }
}
