/*
 * Runs the whiteboard screen of a meeting. It connects the toolbar, the eraser menu, the "more"
 * popup and the page controls found in rootView to an FSurfaceViewWhiteboard, and links that view
 * to a single FPageManager and to the websocket whiteboard sender and receiver. init must run
 * before any other method, because it creates the page manager, the message handlers and the
 * popups the rest of the code uses. Local clicks either change the view directly or become
 * requests through whiteboardMessageSender or the media lock calls. Page events arrive through the
 * FPageStateListener callbacks, and remote messages through the inner WhiteboardUIMessageHandler,
 * which posts its UI work to the main thread. Saving renders every page to PNG on a pool thread,
 * uploads the files and then shows a share code.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnolix.common.utils.PlatformUtils;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageReceiver;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.dialog.AlertDialog;
import com.selnolix.tvapp.dialog.LoadingDialog;
import com.selnolix.tvapp.dialog.ShareCodeDialog;
import com.selnolix.tvapp.popuwindow.PopuWindowPageList;
import com.selnolix.tvapp.popuwindow.PopupWindowPencil;
import com.selnolix.tvapp.view.CircleView;
import com.selnolix.utils.ToastUtils;
import com.selnolix.whiteboard.ErrorToast;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDrawPic;
import com.selnolix.whiteboard.action.FActionStateChangeListener;
import com.selnolix.whiteboard.background.FBackgroundColorDrawable;
import com.selnolix.whiteboard.config.WhiteConfig;
import com.selnolix.whiteboard.dialog.FileAndPathSelectDialog;
import com.selnolix.whiteboard.gesture.FGestureDispacher;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.request.UploadFileRequest;
import com.selnolix.whiteboard.network.request.UploadFilesForQrCodeRequest;
import com.selnolix.whiteboard.network.request.UploadLocalFileRequest;
import com.selnolix.whiteboard.network.response.NetworkResponseData;
import com.selnolix.whiteboard.network.response.ResponseData;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.remote.WhiteboardMessageHandler;
import com.selnolix.whiteboard.utils.ExcutorPool;
import com.selnolix.whiteboard.view.fragment.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 管理白板UI
 */
public class MeetingWBViewController implements FPageManager.FPageStateListener, FActionStateChangeListener, FGestureDispacher.GestureStateChangeListener, View.OnClickListener {
    private static final int HANDLERMSG_HIDEMEDIABAR = 1;

    public static final String TAG = "MeetingWBViewController";
    GridLayout colorGridLayout;
    /**
     * These tool constants are stored in lastActionType and compared in setActionItemSelected to
     * choose the highlighted icon. They are separate from the numbers passed to
     * whiteboard.setTouch2ActionState: the rubber tool is 2 here, but the touch state it selects
     * is 1.
     */
    private static int ACTION_TYPE_PENCIL = 0;
    private static int ACTION_TYPE_FLUORESCENT = 1;
    private static int ACTION_TYPE_RUBBER = 2;
    private static int ACTION_TYPE_DRAG = 3;

