/*
 * Runs the meeting screen: it rebuilds the session singletons after a recreation, builds one
 * controller per screen region on top of a shared MediaMessageReceiverManager taken from the
 * conference's websocket proxy, and connects the proxy last. Messages from the socket reach three
 * inner receivers and handlers, which post board switches to the UI thread. Each switch goes
 * through changeBoardState, which shows one main panel, hides the rest, updates the media bar and,
 * for local switches only, reports the new board to the server. Session state lives in the
 * GlobalDatas conference, which doExit resets when the activity is destroyed. Static helpers place
 * popup windows above an anchor view.
 */
package com.selnolix.tvapp.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MediaServerWSProxy;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSMessgeReceiver;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.controllers.MeetingCommentController1;
import com.selnolix.tvapp.controllers.MeetingFileShareController1;
import com.selnolix.tvapp.controllers.MeetingGridVideoViewController;
import com.selnolix.tvapp.controllers.MeetingMediaBarController;
import com.selnolix.tvapp.controllers.MeetingRoomInfoController;
import com.selnolix.tvapp.controllers.MeetingScreenShareController;
import com.selnolix.tvapp.controllers.MeetingWBViewController1;
import com.selnolix.tvapp.controllers.MettingListVideoViewController;
import com.selnolix.tvapp.dialog.AlertDialog;
import com.selnolix.tvapp.dialog.LoadingDialog;
import com.selnolix.tvapp.medias.Medias;
import com.selnolix.tvapp.network.data.DeviceAuthorData;
import com.selnolix.tvapp.network.data.DeviceInfo;
import com.selnolix.tvapp.network.data.DeviceRoomInfo;
import com.selnolix.tvapp.network.data.OpenRoomData;
import com.selnolix.utils.SystemUtils;
import com.selnolix.utils.ToastUtils;
import com.selnolix.webrtc.CameraUtils;
import com.selnolix.whiteboard.canvasui.BitmapCache;
import com.selnolix.whiteboard.conference.Conference;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.data.IWBData;
import com.selnolix.whiteboard.network.data.UserInfo;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to the media bar for state changes, bar height and visibility, and join success, and to
 * screen share for the start of commenting. Every board change from these callbacks and from
 * socket messages ends in changeBoardState.
 */
public class MeetingActivity extends FragmentActivity implements MeetingMediaBarController.InnerStateChangeListener, MeetingScreenShareController.OnStartCommentCallback {
    private static final String TAG = "MeetingActivity";

    /**
     * Registered on the websocket proxy in onCreate before connect is called, so connection
     * failures and disconnect reasons reach it.
     */
    private RoomConnectMessageReciver roomConnectMessageReciver;

    /**
     * For each state that changeBoardState handles, one of these six panel controllers is shown
     * and the other five are hidden. The whiteboard controller is created after the media bar
     * controller, and its init runs only once its hide listener is set.
     */
    private MeetingWBViewController1 meetingWBViewController;
    private MeetingRoomInfoController meetingRoomInfoController;
    private MeetingGridVideoViewController meetingGridVideoViewController;
    private MettingListVideoViewController meetingListVideoViewController;
    private MeetingScreenShareController meetingScreenShareController;
    private MeetingFileShareController1 meetingFileShareController;
    private MeetingCommentController1 meetingCommentController;

    /**
     * Shown in onCreate and dismissed by onJoinSuccess, or by onDestroy if the join never
     * completed.
     */
    private LoadingDialog loadingDialog;

    /**
     * Overlay text shown to viewers while someone else has paused screen sharing. The grid and
     * list switches, onStopShare and onResumeScreen hide it again.
     */
    private TextView hideView;
    /**
     * Created in onCreate, then released and set to null in doExit. This is why
     * onRequestPermissionsResult checks it for null.
     */
    private Medias medias;
    private MeetingMediaBarController meetingMediaBarController;
    /**
     * Taken from the conference's websocket proxy, so every controller and both message handlers
     * share the instance that receives the socket's media messages.
     */
    private MediaMessageReceiverManager mediaMessageReceiverManager;

    public static final int POPUPWINDOW_MARGINBOTTOM = 20;

    private View mediaViewBar;

    /**
     * The order matters: restore the globals, check the room data, inflate the layout, build the
     * controllers, register the handlers, and only then connect the socket.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Read before any restore, and written into openRoomData further down, so the intent's
        // value replaces any restored room code, even when the extra is missing and the value is
        // null.
        String roomCode = getIntent().getStringExtra("roomCode");

        // A saved state means the activity is being recreated, so the singletons are refilled from
        // the keys that onSaveInstanceState wrote. A new Conference replaces the current one, and
        // a proxy is created if that conference has none.
        if (savedInstanceState != null) {
            GlobalDatas.getInstance().conference = new Conference();
            GlobalDatas.getInstance().conference.openRoomData = (OpenRoomData) savedInstanceState.getSerializable("openRoomData");
            GlobalDatas.getInstance().conference.iwbData = (IWBData) savedInstanceState.getSerializable("iwbData");
            GlobalDatas.getInstance().userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            GlobalDatas.getInstance().applicationContext = getApplicationContext();
            DeviceRoomInfoConstants.get().setDeviceRoomInfo((DeviceRoomInfo) savedInstanceState.getSerializable("deviceRoomInfo"));
            if (GlobalDatas.getInstance().conference.wsProxy == null) {
                GlobalDatas.getInstance().conference.wsProxy = new MediaServerWSProxy(getApplicationContext());
            }
            DeviceLoginInfoConstance.get().setDeviceAuthorData((DeviceAuthorData) savedInstanceState.getSerializable("deviceAuthorData"));
            DeviceInfoConstants.get().setDeviceInfo((DeviceInfo) savedInstanceState.getSerializable("deviceInfo"));
            DeviceInfoConstants.get().setTargetCameraId(savedInstanceState.getString("targetCamera"));
            API.UT = savedInstanceState.getString("UT");
            API.UUID = savedInstanceState.getString("UUID");
        }
        String[] camerasName = CameraUtils.getCameraNames(this);
        DeviceInfoConstants.get().setCurrCameras(camerasName);          //初始化摄像头数据

        // Shown before the room check. If the check fails and the activity finishes, onDestroy
        // finds the dialog still showing and dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setLoadingTips(R.string.initing_room);
        loadingDialog.show();

        // With no room data, go back to WelcomeActivity and return before setContentView. Every
        // controller then stays null, and onDestroy's null check on the media bar controller
        // depends on that.
        if (GlobalDatas.getInstance().conference.openRoomData == null) {//进入Activity异常:
            // onCreate already runs on the UI thread, so runOnUiThread shows the toast
            // immediately.
            runOnUiThread(() -> {
                ToastUtils.get().showToast("请重新进入会议室", this);
            });
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
            finish();
            return;
        }
        GlobalDatas.getInstance().conference.openRoomData.roomCode = roomCode;

        Glide.with(this);
        BitmapCache.loadUI(this);
        // Must come before every findViewById call below.
        setContentView(R.layout.activity_meeting);

        hideView = findViewById(R.id.hide_view);
        //获取房间信息并初始化RoomInfoView
        meetingRoomInfoController = new MeetingRoomInfoController(this, findViewById(R.id.layout_room_info));
        meetingRoomInfoController.init();
        // Built from the room data and the user id and name in DeviceRoomInfoConstants. On
        // recreation, those came back through the restore block above.
        String wsUrl = GlobalDatas.getInstance().conference.openRoomData.get2ConnectWsUrl(DeviceRoomInfoConstants.get().deviceRoomInfo.userId, DeviceRoomInfoConstants.get().deviceRoomInfo.userName);
        // Covers a normal start. When a restore happened, the block above has already created the
        // proxy.
        if (GlobalDatas.getInstance().conference.wsProxy == null) {
            GlobalDatas.getInstance().conference.wsProxy = new MediaServerWSProxy(getApplicationContext());
        }
        mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
        //管理所有的音视频
        medias = new Medias(this, mediaMessageReceiverManager);
        medias.init();
        //视频列表
        meetingListVideoViewController = new MettingListVideoViewController(this, findViewById(R.id.layout_videolist), mediaMessageReceiverManager, medias);
        meetingListVideoViewController.init();
        //视频宫格
        meetingGridVideoViewController = new MeetingGridVideoViewController(this, (FrameLayout) findViewById(R.id.layout_videogrid), mediaMessageReceiverManager, medias);
        meetingGridVideoViewController.init();
        //屏幕分享view
        meetingScreenShareController = new MeetingScreenShareController(this, findViewById(R.id.layout_screenshare), medias, mediaMessageReceiverManager);
        meetingScreenShareController.init();
        meetingScreenShareController.setOnStartCommentCallback(this);
        //文件分享view
        meetingFileShareController = new MeetingFileShareController1(this, mediaMessageReceiverManager, GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver(), findViewById(R.id.layout_fileshare));
        // The lambda reads meetingMediaBarController when it runs, not now. It therefore relies on
        // that controller, created further down, existing by the time the callback fires. The
        // comment and whiteboard listeners work the same way.
        meetingFileShareController.setListener(hide -> {
            if (hide) {
                meetingMediaBarController.hideMediaBar();
            } else {
                meetingMediaBarController.showMediaBar1();
            }
        });
        meetingFileShareController.init();
        meetingCommentController = new MeetingCommentController1(this, mediaMessageReceiverManager, GlobalDatas.getInstance().conference.wsProxy.getCommentMessageReceiver(), findViewById(R.id.layout_comment));
        meetingCommentController.init();
        meetingCommentController.setListener(hide -> {
            if (hide) {
                meetingMediaBarController.hideMediaBar();
            } else {
                meetingMediaBarController.showMediaBar1();
            }
        });
        mediaViewBar = findViewById(R.id.layout_mediabar);
        this.meetingMediaBarController = new MeetingMediaBarController(this, mediaViewBar, medias, this.mediaMessageReceiverManager);
        meetingMediaBarController.init();

        // Starts the auto-hide of the bar right after init. onTouchEvent shows the bar on a press
        // and restarts the hide on release.
        meetingMediaBarController.startHideMediaBar();

        meetingMediaBarController.setInnerStateChangeListener(this);

        // Connection receiver: listens only to the addresses set in its constructor.
        roomConnectMessageReciver = new RoomConnectMessageReciver(this);
        GlobalDatas.getInstance().conference.wsProxy.addMessageReceiver(roomConnectMessageReciver);
        // One handler instance is added both to the media manager and to the file share receiver,
        // so board changes from either source pass through the same switch logic.
        BoardChangeMessageHandler boardChangeMessageHandler = new BoardChangeMessageHandler();
        mediaMessageReceiverManager.addMessageHandler(boardChangeMessageHandler);
        GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver().addMessageHandler(boardChangeMessageHandler);
        // This handler also lists onMainViewChange but leaves it to BoardChangeMessageHandler.
        mediaMessageReceiverManager.addMessageHandler(new JoinHubMessageHandler());
        meetingWBViewController = new MeetingWBViewController1(this, findViewById(R.id.layout_wb), mediaMessageReceiverManager);

        // The grid is sized from the full display size together with the size value the room info
        // controller reports.
        meetingRoomInfoController.setRoomInfoListener(size -> {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            meetingGridVideoViewController.setSize(point.x, point.y, size);
        });
        // Each signal quality update is logged and then shown by the room info controller.
        mediaMessageReceiverManager.setSignalQualityListener(quality -> {
            Log.d(TAG, "webRTCSignal net Quality:" + quality);
            meetingRoomInfoController.updateSignal(quality);
        });

        meetingWBViewController.setListener(hide -> {
            if (hide) {
                meetingMediaBarController.hideMediaBar();
            } else {
                meetingMediaBarController.showMediaBar1();
            }
        });
        meetingWBViewController.init();

        // Connects only after every receiver and handler is registered, so no early message
        // arrives before something can handle it.
        GlobalDatas.getInstance().conference.wsProxy.connect(wsUrl);
    }

    @Override
    protected void onPause() {
        // Writes "off" under app.whiteboard.onoff through SystemUtils while the activity is
        // paused; onResume writes "on" under the same key.
        SystemUtils.set("app.whiteboard.onoff", "off");
        super.onPause();
    }

    @Override
    protected void onResume() {
        SystemUtils.set("app.whiteboard.onoff", "on");
        super.onResume();
    }

    /**
     * The media bar controller is null only when onCreate returned early. In that case nothing is
     * released and doExit is skipped, which leaves the global conference as it was.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (meetingMediaBarController != null) {
            meetingMediaBarController.release();
            meetingWBViewController.release();
            meetingFileShareController.release();
            meetingCommentController.release();
            doExit();
        }
    }

    //退出
    public void doExit() {
        // Disconnects, then drops the proxy and replaces the conference with a fresh one, so the
        // next onCreate builds a new proxy. It needs the proxy and medias that onCreate set up;
        // onDestroy calls it only after those exist.
        GlobalDatas.getInstance().conference.wsProxy.disconnect();
        GlobalDatas.getInstance().conference.wsProxy = null;

        GlobalDatas.getInstance().conference.openRoomData = null;
        GlobalDatas.getInstance().conference = new Conference();
        medias.release();
        medias = null;
    }

    /**
     * Same as the three-argument form with isPut false. Only states 4, 5 and 6 pass isPut on to
     * the media bar.
     */
    private void changeBoardState(int state, boolean isLocalChange) {
        changeBoardState(state, isLocalChange, false);
    }