    /**
     * The pencil click reads this to decide whether to reset or restore pen settings. The more
     * popup's dismiss listener reads it to restore the tool highlight.
     */
    private int lastActionType = ACTION_TYPE_PENCIL;  //正在编辑的动作类型(铅笔, 荧光笔, 拖动, 橡皮擦)
    private StringBuffer stringBuffer = new StringBuffer();
    private FSurfaceViewWhiteboard whiteboard;
    PopupWindow morePopupWindow = null;
    private FragmentActivity activity;
    private View rootView;
    private View wbEdit;
    private View pageLayout;
    private View rubbLayout;
    private View moreLayout;
    private View actionLayout;
    private View actionBarCollapse;
    private View actionBarPencil;
    private View actionBarFluorescent;
    private View actionBarRubber;
    private View actionBarDrag;
    private View actionBarImage;          //插入图片
    private View actionBarMore;
    private View actionBarUndo;
    private View actionBarRecovery;
    private TextView textViewPageNumber;
    private View actionBarPageNew;
    private View actionBarPageLeft;
    private View actionBarPageRight;
    private View actionBarPageChangeSide;
    private View wbActionBar;
    /**
     * True while the page controls are on their starting side. changePageSide reads the old value
     * to choose left or right alignment and then flips it.
     */
    private boolean sideRight = true;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

        }
    };
    /**
     * Makes repeated show and hide calls do nothing. It also limits the unlock toast to times when
     * the board is visible.
     */
    private boolean isShow = false;

    private View actionBarBg;
    private View actionBarNote;
    private View actionBarLock;
    private View actionBarUnLock;
    private View actionBarSave;
    private View rubberRecterasure;
    private View rubberLineerasure;
    private View rubberClearAll;
    private View viewLockIwb;
    private PopupWindow rubberPopu;
    /**
     * Set through setBottomBarHeight and passed to adjustBar by hideEditBar. There, 0 selects the
     * full-width layout and any other value lifts the bar by that many pixels plus 8.
     */
    private int bottomHeight;
    PopupWindowPencil pencilPopupWindow = null;
    /**
     * The one page manager shared by the whiteboard view, the page list popup, the sender and both
     * message handlers. initWhiteboard creates it and nothing in this class replaces it later.
     */
    private FPageManager remotePageManager;
    private WhiteboardMessageSender whiteboardMessageSender;
    private MediaMessageReceiverManager mediaMessageReceiverManager; //获取音视频房间的信息
    private PopuWindowPageList popuWindowPageList;                   //对话框PopupWindow（列出所有页面的列表）
    private LoadingDialog progressDialog;

    /**
     * The constructor only keeps references and looks up no views. init must be called before
     * show, hide, the click handlers or any callback, because they all read fields that init
     * fills.
     */
    public MeetingWBViewController(FragmentActivity activity, View rootView, MediaMessageReceiverManager mediaMessageReceiverManager) {
        this.activity = activity;
        this.rootView = rootView;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
    }

    /**
     * The call order matters. initViews finds the whiteboard view that initWhiteboard needs.
     * initPopupWindow needs remotePageManager and whiteboardMessageSender from initWhiteboard.
     * initEvent comes last because it sets listeners on actionBarBg and actionBarSave, which exist
     * only after initPopupWindow inflates the more layout.
     */
    public void init() {

        progressDialog = new LoadingDialog(activity);
        initViews();
        initWhiteboard();
        initPopupWindow();
        initEvent();
    }

    /**
     * Finds the toolbar views, sets their icons and click targets, and builds the eraser menu
     * content. Most buttons route through onClick by view id. The new page and change side buttons
     * get field listeners instead, which changePageSide later swaps between them.
     */
    private void initViews() {
        whiteboard = (FSurfaceViewWhiteboard) rootView.findViewById(R.id.whiteboard_view);
        wbEdit = rootView.findViewById(R.id.wb_edit);
        pageLayout = rootView.findViewById(R.id.wb_actionbar_page_ly);
        actionLayout = rootView.findViewById(R.id.action_layout);
        wbActionBar = rootView.findViewById(R.id.layout_wb_actionbar);

        actionBarCollapse = rootView.findViewById(R.id.wb_actionbar_collapse);
        // The bar starts expanded, so the collapse icon is shown here, the same icon that
        // showEditBar sets.
        actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
        actionBarCollapse.setOnClickListener(this);

        actionBarPencil = rootView.findViewById(R.id.wb_actionbar_pencil);
        actionBarPencil.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_pencil);
        actionBarPencil.setOnClickListener(this);

        actionBarFluorescent = rootView.findViewById(R.id.wb_actionbar_fluorescent);
        actionBarFluorescent.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_fluorescent);
        actionBarFluorescent.setOnClickListener(this);

        actionBarRubber = rootView.findViewById(R.id.wb_actionbar_rubber);
        actionBarRubber.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_rubber);
        actionBarRubber.setOnClickListener(this);

        actionBarDrag = rootView.findViewById(R.id.wb_actionbar_drag);
        actionBarDrag.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_drag);
        actionBarDrag.setOnClickListener(this);

        // The image and more buttons get their click handlers in initEvent, not here.
        actionBarImage = rootView.findViewById(R.id.wb_actionbar_image);
        actionBarImage.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_image);

        actionBarMore = rootView.findViewById(R.id.wb_actionbar_more);
        actionBarMore.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_more);

        actionBarUndo = rootView.findViewById(R.id.wb_actionbar_undo);
        actionBarUndo.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_undo);
        actionBarUndo.setOnClickListener(this);

        actionBarRecovery = rootView.findViewById(R.id.wb_actionbar_recovery);
        actionBarRecovery.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_recovery);
        actionBarRecovery.setOnClickListener(this);

        actionBarPageNew = rootView.findViewById(R.id.wb_actionbar_new);
        actionBarPageNew.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_newpage);
        // The button uses newPageClick rather than this, so changePageSide can move the same
        // listener object to the other button.
        actionBarPageNew.setOnClickListener(newPageClick);

        actionBarPageLeft = rootView.findViewById(R.id.wb_actionbar_left);
        actionBarPageLeft.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_prepage);
        actionBarPageLeft.setOnClickListener(this);

        actionBarPageRight = rootView.findViewById(R.id.wb_actionbar_right);
        actionBarPageRight.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_nextpage);
        actionBarPageRight.setOnClickListener(this);

        actionBarPageChangeSide = rootView.findViewById(R.id.wb_actionbar_changeside);
        actionBarPageChangeSide.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_changeside);
        actionBarPageChangeSide.setOnClickListener(changeSideClick);

        textViewPageNumber = (TextView) rootView.findViewById(R.id.wb_actionbar_pagenumber);
        textViewPageNumber.setOnClickListener(this);

        // Inflated without a parent. toggleRubberPopu reuses this one view as the content of every
        // eraser PopupWindow it builds.
        rubbLayout = LayoutInflater.from(activity).inflate(R.layout.layout_wb_pw_rubber_three, null);

        rubberRecterasure = rubbLayout.findViewById(R.id.whiteboard_rubber_1);
        rubberLineerasure = rubbLayout.findViewById(R.id.whiteboard_rubber_2);
        rubberClearAll = rubbLayout.findViewById(R.id.whiteboard_rubber_3);

        rubberRecterasure.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_rubber);
        ((TextView) rubberRecterasure.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_1);
        rubberLineerasure.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_rubber2);
        ((TextView) rubberLineerasure.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_2);
        rubberClearAll.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_rubber3);
        ((TextView) rubberClearAll.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_3);
        // Touch state 1 is also what toggleRubberPopu selects by default when the menu opens.
        // Choosing either option marks only that option selected and closes the menu.
        rubberRecterasure.setOnClickListener((v) -> {
            whiteboard.setTouch2ActionState(1);
            rubberRecterasure.setSelected(true);
            rubberLineerasure.setSelected(false);
            if (rubberPopu != null && rubberPopu.isShowing()) {
                rubberPopu.dismiss();
            }
        });
        rubberLineerasure.setOnClickListener((v) -> {
            whiteboard.setTouch2ActionState(2);
            rubberLineerasure.setSelected(true);
            rubberRecterasure.setSelected(false);
            if (rubberPopu != null && rubberPopu.isShowing()) {
                rubberPopu.dismiss();
            }
        });
        // Both option highlights are cleared right away, before confirmation. On confirm, an
        // action of type 6 is generated on the current page and its start, doing and finish steps
        // run back to back with null data. Touch state then returns to 0, the state the pencil and
        // highlighter also set.
        rubberClearAll.setOnClickListener(
                (v) -> {
                    rubberLineerasure.setSelected(false);
                    rubberRecterasure.setSelected(false);
                    AlertDialog alertDialog = new AlertDialog(activity, "清除白板", "确定清除白板中的所有内容？", (confirmed) -> {
                        if (confirmed) {
                            FAction action = whiteboard.getPage().generateAction(6);
                            action.start(null);
                            action.doing(null);
                            action.finish(null);
                            whiteboard.setTouch2ActionState(0);
                        }
                    });
                    alertDialog.setOkText("确定");     //按钮上文字
                    alertDialog.setCancelText("取消");
                    alertDialog.show();

                }
        );


        // updateWBLockState and the lock and unlock message branches switch this overlay between
        // VISIBLE and GONE. While it is visible it covers the board.
        viewLockIwb = rootView.findViewById(R.id.view_lockview);
        // 锁定遮罩拦截所有触摸事件
        viewLockIwb.setOnTouchListener((v, event) -> {
            return true;
        });
    }

    /**
     * Makes both the surface view and its container visible. Repeated calls do nothing while
     * isShow is true.
     */
    public void show() {
        if (!isShow) {
            whiteboard.setVisibility(View.VISIBLE);
            rootView.setVisibility(View.VISIBLE);
            isShow = true;
        }
    }

    /**
     * Also hides the page list popup so it does not stay on screen over a hidden board. The
     * surface view becomes INVISIBLE, while the container becomes GONE.
     */
    public void hide() {
        if (isShow) {
            popuWindowPageList.hide();
            whiteboard.setVisibility(View.INVISIBLE);
            rootView.setVisibility(View.GONE);
            isShow = false;
        }
    }

    /**
     * 初始化白板
     * 包括创建白板本地页管理器，绑定白板和页管理器
     */
    private void initWhiteboard() {
        Random random = new Random();
        // nextInt(26) returns 0..25, so each character is 'A' (65) through 'Z' (90). Three such
        // letters give one of 17,576 strings, for example "KQB", which is passed to FPageManager.
        char ch1 = (char) (random.nextInt(26) + 65);
        char ch2 = (char) (random.nextInt(26) + 65);
        char ch3 = (char) (random.nextInt(26) + 65);

        String localPageIndex = "";
        localPageIndex += ch1;
        localPageIndex += ch2;
        localPageIndex += ch3;
        remotePageManager = new FPageManager(localPageIndex);   //创建页管理器
        // The receiver comes from the global conference connection, so GlobalDatas must already
        // hold a conference with its wsProxy before init runs. Otherwise this line fails.
        WhiteboardMessageReceiver messageReceiver = GlobalDatas.getInstance().conference.wsProxy.getWhiteboardMessageReceiver();
        whiteboardMessageSender = new WhiteboardMessageSender(messageReceiver);
        // The whiteboard message handler gets the page manager, the sender and the view, so it can
        // apply incoming board messages to them. The UI handler below is added to the same
        // receiver after it.
        messageReceiver.addMessageHandler(new WhiteboardMessageHandler(remotePageManager, whiteboardMessageSender, whiteboard));
        WhiteboardUIMessageHandler whiteboardUIMessageHandler = new WhiteboardUIMessageHandler();
        messageReceiver.addMessageHandler(whiteboardUIMessageHandler);
        // Page changes made through the manager therefore also reach the sender. This controller
        // registers itself as a page listener only later, when onJoinIWB arrives.
        remotePageManager.addPageStateListener(whiteboardMessageSender);   //向页管理器remotePageManager中添加了页面状态监听器
        // The same UI handler instance is added to the media receiver manager too. One
        // handlerMessage method therefore serves actions from both channels.
        GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().addMessageHandler(whiteboardUIMessageHandler);
        whiteboard.setPageManager(remotePageManager);
    }

    /**
     * Sets click handlers for the items created in initPopupWindow and for the image and more
     * buttons. It must run after initPopupWindow.
     */
    private void initEvent() {
        // The more button toggles its popup and clears every tool highlight. The popup's dismiss
        // listener in toggleMoreLayout restores the highlight from lastActionType.
        actionBarMore.setOnClickListener((view) -> {
            this.toggleMoreLayout(view.getTop(), view.getLeft());
            actionBarMore.setSelected(!actionBarMore.isSelected());
            actionBarPencil.setSelected(false);
            actionBarDrag.setSelected(false);
            actionBarFluorescent.setSelected(false);
            actionBarRubber.setSelected(false);
        });
        actionBarBg.setOnClickListener((view) -> showChangeBgDialog());

        // The loading dialog stays up until RequestUploadRunnable dismisses it on the UI thread.
        // It does so in each of its outcomes: save failure, success, server error and network
        // failure.
        actionBarSave.setOnClickListener((view) -> {
            progressDialog.show();
            new RequestUploadRunnable("").start();
        });

        // A picker still visible from an earlier tap is dismissed before a new one is created, so
        // imageFileAndPathSelectDialog tracks one picker at a time. The chosen path goes to
        // ImageFileAndPathSelectListener.
        actionBarImage.setOnClickListener((v) -> {
            Log.d(TAG, "buttonInsertPic:::::click:::::");
            if (imageFileAndPathSelectDialog != null && imageFileAndPathSelectDialog.isVisible()) {
                imageFileAndPathSelectDialog.dismiss();
                imageFileAndPathSelectDialog = null;
            }
            imageFileAndPathSelectDialog = new FileAndPathSelectDialog();
            imageFileAndPathSelectDialog.setPathSelectedListener(new ImageFileAndPathSelectListener(activity));
            imageFileAndPathSelectDialog.setSelectType(1);
            imageFileAndPathSelectDialog.show(activity.getSupportFragmentManager(), "image");
        });
    }

    private FileAndPathSelectDialog imageFileAndPathSelectDialog;


    /**
     * Receives the chosen image path. It rejects files that are too large, and otherwise picks
     * local-first or server-first insertion depending on whether the websocket is connected.
     */
    private class ImageFileAndPathSelectListener implements BaseFragment.OnPathSelectedListener {

        private Activity activity;

        public ImageFileAndPathSelectListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPathSelected(String path) {
            File f = new File(path);
            // Files larger than 8,000,000 bytes get an error toast, posted through runOnUiThread.
            // File.length returns 0 for a missing path, so such a path is not rejected here.
            if (f.length() > 8000000L) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorToast.showError("插入图片大小必须小于8M", activity);
                    }
                });

            } else {
                // When offline, the picture action is created and finished at once with the local
                // path, and the pool task then uploads the file and records its URLs on the
                // graphic. When connected, nothing is drawn here: the pool task creates the action
                // itself and finishes it only after the server replies.
                if (!GlobalDatas.getInstance().conference.wsProxy.isConnect()) {
                    FAction action = remotePageManager.getSelectedPage().generateAction(21);
                    action.start(null);
                    action.doing(null);
                    action.finish(path);
                    ExcutorPool.submit(new UploadFileRunnable(path, (FActionDrawPic) action, true));

                } else {
                    ExcutorPool.submit(new UploadFileRunnable(path, null, false));

                }
            }

        }
    }

    /**
     * Runs on ExcutorPool and blocks on a synchronous request. Its two modes match the two
     * branches in onPathSelected, chosen by isLocalUpload.
     */
    private class UploadFileRunnable implements Runnable {
        private String filepath;
        private FActionDrawPic actionDrawPic;
        private boolean isLocalUpload = false;

        public UploadFileRunnable(String file, FActionDrawPic ac, boolean localUpload) {
            this.filepath = file;
            this.actionDrawPic = ac;
            this.isLocalUpload = localUpload;
        }

        @Override
        public void run() {

            // Connected mode: the picture action is started before the upload and finished with
            // the server's URL string from res.data when code is 0.
            if (!isLocalUpload) {
                FAction action = remotePageManager.getSelectedPage().generateAction(21);
                action.start(null);
                File imageFile = new File(filepath);
                UploadFileRequest uploadFileRequest = new UploadFileRequest(imageFile);
                ResponseData res = uploadFileRequest.syncRequest();
                if (res.code == 0) {
                    action.finish((String) res.data);
                } else {
                    // On failure the action is finished with an empty string and then removed from
                    // the action manager of the page selected at that moment.
                    action.finish("");
                    remotePageManager.getSelectedPage().getActionManager().removeAction(action);
                }
            } else {
                // On a pad device with no API.UT value, the upload is skipped. The picture drawn
                // from the local path is left as it is.
                if (PlatformUtils.isPadDevice() && (API.UT == null || API.UT.equals(""))) {
                    return;
                }
                // The graphic comes from the action finished earlier in onPathSelected. On a
                // successful upload, both its remote URL and its local path are set.
                FGraphicPic gp = this.actionDrawPic.getGraphicPic();
                File imageFile = new File(filepath);
                UploadLocalFileRequest uploadFileRequest = new UploadLocalFileRequest(imageFile, 1920, 1080);

                ResponseData res = uploadFileRequest.syncRequest();
                if (res.code == 0) {
                    gp.setRemoteUrl((String) res.data);
                    gp.setLocalUrl(filepath);
                }
            }
        }
    }

    /**
     * Builds one swatch cell for the background dialog: a rounded icon filled with bgStr, plus a
     * label. Tapping it applies bgStr as the view background and color as the page pen color,
     * sends both strings through the sender, and closes the dialog.
     */
    private View getBgView(WhiteConfig.WhiteBackgroundColor whiteBakcgroundColor, String bgStr, String color, String name, AlertDialog dialog, boolean hasBorder) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_wb_bg_color, null);
        View iconView = view.findViewById(R.id.wb_bg_color_icon);
        TextView textView = view.findViewById(R.id.wb_bg_color_text);
        textView.setText(name);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(5);
        int bera = Color.parseColor("#D9D9D9");
        // Without hasBorder the stroke uses the fill color, so the edge blends in. With it, a
        // #D9D9D9 grey edge is drawn. Color.parseColor throws IllegalArgumentException for strings
        // it cannot parse, so bgStr must be a valid color string.
        drawable.setStroke(2, !hasBorder ? Color.parseColor(bgStr) : bera);
        drawable.setColor(Color.parseColor(bgStr));
        iconView.setBackground(drawable);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // GridLayout needs its own LayoutParams type. The 30-pixel margin on each side spaces the
        // cells apart.
        GridLayout.LayoutParams columnParams = new GridLayout.LayoutParams(layoutParams);
        columnParams.rightMargin = 30;
        columnParams.topMargin = 30;
        columnParams.bottomMargin = 30;
        columnParams.leftMargin = 30;
        view.setLayoutParams(columnParams);
        view.setOnClickListener((v) -> {
            // changePenColor runs on the config entry before the view changes. The pen color is
            // then set on the page itself, while the pencil and highlighter buttons set it on the
            // view.
            whiteBakcgroundColor.changePenColor();
            FBackgroundColorDrawable d = new FBackgroundColorDrawable(Color.parseColor(bgStr));
            whiteboard.setBackgroundDrawable(d);                                             //设置背景
            whiteboard.getPage().setPaintColor(Color.parseColor(color));                  //设置笔色
            if (whiteboardMessageSender != null) {
                whiteboardMessageSender.requestChangeBG(bgStr, color);
            }
            dialog.dismiss();
        });

        return view;
    }

    /**
     * 显示背景选择面板
     */
    private void showChangeBgDialog() {
        // AlertDialog is used here only as a container. Both buttons are hidden and the callback
        // is empty, and each swatch click dismisses the dialog itself.
        AlertDialog dialog = new AlertDialog(activity, "更换背景", "", (isOk) -> {
        });
        dialog.hideConfirm();
        dialog.hideCancel();

        GridLayout gridLayout = (GridLayout) LayoutInflater.from(activity).inflate(R.layout.layout_wb_pw_bg, null);
        // Adds one cell per entry of WhiteConfig.getBackgroundList, in list order. Each swatch
        // gets this dialog so it can close it.
        for (WhiteConfig.WhiteBackgroundColor color : WhiteConfig.getBackgroundList()) {
            gridLayout.addView(getBgView(color, color.getBgColor(), color.getPenColor(), color.getName(), dialog, color.hasBorder()));
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        gridLayout.setLayoutParams(layoutParams);
        dialog.addView(gridLayout);
        dialog.show();
    }

    private void testDialog() {
        AlertDialog dialog = new AlertDialog(activity, "离开会议", "确认离开码？", (isOk) -> {
            if (isOk) {
                Log.i(TAG, "initEvent: " + isOk);
            }
            Toast.makeText(activity, "点击按钮" + isOk, Toast.LENGTH_LONG);
        });
        dialog.hideConfirm();
        dialog.setCancelText("取消");

        ImageView imageView = new ImageView(activity);
        Resources res = activity.getResources();
        imageView.setImageDrawable(res.getDrawable(R.drawable.qrcode));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, 300);
        layoutParams.setMargins(10, 10, 10, 10);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.RED);
        CircleView circleView = new CircleView(activity, null, Color.BLACK, 28);
        dialog.addView(imageView);
        dialog.show();
    }

    /**
     * Inflates the more popup content and finds its bg, note, lock, unlock and save items.
     * initEvent attaches listeners to some of these afterwards, so this must run first.
     */
    private void initPopupWindow() {
        moreLayout = LayoutInflater.from(activity).inflate(R.layout.layout_wb_pw_more, null);   //更多功能全局视图展示
        actionBarBg = moreLayout.findViewById(R.id.wb_actionbar_bg);
        actionBarBg.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_actionbar_bg);
        ((TextView) actionBarBg.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_bg);
        actionBarNote = moreLayout.findViewById(R.id.wb_actionbar_note);
        actionBarNote.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_actionbar_note);
        ((TextView) actionBarNote.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_note);
        actionBarLock = moreLayout.findViewById(R.id.wb_actionbar_lock);
        actionBarLock.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_wb_lock);
        ((TextView) actionBarLock.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_lock);
        actionBarLock.setOnClickListener(this);
        actionBarUnLock = moreLayout.findViewById(R.id.wb_actionbar_unlock);
        // Unlock starts hidden. updateWBLockState and the lock and unlock clicks decide which of
        // the two items is shown.
        actionBarUnLock.setVisibility(View.GONE);
        actionBarUnLock.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_wb_unlock);
        ((TextView) actionBarUnLock.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_unlock);
        actionBarUnLock.setOnClickListener(this);
        actionBarSave = moreLayout.findViewById(R.id.wb_actionbar_save);
        actionBarSave.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_actionbar_save);
        ((TextView) actionBarSave.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_save);

        // Highlights the pencil at startup, because lastActionType starts as ACTION_TYPE_PENCIL.
        // This needs the bar views that initViews found.
        setActionItemSelected(lastActionType);

        // Both popups depend on objects from initWhiteboard. The pencil popup acts on the
        // whiteboard view, and the page list is built over remotePageManager and the sender.
        pencilPopupWindow = new PopupWindowPencil(activity, whiteboard);
        popuWindowPageList = new PopuWindowPageList(this.remotePageManager, activity, whiteboardMessageSender);    //所有页面的PopupWindow

    }

    /**
     * Shows the pencil popup anchored at view, or hides it if it is already showing. Because the
     * pencil button calls this on every tap, a second tap closes it.
     */
    public void togglePencilWindow(View view) {
        if (pencilPopupWindow.isShow()) {
            pencilPopupWindow.hide();
        } else {
            pencilPopupWindow.show(view);
        }
    }
    private void hidePencilWindow() {
        pencilPopupWindow.hide();
    }

    /**
     * Each time it opens, a new PopupWindow is built around the same moreLayout. If one is already
     * showing, it is only dismissed.
     */
    private void toggleMoreLayout(int top, int left) {
        if (morePopupWindow != null && morePopupWindow.isShowing()) {
            morePopupWindow.dismiss();
        } else {
            morePopupWindow = new PopupWindow(moreLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The offsets depend on the more button's size. With a 60 by 60 button, the popup
            // moves 120 px left and 28 + 120 = 148 px up from the normal drop-down position below
            // the button.
            int heightPx = 28 + 2 * actionBarMore.getHeight();
            int widthPx = 2 * actionBarMore.getWidth();
            // Lock state is refreshed before showing, so the lock and unlock items match the
            // current admin and lock status.
            updateWBLockState();

            // Focusable and outside-touchable with a non-null background, so a tap outside closes
            // the popup and runs the dismiss listener below.
            morePopupWindow.setFocusable(true);
            morePopupWindow.setOutsideTouchable(true);
            morePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            morePopupWindow.showAsDropDown(actionBarMore, -widthPx, -heightPx);
            // On dismiss, the tool highlight is restored from lastActionType, undoing the clearing
            // done when the more button was clicked.
            morePopupWindow.setOnDismissListener(() -> {
                setActionItemSelected(lastActionType);
                this.actionBarMore.setSelected(false);

            });
        }


    }

    /*
        设置当前动作状态，并更新图标显示
     */
    public void setActionItemSelected(int actionType){
        // Each branch highlights exactly one of the four tool icons and clears the more icon. The
        // pencil and highlighter branches also set the fluorescent flag on every background config
        // entry, to false and true. The drag and rubber branches leave those flags alone, and any
        // other value changes nothing.
        if (actionType == ACTION_TYPE_PENCIL) {
            //更新图标状态
            this.actionBarDrag.setSelected(false);
            this.actionBarRubber.setSelected(false);
            this.actionBarFluorescent.setSelected(false);
            this.actionBarPencil.setSelected(true);
            this.actionBarMore.setSelected(false);
            for (WhiteConfig.WhiteBackgroundColor color : WhiteConfig.getBackgroundList()) {
                color.setIsFluorescent(false);
            }
        }
        else if (actionType == ACTION_TYPE_FLUORESCENT) {
            this.actionBarDrag.setSelected(false);
            this.actionBarRubber.setSelected(false);
            this.actionBarFluorescent.setSelected(true);
            this.actionBarPencil.setSelected(false);
            this.actionBarMore.setSelected(false);
            for (WhiteConfig.WhiteBackgroundColor color : WhiteConfig.getBackgroundList()) {
                color.setIsFluorescent(true);
            }
        }
        else if (actionType == ACTION_TYPE_DRAG) {
            this.actionBarDrag.setSelected(true);
            this.actionBarRubber.setSelected(false);
            this.actionBarFluorescent.setSelected(false);
            this.actionBarPencil.setSelected(false);
            this.actionBarMore.setSelected(false);

        } else if (actionType == ACTION_TYPE_RUBBER) {
            this.actionBarDrag.setSelected(false);
            this.actionBarRubber.setSelected(true);
            this.actionBarFluorescent.setSelected(false);
            this.actionBarPencil.setSelected(false);
            this.actionBarMore.setSelected(false);

        }
    }

    /**
     * The work is posted with runOnUiThread, so this callback can arrive from any thread.
     * Listeners move from the old page to the new one: this controller and the sender are taken
     * off the old page's action manager and its gesture listener is cleared, then the new page
     * gets the same set.
     */
    @Override
    public void onPageSelected(FPage page, boolean isFromLocal) {
        activity.runOnUiThread(() -> {
            // The cleanup is skipped when the view has no page yet.
            if (whiteboard.getPage() != null) {
                whiteboard.getPage().getActionManager().removeActionStateChangeListener(this);
                whiteboard.getPage().getActionManager().removeActionStateChangeListener(whiteboardMessageSender);
                whiteboard.getPage().getGestureDispacher().setGesstureStateChangeListener(null);
            }
            page.getGestureDispacher().setGesstureStateChangeListener(this);
            whiteboard.setPage(page);
            // Action listeners are added through whiteboard.getPage() only after setPage has been
            // given the new page.
            whiteboard.getPage().getActionManager().addActionStateChangeListener(this);
            whiteboard.getPage().getActionManager().addActionStateChangeListener(whiteboardMessageSender);


            // The manager's index is 0-based, so 1 is added for display. Selected index 2 of 5
            // pages shows 3/5.
            int pageIndex = remotePageManager.getSelectedPageIndex() + 1;
            int pageTotal = remotePageManager.getPageList().size();
            textViewPageNumber.setText(pageIndex + "/" + pageTotal);
        });

    }

    /**
     * Only the page counter changes. It is written directly on the main thread and posted with
     * runOnUiThread from any other thread, so the TextView is touched only on the UI thread.
     */
    @Override
    public void onNewPage(FPage page, boolean isFromLocal) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            int pageIndex = remotePageManager.getSelectedPageIndex() + 1;
            int pageTotal = remotePageManager.getPageList().size();
            textViewPageNumber.setText(pageIndex + "/" + pageTotal);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int pageIndex = remotePageManager.getSelectedPageIndex() + 1;
                    int pageTotal = remotePageManager.getPageList().size();
                    textViewPageNumber.setText(pageIndex + "/" + pageTotal);
                }
            });
        }
    }

    @Override
    public void onPageDelete(FPage page, boolean isFromLocal) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            int pageIndex = remotePageManager.getSelectedPageIndex() + 1;
            int pageTotal = remotePageManager.getPageList().size();
            textViewPageNumber.setText(pageIndex + "/" + pageTotal);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int pageIndex = remotePageManager.getSelectedPageIndex() + 1;
                    int pageTotal = remotePageManager.getPageList().size();
                    textViewPageNumber.setText(pageIndex + "/" + pageTotal);
                }
            });
        }
    }


    @Override
    public void onActionStart(FAction action, Object data) {

    }

    @Override
    public void onActionDoing(FAction action, Object data) {

    }

    @Override
    public void onActionFinish(FAction action, Object data) {

    }

    /**
     * Enables undo only when the current page's action manager has something to undo, and redo
     * only when it has something to redo. A page must already be set on the view.
     */
    public void checkAction() {
        boolean canUndo = whiteboard.getPage().getActionManager().hasUndoAction();
        if (canUndo) {
            actionBarUndo.setEnabled(true);
        } else {
            actionBarUndo.setEnabled(false);
        }
        boolean canRedo = whiteboard.getPage().getActionManager().hasRedoAction();
        if (canRedo) {
            actionBarRecovery.setEnabled(true);
        } else {
            actionBarRecovery.setEnabled(false);
        }
    }

    @Override
    public void onActionUnDo(FAction action, Object data) {

    }

    @Override
    public void onActionRedo(FAction action, Object data) {

    }

    @Override
    public void onActionRemoteUndo(FAction action, Object data) {

    }

    @Override
    public void onActionRemoteRedo(FAction action, Object data) {

    }

    @Override
    public void onGestureStateChange(int state, int type, boolean flag) {

    }

    /**
     * Single handler for the toolbar items registered with this, branching on the view id. The new
     * page and change side buttons use their own field listeners instead.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wb_actionbar_undo) {
            // When a room is open, undo is blocked while the current page's action manager reports
            // any action of type 7, 2, 3 or 8 with the second argument 1. The same four checks
            // guard redo, page switching and new page.
            if (GlobalDatas.getInstance().conference.openRoomData != null) {
                boolean has_clear_action = whiteboard.getPage().getActionManager().isContainAction(7, 1);
                boolean has_action_delete = whiteboard.getPage().getActionManager().isContainAction(2, 1);
                boolean has_action_cut = whiteboard.getPage().getActionManager().isContainAction(3, 1);
                boolean has_action_insert_text = whiteboard.getPage().getActionManager().isContainAction(8, 1);
                if (has_clear_action || has_action_delete || has_action_cut || has_action_insert_text) {
                    return;
                }
            }
            // Any touch action still in progress is stopped before the undo is applied. The redo
            // branch does the same.
            whiteboard.stopTouchActions();
            whiteboard.getPage().getActionManager().undoAction();
        } else if (v.getId() == R.id.wb_actionbar_recovery) {
            if (GlobalDatas.getInstance().conference.openRoomData != null) {
                boolean has_clear_action = whiteboard.getPage().getActionManager().isContainAction(7, 1);
                boolean has_action_delete = whiteboard.getPage().getActionManager().isContainAction(2, 1);
                boolean has_action_cut = whiteboard.getPage().getActionManager().isContainAction(3, 1);
                boolean has_action_insert_text = whiteboard.getPage().getActionManager().isContainAction(8, 1);
                if (has_clear_action || has_action_delete || has_action_cut || has_action_insert_text) {
                    return;
                }
            }
            whiteboard.stopTouchActions();
            whiteboard.getPage().getActionManager().redoAction();
        } else if (v.getId() == R.id.wb_actionbar_drag) {
            // Drag highlights its icon and sets touch state 3. It opens no popup.
            lastActionType = ACTION_TYPE_DRAG;
            setActionItemSelected(lastActionType);
            whiteboard.setTouch2ActionState(3);
        } else if (v.getId() == R.id.wb_actionbar_rubber) {
            // Rubber highlights its icon and toggles the eraser menu. The touch state changes
            // inside toggleRubberPopu, and only when the menu opens.
            lastActionType = ACTION_TYPE_RUBBER;
            setActionItemSelected(lastActionType);
            toggleRubberPopu(v);

        }
        else if (v.getId() == R.id.wb_actionbar_fluorescent) {
            lastActionType = ACTION_TYPE_FLUORESCENT;
            // The highlighter uses a fixed color whose eight hex digits include an alpha byte, so
            // it draws with partial transparency. It uses stroke size 24, touch state 0 and
            // setOpenBush(false), and it opens no popup.
            whiteboard.setPaintColor(Color.parseColor("#59F8E71C"));
            whiteboard.setPaintStrokeSize(24);
            whiteboard.setTouch2ActionState(0);
            whiteboard.setOpenBush(false);
            setActionItemSelected(lastActionType);
        }
        else if (v.getId() == R.id.wb_actionbar_pencil) {
            // Coming from the highlighter, pen settings go back to the default color and size 6
            // with setOpenBush(true), in both the view and the pencil popup, and WhiteConfig's
            // current pen fields are overwritten with those values. Coming from drag or rubber,
            // the values saved in WhiteConfig are restored. If the pencil is already the tool,
            // settings stay as they are and the tap only toggles the popup.
            if (lastActionType == ACTION_TYPE_FLUORESCENT) {
                com.selnolix.utils.Log.d("----0:" + WhiteConfig.DEFAULT_PENCIL_COLOR);
                whiteboard.setOpenBush(true);
                whiteboard.setPaintColor(WhiteConfig.DEFAULT_PENCIL_COLOR);
                whiteboard.setPaintStrokeSize(6);
                pencilPopupWindow.setSelectColor(WhiteConfig.DEFAULT_PENCIL_COLOR);
                pencilPopupWindow.setStrokeSize(6);

                //更新铅笔记录
                WhiteConfig.currPenColor = WhiteConfig.DEFAULT_PENCIL_COLOR;
                WhiteConfig.currPenStrokeSize = 6;
                WhiteConfig.currOpenBush = true;
            }
            else if(lastActionType != ACTION_TYPE_PENCIL){
                whiteboard.setOpenBush(WhiteConfig.currOpenBush);
                whiteboard.setPaintColor(WhiteConfig.currPenColor);
                whiteboard.setPaintStrokeSize(WhiteConfig.currPenStrokeSize);
                pencilPopupWindow.setSelectColor(WhiteConfig.currPenColor);
                pencilPopupWindow.setStrokeSize(WhiteConfig.currPenStrokeSize);
            }
            whiteboard.setTouch2ActionState(0);
            this.togglePencilWindow(actionBarPencil);
            // Updated after the branches above because they need the previous tool.
            lastActionType = ACTION_TYPE_PENCIL;
            setActionItemSelected(lastActionType);
        }
        else if (v.getId() == R.id.wb_actionbar_new) {
            // 由 newPageClick 处理
        }
        else if (v.getId() == R.id.wb_actionbar_left) {
            // Nothing is selected locally. When a room is open and no blocking action is present,
            // the sender is asked to switch to the id from getPrevPageId, where -1 means there is
            // no earlier page.
            boolean has_clear_action = whiteboard.getPage().getActionManager().isContainAction(7, 1);
            boolean has_action_delete = whiteboard.getPage().getActionManager().isContainAction(2, 1);
            boolean has_action_cut = whiteboard.getPage().getActionManager().isContainAction(3, 1);
            boolean has_action_insert_text = whiteboard.getPage().getActionManager().isContainAction(8, 1);
            if (GlobalDatas.getInstance().conference.openRoomData != null) {
                if (has_clear_action || has_action_delete || has_action_cut || has_action_insert_text) {
                    return;
                }
                int p = remotePageManager.getPrevPageId();
                if (p == -1) {
                    return;

                }
                whiteboardMessageSender.requestSwitchPage(p);

            }
        } else if (v.getId() == R.id.wb_actionbar_right) {
            boolean has_clear_action = whiteboard.getPage().getActionManager().isContainAction(7, 1);
            boolean has_action_delete = whiteboard.getPage().getActionManager().isContainAction(2, 1);
            boolean has_action_cut = whiteboard.getPage().getActionManager().isContainAction(3, 1);
            boolean has_action_insert_text = whiteboard.getPage().getActionManager().isContainAction(8, 1);
            if (GlobalDatas.getInstance().conference.openRoomData != null) {
                if (has_clear_action || has_action_delete || has_action_cut || has_action_insert_text) {
                    return;
                }

                // The mirror of the left button: getNextPageId returns -1 at the last page, and
                // nothing is sent in that case.
                int p = remotePageManager.getNextPageId();

                if (p == -1) {
                    return;
                }

                whiteboardMessageSender.requestSwitchPage(p);

            }
        } else if (v.getId() == R.id.wb_actionbar_changeside) {
            // 由 changeSideClick 处理
        } else if (v.getId() == R.id.wb_actionbar_pagenumber) {
            Log.d(TAG, "pagenumber click:::::::::::::::::::::::::::");
            // Opens the list of all pages, anchored at the counter text.
            if (popuWindowPageList != null) {
                popuWindowPageList.show(v);
            }
        } else if (v.getId() == R.id.wb_actionbar_unlock) {
            // The lock and unlock items swap immediately, before any reply, and then the unlock
            // request goes out. The overlay itself is handled by the incoming lock messages.
            this.actionBarLock.setVisibility(View.VISIBLE);
            this.actionBarUnLock.setVisibility(View.GONE);
            mediaMessageReceiverManager.requestUnLockIwb();
        } else if (v.getId() == R.id.wb_actionbar_lock) {
            // Same immediate swap in the other direction, followed by the lock request.
            this.actionBarLock.setVisibility(View.GONE);
            this.actionBarUnLock.setVisibility(View.VISIBLE);
            mediaMessageReceiverManager.requestLockIwb();
        } else if (v.getId() == R.id.wb_actionbar_collapse) {
            // Toggles between the expanded and collapsed bar based on wbEdit's visibility.
            // INVISIBLE matches neither branch, so a click then changes nothing.
            if (wbEdit.getVisibility() == View.VISIBLE) {
                hideEditBar();
            } else if (wbEdit.getVisibility() == View.GONE) {
                showEditBar();
            }

        }
    }

    /**
     * Collapses the bar. Touch input on the board is turned off, the collapse button shows an edit
     * icon, the bar is placed centered at the bottom using bottomHeight, the listener gets false,
     * and the page and edit groups are hidden.
     */
    public void hideEditBar() {
        whiteboard.setTouchEnable(false);
        actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_edit);

        // If setBottomBarHeight was never called, bottomHeight is 0 and adjustBar takes its
        // full-width branch.
        adjustBar(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bottomHeight);
        if (listener != null) {
            listener.onBarStateChange(false);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size), (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size));
        // In the collapsed state both side margins use whiteboard_actionbar_margin. showEditBar
        // sets a separate left margin.
        layoutParams.leftMargin = (int)activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
        layoutParams.rightMargin = (int)activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
        actionBarCollapse.setLayoutParams(layoutParams);
        pageLayout.setVisibility(View.GONE);

        wbEdit.setVisibility(View.GONE);
    }

    /**
     * Kept in a field so changePageSide can hand the same listener object to either button.
     */
    private View.OnClickListener changeSideClick = (v) -> this.changePageSide();

    /**
     * Sends a new page request only when a room is open and none of the four blocking action types
     * is present on the current page. Nothing is created locally.
     */
    public View.OnClickListener newPageClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (GlobalDatas.getInstance().conference.openRoomData != null) {
                boolean has_clear_action = whiteboard.getPage().getActionManager().isContainAction(7, 1);
                boolean has_action_delete = whiteboard.getPage().getActionManager().isContainAction(2, 1);
                boolean has_action_cut = whiteboard.getPage().getActionManager().isContainAction(3, 1);
                boolean has_action_insert_text = whiteboard.getPage().getActionManager().isContainAction(8, 1);
                if (has_clear_action || has_action_delete || has_action_cut || has_action_insert_text) {
                    return;
                }
                whiteboardMessageSender.requestNewPage();

            }
        }
    };

    /**
     * Moves the page controls to the opposite edge and swaps the icons and listeners of the new
     * page and change side buttons. The action bar is reset to full width at the bottom at the
     * same time.
     */
    private void changePageSide() {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same layout as adjustBar with bottomHeight 0, applied on every call whatever the bar's
        // current state.
        layoutParams.gravity = Gravity.BOTTOM;
        wbActionBar.setLayoutParams(layoutParams);


        RelativeLayout.LayoutParams layoutParamsRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int) (activity.getResources().getDimension(R.dimen.whiteboard_height)));

        // The page layout is vertically centered, with its height taken from the whiteboard_height
        // dimension.
        layoutParamsRight.addRule(RelativeLayout.CENTER_VERTICAL);
        // When sideRight is true the layout moves to the left, taking its margin from the current
        // right margin, so a 20 px right margin becomes a 20 px left margin. pageLayout must have
        // RelativeLayout.LayoutParams, or the casts throw ClassCastException.
        if (sideRight) {
            layoutParamsRight.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParamsRight.leftMargin = ((RelativeLayout.LayoutParams) (pageLayout.getLayoutParams())).rightMargin;
            actionBarPageNew.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_changeside);
            actionBarPageChangeSide.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_newpage);
            actionBarPageNew.setOnClickListener(changeSideClick);
            actionBarPageChangeSide.setOnClickListener(newPageClick);
        } else {
            layoutParamsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParamsRight.rightMargin = ((RelativeLayout.LayoutParams) (pageLayout.getLayoutParams())).leftMargin;
            actionBarPageChangeSide.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_changeside);
            actionBarPageNew.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_newpage);
            actionBarPageChangeSide.setOnClickListener(changeSideClick);
            actionBarPageNew.setOnClickListener(newPageClick);
        }


        pageLayout.setLayoutParams(layoutParamsRight);

        // Flipped at the end, so the next call moves the layout back and swaps the buttons back.
        sideRight = !sideRight;
    }

    private void deletePage() {
        if (GlobalDatas.getInstance().conference.openRoomData != null) {
            boolean has_clear_action = whiteboard.getPage().getActionManager().isContainAction(7, 1);
            boolean has_action_delete = whiteboard.getPage().getActionManager().isContainAction(2, 1);
            boolean has_action_cut = whiteboard.getPage().getActionManager().isContainAction(3, 1);
            boolean has_action_insert_text = whiteboard.getPage().getActionManager().isContainAction(8, 1);
            if (has_clear_action || has_action_delete || has_action_cut || has_action_insert_text) {
                return;
            }
            AlertDialog alertDialog = new AlertDialog(activity, "删除页面", "您确定要删除当前页面吗？", (confirmed) -> {
                if (confirmed) {
                    whiteboardMessageSender.requstDeletePage(
                            remotePageManager.getSelectedPage().getIndex()
                    );

                }
            });
            alertDialog.setOkText("确定");     //按钮上文字
            alertDialog.setCancelText("取消");
            alertDialog.show();

        }
    }

    /**
     * Each time it opens, the popup is rebuilt around the shared rubbLayout and placed at screen
     * coordinates above and to the left of the anchor. If it is showing, it is dismissed instead.
     */
    private void toggleRubberPopu(View v) {
        if (rubberPopu == null) {
            rubberPopu = new PopupWindow();
        }
        if (rubberPopu != null && rubberPopu.isShowing()) {
            rubberPopu.dismiss();
        } else {

            // measure(0, 0) passes UNSPECIFIED specs, so the views report their natural size
            // before being shown, when getWidth would still return 0.
            rubbLayout.measure(0, 0);
            rubberRecterasure.measure(0, 0);
            int widthPx = rubberRecterasure.getMeasuredWidth();
            int heightPx = rubbLayout.getMeasuredHeight();
            int[] posXY = new int[2];
            v.getLocationOnScreen(posXY);
            rubberPopu = new PopupWindow(rubbLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rubberPopu.setFocusable(true);
            rubberPopu.setOutsideTouchable(true);
            rubberPopu.setBackgroundDrawable(new BitmapDrawable());
            // Example: with the anchor's top-left at (500, 900), a first item 120 px wide and a
            // menu 300 px tall, the popup goes at (380, 590). Its bottom then sits 10 px above the
            // anchor's top.
            rubberPopu.showAtLocation(v, Gravity.NO_GRAVITY, posXY[0] - widthPx, posXY[1] - heightPx - 10);
            // Opening the menu selects the first option by default, with touch state 1, as its own
            // click handler does.
            whiteboard.setTouch2ActionState(1);
            rubberRecterasure.setSelected(true);
            rubberLineerasure.setSelected(false);
        }

    }

    /**
     * The reverse of hideEditBar. Touch is enabled, the collapse icon returns, adjustBar with 0
     * makes the bar full width at the bottom, and the listener gets true. The collapse button also
     * gets its left margin from whiteboard_actionbar_marginleft.
     */
    public void showEditBar() {
        whiteboard.setTouchEnable(true);
        actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
        adjustBar(Gravity.BOTTOM, 0);
        if (listener != null) {
            listener.onBarStateChange(true);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size), (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size));
        layoutParams.leftMargin = (int)activity.getResources().getDimension(R.dimen.whiteboard_actionbar_marginleft);
        layoutParams.rightMargin = (int)activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
        actionBarCollapse.setLayoutParams(layoutParams);

        pageLayout.setVisibility(View.VISIBLE);
        wbEdit.setVisibility(View.VISIBLE);

    }


    /**
     * A bottomHeight of 0 gives a full-width bar at the given gravity with no margin. Any other
     * value gives a wrap-content bar with a bottom margin of bottomHeight + 8, so 100 gives 108.
     * The FrameLayout params assume wbActionBar sits in a FrameLayout.
     */
    public void adjustBar(int gravity, int bottomHeight) {
        if (bottomHeight == 0) {
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = gravity;
            wbActionBar.setLayoutParams(layoutParams);

        } else {
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = gravity;
            layoutParams.bottomMargin = bottomHeight + 8;
            wbActionBar.setLayoutParams(layoutParams);
        }
    }


    /**
     * Registered on both the whiteboard receiver and the media receiver manager. handleredAction
     * lists the action names it handles, and every path through handlerMessage returns false.
     */
    private class WhiteboardUIMessageHandler extends MessageHandler {

        public WhiteboardUIMessageHandler() {
            this.handleredAction.add("onJoinHub");
            this.handleredAction.add("onJoinIWB");
            this.handleredAction.add("onRemotedraw");
            this.handleredAction.add("onRemotetransform");
            this.handleredAction.add("onRemotedelete");
            this.handleredAction.add("onRemoteselect");
            this.handleredAction.add("onRemoteclearSelect");
            this.handleredAction.add("onCreatePageFailed");
            this.handleredAction.add("onIwbLocked");
            this.handleredAction.add("onIwbUnLocked");
            this.handleredAction.add("onAdminChange");

        }
        @Override
        public boolean handlerMessage(HandlerMessage message) {
            // When the meeting is joined, only the lock controls are refreshed, posted to the UI
            // thread.
            if (message.action.equals("onJoinHub")) {                 //会议建立
                activity.runOnUiThread(()->{
                    updateWBLockState();
                });


            } else if (message.action.equals("onJoinIWB")) {

                // Removing before adding means a repeated onJoinIWB leaves this controller
                // registered once as a page listener.
                remotePageManager.removePageStateListener(MeetingWBViewController.this);
                remotePageManager.addPageStateListener(MeetingWBViewController.this);

                // The view and page manager setup below runs on the thread that delivered the
                // message. Only the counter and lock refresh are posted to the UI thread.
                remotePageManager.getSelectedPage().getActionManager().addActionStateChangeListener(MeetingWBViewController.this);
                remotePageManager.getSelectedPage().getActionManager().addActionStateChangeListener(whiteboardMessageSender);
                popuWindowPageList.changePageManager(remotePageManager);
                whiteboard.setPageManager(remotePageManager);
                whiteboard.setIsRemoteWhiteboardEnable(true);
                whiteboard.setPage(remotePageManager.getSelectedPage());

                activity.runOnUiThread( () -> {
                    Log.d(TAG, "HANDLERMSG_ONJOINIWB::::::::::" + mediaMessageReceiverManager.isAdmin());
                    int pageIndex = remotePageManager.getSelectedPageIndex() + 1;
                    int pageTotal = remotePageManager.getPageList().size();
                    textViewPageNumber.setText(pageIndex + "/" + pageTotal);
                    updateWBLockState();

                });

            } else if (message.action.equals("onRemotedraw") ||
                    message.action.equals("onRemotetransform") ||
                    message.action.equals("onRemotedelete") ||
                    message.action.equals("onRemoteselect") ||
                    message.action.equals("onRemoteclearSelect")) {
                // 远程绘制类消息无需处理界面
            } else if (message.action.equals("onIwbLocked")) {
                Log.d(TAG, "got iwb locked message:::::::::::::::");

                // message.data is cast to a Map and its connId entry is read. The admin, and the
                // user whose own connId matches, get only a notice. Everyone else also gets the
                // overlay that blocks touches.
                String connId = (String) ((Map) (message.data)).get("connId");

                if (mediaMessageReceiverManager.isAdmin() || mediaMessageReceiverManager.getSelfMediaUser().connId.equals(connId)) {
                    activity.runOnUiThread(
                            ()->{ ToastUtils.get().showToast("白板已被锁定, 其他人无法书写", activity);}
                    );

                }else {
                    activity.runOnUiThread(
                            ()->{
                                viewLockIwb.setVisibility(View.VISIBLE);
                                ToastUtils.get().showToast("白板已被锁定，仅发起者可以书写", activity);
                                }
                    );
                }

            } else if (message.action.equals("onIwbUnLocked")) {

                Log.d(TAG, "got iwb unlocked message:::::::::::::::");
                activity.runOnUiThread(
                        ()->{
                            // Unlocking always hides the overlay, but the toast appears only while
                            // the board is shown.
                            viewLockIwb.setVisibility(View.GONE);
                            if(isShow){
                                ToastUtils.get().showToast("白板已解锁", activity);
                            }
                        }
                );

            } else if (message.action.equals("onAdminChange")) {
                activity.runOnUiThread(
                        ()-> {
                            // Lock controls and overlay depend on admin status, so an admin change
                            // refreshes them.
                            updateWBLockState();
                        }
                );

            } else if (message.action.equals("onCreatePageFailed")) {

                activity.runOnUiThread(
                        ()->{
                            // Page creation failure shows a notice that the page limit has been
                            // reached.
                            ToastUtils.get().showToast("白板页数已达到上限", activity);
                        }
                );
            }


            return false;
        }
    }


    /**
     * Admins and board owners see exactly one of lock or unlock, matching the lock flag, and never
     * the overlay. Other users see neither item, and the overlay covers the board whenever it is
     * locked. This touches views, so it must run on the UI thread.
     */
    public void updateWBLockState() {
        if (mediaMessageReceiverManager.isAdmin() || mediaMessageReceiverManager.isBoardOwner()) {
            if (mediaMessageReceiverManager.isIwbLocked()) {
                actionBarLock.setVisibility(View.GONE);
                actionBarUnLock.setVisibility(View.VISIBLE);
                viewLockIwb.setVisibility(View.GONE);

            } else {
                actionBarLock.setVisibility(View.VISIBLE);
                actionBarUnLock.setVisibility(View.GONE);
                viewLockIwb.setVisibility(View.GONE);
            }
        }
        else {
            actionBarLock.setVisibility(View.GONE);
            actionBarUnLock.setVisibility(View.GONE);
            if (mediaMessageReceiverManager.isIwbLocked()) {
                viewLockIwb.setVisibility(View.VISIBLE);

            } else {
                viewLockIwb.setVisibility(View.GONE);
            }
        }

    }

    private List<String> savePages(boolean isSystem) {
        // Pages are saved into the app's internal files directory.
        return savePages2Path(activity.getFilesDir().getPath(), isSystem);
    }

    /**
     * Returns one entry per page, in page-list order. An entry is null when that page failed to
     * save, which RequestUploadRunnable detects with contains(null).
     */
    private List<String> savePages2Path(String path, boolean isSystem) {
        List<FPage> pages = remotePageManager.getPageList();
        List<String> paths = new ArrayList<>();

        for (int i = 0; i < pages.size(); i++) {
            paths.add(savePage2Path(pages.get(i), path));
        }

        return paths;
    }

    /**
     * Renders one page into a bitmap the size of the default display. The background currently
     * shown on the view is drawn first, then page.getPageBitmap receives the same bitmap, and the
     * result is written as PNG. Every page is therefore saved with the background that is on
     * screen.
     */
    private String savePage2Path(FPage page, String path) {

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // ARGB_8888 uses 4 bytes per pixel, so a 1920 by 1080 display takes 8,294,400 bytes per
        // page. The bitmap is recycled on both the success and failure paths.
        Bitmap bitmap = Bitmap.createBitmap(point.x, point.y,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        whiteboard.getBackgroundDrawable().drawForBitmap(canvas);
        page.getPageBitmap(bitmap);

        // The file name is the current time in milliseconds followed by .png.
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(path, fileName);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 does not change the output. A false return
            // from compress is turned into an IOException so it goes through the same cleanup as a
            // write error.
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            if (!written) {
                throw new IOException("compress failed");
            }
        } catch (IOException e) {
            // On an IOException, the trace is printed, the file is deleted and null is returned.
            e.printStackTrace();
            file.delete();
            // Recycled here as well, because the early return skips the recycle below.
            bitmap.recycle();
            return null;
        }

        bitmap.recycle();

        return file.getAbsolutePath();
    }

    /**
     * Only stores the value. It takes effect the next time hideEditBar runs.
     */
    public void setBottomBarHeight(int height) {
        this.bottomHeight = height;
    }

    /**
     * Receives true when the edit bar expands and false when it collapses.
     */
    public interface Listener {
        void onBarStateChange(boolean isShow);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Save-and-share task. start submits it to ExcutorPool. run saves every page, uploads the
     * files with the given password, shows a share code or an error on the UI thread, and deletes
     * the temporary PNGs.
     */
    private class RequestUploadRunnable implements Runnable {

        private String password;

        public RequestUploadRunnable(String pw) {
            this.password = pw;
        }

        public void start() {
            ExcutorPool.submit(this);
        }

        @Override
        public void run() {

            List<String> paths = savePages(false);
            // If any page failed to save, the pages that did save are deleted and nothing is
            // uploaded. Sharing is all or nothing.
            if (paths.contains(null)) {
                for (String path : paths) {
                    if (path != null) {
                        new File(path).delete();
                    }
                }
                activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    ErrorToast.showError("页面保存失败", activity);
                });
                return;
            }

            File[] files = new File[paths.size()];

            for (int i = 0; i < files.length; i++) {
                files[i] = new File(paths.get(i));
            }
            UploadFilesForQrCodeRequest uploadFileRequest = new UploadFilesForQrCodeRequest(files, password);

            ResponseData responseData = uploadFileRequest.syncRequest();

            // A null result or a NetworkResponseData means a network failure. Any other response
            // is a server reply, where code 0 carries the share code string in data.
            if (responseData != null && !(responseData instanceof NetworkResponseData)) {
                if (responseData.code == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // The dialog shows the share code returned by the server.
                            ShareCodeDialog d = new ShareCodeDialog(activity, (String) responseData.data);
                            d.show();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            ErrorToast.showError("服务器错误", activity);
                        }
                    });
                }
                // The temporary PNGs are deleted on both success and server error, once the
                // request has returned.
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }

            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        ErrorToast.showError("请检查网络后重新分享", activity);
                    }
                });

                // The files are deleted on network failure too, so no saved page stays in the
                // files directory after the task ends.
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

}