    /**
     * A remote change to the state the media bar already reports returns at once; a local change
     * always goes through and resends its board. For example, a remote board 2 while the bar is
     * already in state 4 calls changeBoardState(4, false) and stops here. Any state other than 1
     * to 6 does nothing after this check.
     */
    private void changeBoardState(int state, boolean isLocalChange, boolean isPut) {
        if (meetingMediaBarController.getCurrentState() == state && !isLocalChange) {
            return;
        }

        if (state == 1) {//宫格
            // Every branch pauses camera receptors before it shows its panel.
            medias.pauseCameraReceptors();
            meetingGridVideoViewController.show();
            meetingListVideoViewController.hide();
            meetingScreenShareController.hide();
            meetingWBViewController.hide();
            meetingFileShareController.hide();
            meetingCommentController.hide();

            meetingMediaBarController.changeToState(1, false);
            if (isLocalChange) {
                // Grid and list both report board 5, and a receiver maps board 5 back to list
                // (state 2). The grid layout therefore never reaches other participants.
                mediaMessageReceiverManager.requestChangeBoard(0, 5);
            }

            // Clears any leftover pause overlay. The whiteboard, screen share, file share and
            // comment branches leave it as it is.
            if (hideView != null && hideView.getVisibility() == View.VISIBLE) {
                hideView.setVisibility(View.GONE);
            }
        } else if (state == 2) {//列表
            medias.pauseCameraReceptors();
            meetingListVideoViewController.show();
            meetingGridVideoViewController.hide();
            meetingScreenShareController.hide();
            meetingWBViewController.hide();
            meetingFileShareController.hide();
            meetingCommentController.hide();

            meetingMediaBarController.changeToState(2, false);
            if (isLocalChange) {
                mediaMessageReceiverManager.requestChangeBoard(0, 5);
            }
            if (hideView != null && hideView.getVisibility() == View.VISIBLE) {
                hideView.setVisibility(View.GONE);
            }
        } else if (state == 4) {//白板
            medias.pauseCameraReceptors();
            meetingListVideoViewController.hide();
            meetingGridVideoViewController.hide();
            meetingScreenShareController.hide();
            meetingFileShareController.hide();
            meetingCommentController.hide();

            // The edit bar is made visible before the whiteboard itself is shown.
            meetingWBViewController.showEditBar();
            meetingWBViewController.show();
            meetingMediaBarController.changeToState(4, false, isPut);
            if (isLocalChange) {
                // Board code 2 matches the whiteboard case in BoardChangeMessageHandler and in the
                // onJoinHub handling.
                mediaMessageReceiverManager.requestChangeBoard(0, 2);
            }
        } else if (state == 3) {//屏幕分享
            medias.pauseCameraReceptors();
            meetingListVideoViewController.hide();
            meetingGridVideoViewController.hide();
            meetingWBViewController.hide();
            meetingFileShareController.hide();
            meetingCommentController.hide();

            meetingScreenShareController.show();

            meetingMediaBarController.changeToState(3, false);
            if (isLocalChange) {
                // Board code 1 makes receivers show screen sharing (state 3), or commented sharing
                // (state 6) when they join while comment page data exists.
                mediaMessageReceiverManager.requestChangeBoard(0, 1);
            }

        } else if (state == 5) {//文件分享
            medias.pauseCameraReceptors();
            meetingListVideoViewController.hide();
            meetingGridVideoViewController.hide();
            meetingScreenShareController.hide();
            meetingWBViewController.hide();
            meetingCommentController.hide();

            meetingFileShareController.show();
            meetingMediaBarController.changeToState(5, false, isPut);
            if (isLocalChange) {
                // Board code 10 is decoded by receivers as file sharing (state 5).
                mediaMessageReceiverManager.requestChangeBoard(0, 10);
            }
        } else if (state == 6) {//屏幕分享 带评论
            medias.pauseCameraReceptors();
            meetingListVideoViewController.hide();
            meetingGridVideoViewController.hide();
            meetingScreenShareController.hide();
            meetingWBViewController.hide();
            meetingFileShareController.hide();

            // State 6 sends no board request. For local comments, onStartComment sends
            // requestStartComment instead.
            meetingCommentController.show();
            meetingMediaBarController.changeToState(6, false, isPut);
        }
    }

    /**
     * Both overloads come from the media bar's state listener and pass straight through to
     * changeBoardState.
     */
    @Override
    public void onVideoStateChange(int state, boolean isLocalChange) {
        changeBoardState(state, isLocalChange);
    }

    @Override
    public void onVideoStateChange(int state, boolean isLocalChange, boolean isPut) {
        changeBoardState(state, isLocalChange, isPut);
    }

    @Override
    public void onMeaseared(int height) {
        meetingWBViewController.setBottomBarHeight(height);
        meetingFileShareController.setBottomBarHeight(height);
        meetingCommentController.setBottomBarHeight(height);
    }

    @Override
    public void onBarStateChange(boolean show) {
        if (show) {
            meetingWBViewController.adjustBar(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, meetingMediaBarController.getBarHeight(), true);
            meetingFileShareController.adjustBar(meetingMediaBarController.getBarHeight());
            meetingCommentController.adjustBar(meetingMediaBarController.getBarHeight());
        } else {
            meetingWBViewController.adjustBar(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, true);
            meetingFileShareController.adjustBar(0);
            meetingCommentController.adjustBar(0);
        }
    }

    @Override
    public void onJoinSuccess() {
        //关闭加载对话框
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onStopShare() {
        if (hideView != null && hideView.getVisibility() == View.VISIBLE) {
            hideView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onRequestShare() {
        return true;
    }

    @Override
    public void onStartComment(final String screenPageData) {
        mediaMessageReceiverManager.requestStartComment();
        meetingCommentController.changeCommentWithLocalPage("");
        meetingCommentController.setPageBgImage(screenPageData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeBoardState(6, false);
            }
        });
    }

    // Medias.requestOpenCamera asks for the camera and mic with request code 1; once both are
    // granted the devices are probed and the signal requested.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && medias != null && grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            medias.requestOpenCamera();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * JoinHubMessageReceiver
     */
    private class JoinHubMessageHandler extends MessageHandler {

        /**
         * The actions listed here are the ones handlerMessage tests for.
         */
        public JoinHubMessageHandler() {
            handleredAction.add("onJoinHub");
            handleredAction.add("startCommentInScreen");
            handleredAction.add("stopCommentInScreen");
            handleredAction.add("onMainViewChange");
            handleredAction.add("onAdminChange");
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_ONCANCELMAINVIEW);
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_ONSILIENSE);
        }

        @Override
        public boolean handlerMessage(HandlerMessage handlerMessage) {
            // On joining, the server's current board is mapped to a local state: 2 becomes
            // whiteboard (4), 10 becomes file share (5), 5 becomes list (2), and 1 becomes
            // commented share (6) if the comment receiver holds screen page data, otherwise screen
            // share (3). Any other board falls back to list.
            if (handlerMessage.action.equals("onJoinHub")) {
                if (mediaMessageReceiverManager.getCurrentBoard() == 2) {//进会之前处于白板状态
                    runOnUiThread(() -> {
                        changeBoardState(4, false);
                    });
                } else if (mediaMessageReceiverManager.getCurrentBoard() == 10) {//进会之前处于文件共享状态
                    runOnUiThread(() -> {
                        changeBoardState(5, false);
                    });
                } else if (mediaMessageReceiverManager.getCurrentBoard() == 5) {//进会之前处于列表状态
                    runOnUiThread(() -> {
                        changeBoardState(2, false);
                    });
                } else if (mediaMessageReceiverManager.getCurrentBoard() == 1) {
                    //处于屏幕共享状态
                    if (GlobalDatas.getInstance().conference.wsProxy.getCommentMessageReceiver().getScreenPageData() != null) {
                        // Runs on the message thread before the switch to state 6 is posted.
                        meetingCommentController.changeCommentWithRemotePage();
                        runOnUiThread(() -> {
                            changeBoardState(6, false);
                        });
                    } else {
                        runOnUiThread(() -> {
                            changeBoardState(3, false);
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        changeBoardState(2, false);
                    });
                }

                // Posted after the board switch, so it runs after the switch whichever thread
                // delivered the message. It repeats the mute toast and restores the pause overlay
                // for a late joiner.
                runOnUiThread(() -> {
                    if (mediaMessageReceiverManager.isKeepSilence()) {
                        ToastUtils.get().showToast("主持人已将全体成员静音", MeetingActivity.this);
                    }
                    if (mediaMessageReceiverManager.isScreenPause()) {
                        hideView.setVisibility(View.VISIBLE);
                        String name = mediaMessageReceiverManager.checkName(mediaMessageReceiverManager.getCurrentBoardOptUserId());
                        // Falls back to a generic sharer text when no name is found for the user
                        // who owns the current board.
                        hideView.setText(name == null ? "共享者暂停了屏幕共享" : name + "暂停了屏幕共享");
                        if (meetingWBViewController != null) {
                            meetingWBViewController.hideEditBar();
                        }
                    } else {
                        hideView.setVisibility(View.GONE);
                    }

                });
            } else if (handlerMessage.action.equals("startCommentInScreen")) {// 屏幕共享带评论
                // A remote start of commenting resets the comment panel to a local page and
                // switches to state 6 without reporting back.
                meetingCommentController.changeCommentWithLocalPage("");
                runOnUiThread(() -> {
                    changeBoardState(6, false);
                });
            } else if (handlerMessage.action.equals("stopCommentInScreen")) {// 屏幕共享结束评论
                runOnUiThread(() -> {
                    changeBoardState(3, false);
                });
            } else if (handlerMessage.action.equals("onAdminChange")) {//被设置为主持人 或切换主持人
                // When this device is now admin, data is a map whose lastAdmin entry names the
                // previous admin; an empty entry gives the admin-left message instead. When it is
                // not admin, onceAdmin is unboxed from the map, and only when it is true is the
                // newAdmin user announced.
                if (mediaMessageReceiverManager.isAdmin()) {
                    runOnUiThread(() -> {
                        String resultJson = (String) ((HashMap) handlerMessage.data).get("lastAdmin");
                        String msString;
                        if (TextUtils.isEmpty(resultJson)) {
                            msString = "主持人离开会议,您已成为主持人";
                        } else {
                            msString = resultJson + "已将主持人权限交给你";
                        }
                        AlertDialog alertDialog = new AlertDialog(MeetingActivity.this, "您已成为主持人", msString, null);
                        alertDialog.setOkText("知道了");
                        alertDialog.hideCancel();
                        alertDialog.show();
                    });
                } else {
                    Map map = (HashMap) handlerMessage.data;
                    boolean onceAdmin = (Boolean) map.get("onceAdmin");
                    if (onceAdmin) {
                        MediaUser admin = (MediaUser) map.get("newAdmin");
                        runOnUiThread(() -> {
                            AlertDialog alertDialog = new AlertDialog(MeetingActivity.this, "切换主持人", admin.name + " 已经成为新的主持人", null);
                            alertDialog.setOkText("知道了");
                            alertDialog.hideCancel();
                            alertDialog.show();
                        });
                    }
                }
            } else if (!handlerMessage.action.equals("onMainViewChange")) { //主会场变更由BoardChangeMessageHandler处理
                if (handlerMessage.action.equals(mediaMessageReceiverManager.HANDLERMSG_ONCANCELMAINVIEW)) {//被取消设置为主会场
                    // The data is a boolean, and the toast is shown only when it is true.
                    boolean isAdmin = (boolean) handlerMessage.data;
                    runOnUiThread(() -> {
                        if (isAdmin == true) {
                            ToastUtils.get().showToast("主持人已将您的主会场取消", MeetingActivity.this);
                        }
                    });
                } else if (handlerMessage.action.equals(mediaMessageReceiverManager.HANDLERMSG_ONSILIENSE)) {// 设置全体静音
                    // Only non-admins are told that everyone has been muted.
                    if (!mediaMessageReceiverManager.isAdmin()) {//非主持人
                        runOnUiThread(() -> {
                            ToastUtils.get().showToast("主持人已将全体成员静音", MeetingActivity.this);
                        });
                    }
                }
            }

            return false;
        }
    }

    private class BoardChangeMessageHandler extends MessageHandler {
        /**
         * Covers board switches, the share grant, main-view changes and the pause and resume of
         * screen sharing.
         */
        public BoardChangeMessageHandler() {
            handleredAction.add("onBoard_change");
            handleredAction.add("onStartSpeaking");
            handleredAction.add("onBoard_change");
            handleredAction.add("onMainViewChange");//设置主会场
            handleredAction.add("onPauseScreen");
            handleredAction.add("onResumeScreen");
        }

        @Override
        public boolean handlerMessage(HandlerMessage handlerMessage) {
            //切换会议模式
            if (handlerMessage.action.equals("onBoard_change")) {//其它人切换模式
                // The data is the board code, mapped as 1 to screen share (3), 2 to whiteboard
                // (4), 10 to file share (5) and 5 to list (2). Other codes are ignored.
                int boardState = (Integer) handlerMessage.data;
                if (boardState == 1) {//屏幕共享
                    runOnUiThread(() -> {
                        changeBoardState(3, false);
                    });
                } else if (boardState == 2) {//白板
                    runOnUiThread(() -> {
                        changeBoardState(4, false);
                    });
                } else if (boardState == 10) {//文件共享
                    runOnUiThread(() -> {
                        changeBoardState(5, false);
                    });
                } else if (boardState == 5) {//列表
                    runOnUiThread(() -> {
                        changeBoardState(2, false);
                    });
                }
            } else if (handlerMessage.action.equals("onStartSpeaking")) {// 获得了共享权限
                runOnUiThread(() -> {
                    // Being granted the right to share switches to the file share state.
                    changeBoardState(5, false);
                });
            } else if (handlerMessage.action.equals("onMainViewChange")) {// 设置主会场
                runOnUiThread(() -> {
                    // After the optional notice, grid and list both go through changeBoardState(2,
                    // false). Because of the early return there, only grid actually changes, to
                    // list; list stays as it is.
                    if (mediaMessageReceiverManager.isMainView(mediaMessageReceiverManager.getSelfMediaUser())) {//被设置为主会场
                        AlertDialog alertDialog = new AlertDialog(MeetingActivity.this, null, "您已被主持人设为主会场", null);
                        alertDialog.setOkText("知道了");
                        alertDialog.hideCancel();
                        alertDialog.show();
                    }
                    if (meetingMediaBarController.getCurrentState() == 2 || meetingMediaBarController.getCurrentState() == 1) {
                        changeBoardState(2, false);
                    }
                });
            } else if (handlerMessage.action.equals("onPauseScreen")) {// 屏幕共享 暂停
                String nickName = (String) handlerMessage.data;
                runOnUiThread(() -> {
                    // The sharer does not see its own pause overlay. Viewers get the overlay, and
                    // the whiteboard, comment and file panels are put away.
                    if (!mediaMessageReceiverManager.isBoardOwner()) {
                        hideView.setVisibility(View.VISIBLE);
                        hideView.setText(nickName + "暂停了屏幕共享");
                        if (meetingWBViewController != null) {
                            meetingWBViewController.hideEditBar();
                        }
                        if (meetingWBViewController != null) {
                            meetingWBViewController.putAway();
                        }
                        if (meetingCommentController != null) {
                            meetingCommentController.putAway();
                        }
                        if (meetingFileShareController != null) {
                            meetingFileShareController.putAway();
                        }
                    }
                });
            } else if (handlerMessage.action.equals("onResumeScreen")) {// 屏幕共享 继续
                runOnUiThread(() -> {
                    // Hides the overlay for everyone, sharer included.
                    hideView.setVisibility(View.GONE);
                });
            }
            return false;
        }
    }

    /**
     * Turns socket connection events into user-facing dialogs and exits.
     */
    private class RoomConnectMessageReciver extends WSMessgeReceiver {
        private Activity context;

        /**
         * The dialog cannot be cancelled and offers only the "got it" button; its result callback
         * calls onBackPressed to leave the meeting.
         */
        private void showDialog(String title, String msg) {
            context.runOnUiThread(() -> {
                AlertDialog alertDialog = new AlertDialog(MeetingActivity.this, title, msg, result -> context.onBackPressed());
                alertDialog.setCancelAble(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.hideConfirm();
                alertDialog.setCancelText("知道了");
                alertDialog.show();
            });
        }

        @Override
        public boolean onMessage(WSMessage wsMessage) {
            if (wsMessage.address.equals("/ws_connected")) {

            } else if (wsMessage.address.equals("/ws_connect_failed")) {//进会失败
                //提示后退出会议
                showDialog("进入会议室失败!", "请重新进入会议室");
            } else if (wsMessage.address.equals("/ws_disconnected")) {
                // Each disconnect reason maps to its own message; any reason not matched below
                // gets the generic reconnect dialog.
                String reason = (String) wsMessage.body.get("reason");
                if ("kill_off".equals(reason)) {//断开连接 主持人踢出
                    showDialog(null, "您已被主持人移出会议");
                } else if ("forbidden".equals(reason)) {
                    showDialog(null, "您已被主持人移出会议，无法加入会议");
                } else if ("err_room_full".equals(reason)) {
                    showDialog("加入会议室失败", "抱歉,会议室人数已满!");
                } else if ("hub_stoped".equals(reason)) {//断开连接 会议关闭
                    //3秒后退出
                    runOnUiThread(() -> {
                        ToastUtils.get().showToast("会议室已关闭", MeetingActivity.this);
                        new Handler().postDelayed(() -> {
                            onBackPressed();
                        }, 3000);
                    });
                } else if ("self_disconnect".equals(reason)) {//断开连接 本地结束会议
                    // A disconnect started locally finishes the activity directly, with no dialog.
                    finish();
                } else if ("err_room_lock".equals(reason)) {//进会错误 会议锁定
                    showDialog("会议锁定", "会议已锁定，如需加入请联系主持人");
                } else {
                    showDialog("连接已断开,请重连!", "请重新进入会议");
                }
            } else if (wsMessage.address.equals("onJoinHub")) {

            }
            return false;
        }

        public RoomConnectMessageReciver(Activity context) {
            this.context = context;
            // Only these three addresses are subscribed, matching the branches tested in
            // onMessage.
            setRecieveAddresses(new String[]{"/ws_connected", "/ws_disconnected", "/ws_connect_failed"});
        }
    }

    /**
     * Implements the media bar's exit confirmation callbacks with empty bodies.
     */
    private class OnConferenceStateCallback implements MeetingMediaBarController.OnSureConferenceExit {

        @Override
        public void onConferenceExit() {
        }

        @Override
        public void onConferenceDissmiss() {

        }

        @Override
        public void onCloudWhiteboadExit() {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("openRoomData", GlobalDatas.getInstance().conference.openRoomData);
        outState.putSerializable("iwbData", GlobalDatas.getInstance().conference.iwbData);
        outState.putSerializable("userInfo", GlobalDatas.getInstance().userInfo);
        outState.putSerializable("deviceRoomInfo", DeviceRoomInfoConstants.get().deviceRoomInfo);
        outState.putSerializable("deviceAuthorData", DeviceLoginInfoConstance.get().getDeviceAuthorData());
        outState.putSerializable("deviceAuthorData", DeviceLoginInfoConstance.get().getDeviceAuthorData());
        outState.putSerializable("deviceInfo", DeviceInfoConstants.get().deviceInfo);
        outState.putString("targetCamera", DeviceInfoConstants.get().getTargetCameraId());
        outState.putString("UT", API.UT);
        outState.putString("UUID", API.UUID);
        super.onSaveInstanceState(outState);
    }

    public static void showPopWindowInCenter(PopupWindow popupWindow, View view, View anchorView, int padding, int marginBottom) {
        // The window is placed at absolute screen coordinates from calculatePopWindowPos, with no
        // gravity applied.
        int[] leftTop = calculatePopWindowPos(anchorView, view, padding, marginBottom);
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, leftTop[0], leftTop[1]);
    }


    /**
     * Uses the popup's own width and height rather than measuring content. For example, an anchor
     * at x 100 and 200 wide, with an 80-wide popup, gives a left of 100 + 100 - 40 = 160, and a
     * top of anchor y minus marginBottom minus the popup height.
     */
    public static void showPopWindowInCenter(PopupWindow popupWindow, View anchorView, int padding, int marginBottom) {
        int[] leftTop = new int[2];
        int[] anchorloc = new int[2];

        anchorView.getLocationOnScreen(anchorloc);
        int widthAnc = anchorView.getWidth();
        int heightAnc = popupWindow.getHeight();
        int widthPop = popupWindow.getWidth();
        leftTop[0] = anchorloc[0] + widthAnc / 2 - widthPop / 2;
        leftTop[1] = anchorloc[1] - marginBottom - heightAnc;
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, leftTop[0], leftTop[1]);
    }


    public static int[] calculatePopWindowPos(View anchorView, View contentView, int padding, int marginBottom) {
        // Measures the content with unspecified specs, centres it on the anchor's width, and keeps
        // it 10 px inside the screen width from PointScaleUtil. For example, an anchor at x 20, 40
        // wide, with 100-wide content gives -10, clamped to 10. On a 1920 screen, an anchor at
        // 1880 gives 1850, and 1850 + 100 reaches 1910, so it becomes 1920 - 100 - 10 = 1810. The
        // top sits marginBottom above the anchor.
        final int windowPos[] = new int[2];
        final int anchorLoc[] = new int[2];
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getWidth();
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int contentWidth = contentView.getMeasuredWidth();
        final int contentHeight = contentView.getMeasuredHeight();

        // 水平居中于锚点，并与屏幕左右边缘保持10像素间距
        windowPos[0] = anchorLoc[0] + anchorHeight / 2 - contentWidth / 2;
        if (windowPos[0] < 10) {
            windowPos[0] = 10;
        } else if (windowPos[0] + contentWidth >= PointScaleUtil.SCREEN_WDITH - 10) {
            windowPos[0] = PointScaleUtil.SCREEN_WDITH - contentWidth - 10;
        }
        windowPos[1] = anchorLoc[1] - marginBottom - contentHeight;
        return windowPos;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            meetingMediaBarController.showMediaBar();
            meetingGridVideoViewController.selectedPageBtn();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            meetingMediaBarController.startHideMediaBar();
            meetingGridVideoViewController.startHidePageBtn();
        }
        return super.onTouchEvent(event);
    }
}
