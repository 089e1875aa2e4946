/*
 * Drives the meeting's shared whiteboard screen: it looks up views inside a given root view,
 * builds a page manager under a random three-letter key, and connects that manager to the
 * conference socket through a message sender and two message handlers. Page buttons, the new-page
 * button and the lock toggle change nothing locally; they only send requests, and the view is
 * redrawn later by the page-state callbacks and by WhiteboardUIMessageHandler. init must run once,
 * after construction and before any other public method, because those methods use the fields it
 * fills. Saving renders every page to a PNG on a pool thread, uploads the set and shows the
 * returned share code. View updates from background threads are posted through
 * activity.runOnUiThread.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.selnolix.tvapp.view.WbToolbar;
import com.selnolix.utils.ToastUtils;
import com.selnolix.whiteboard.ErrorToast;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDrawPic;
import com.selnolix.whiteboard.action.FActionStateChangeListener;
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
 * Listens for page changes, page actions, gestures and clicks. The action and gesture callbacks
 * have empty bodies, so only the page callbacks and the click handler change the view.
 */
public class MeetingWBViewController1 implements FPageManager.FPageStateListener,
        FActionStateChangeListener,
        FGestureDispacher.GestureStateChangeListener,
        View.OnClickListener {
    /**
     * Log tag used by the lock and join messages in WhiteboardUIMessageHandler.
     */
    public static final String TAG = "MeetingWBViewController";
    private FragmentActivity activity;
    private StringBuffer stringBuffer = new StringBuffer();
    private FSurfaceViewWhiteboard whiteboard;
    /**
     * Created in initWhiteboard and shared by the whiteboard view, the page-list popup, the remote
     * message handler and the sender. It decides which page is selected and so what the page
     * counter shows.
     */
    private FPageManager remotePageManager;
    /**
     * Every outgoing page request goes through this object: switch, new and delete. It also
     * listens to the page manager and to the shown page's action manager, so local changes reach
     * the socket.
     */
    private WhiteboardMessageSender whiteboardMessageSender;


    private View wbEdit;
    private WbToolbar wbToolbar;
    private PopuWindowPageList popuWindowPageList;
    private View wbActionBar;

    private View rootView;
    private View actionBarCollapse,  actionBarPageLeft, actionBarPageRight, actionBarPageNew, actionBarPageChangeSide;
    private View pageLayout;
    /**
     * Bottom margin used when the edit bar is folded. It stays 0 until setBottomBarHeight is
     * called, and adjustBar treats 0 as the docked, full-width layout.
     */
    private int bottomHeight;
    private TextView textViewPageNumber;

    private Listener listener;
    private LoadingDialog progressDialog;
    /**
     * Starts true. changePageSide reads it to choose which side to move the page controls to and
     * then flips it. showEditBar reads it to put the collapse button on the left (true) or the
     * right (false).
     */
    private boolean sideRight = true;

    /**
     * Overlay that covers the board for members who may not write while it is locked. Its touch
     * listener consumes every event.
     */
    private View viewLockIwb;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Makes show and hide do nothing when repeated. It also decides whether the unlock toast
     * appears.
     */
    private boolean isShow = false;

    /**
     * Source of the admin, board-owner and lock flags, and target of lock and unlock requests. It
     * is injected, not taken from GlobalDatas.
     */
    private MediaMessageReceiverManager mediaMessageReceiverManager;

    /**
     * Only stores its arguments. No view is looked up and no socket handler is registered until
     * init.
     */
    public MeetingWBViewController1(FragmentActivity activity, View rootView, MediaMessageReceiverManager mediaMessageReceiverManager) {
        this.activity = activity;
        this.rootView = rootView;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
    }

    /**
     * The order matters. initViews fills whiteboard and wbToolbar, which initWhiteboard uses.
     * initWhiteboard creates remotePageManager and whiteboardMessageSender, which initPopupWindow
     * passes to the popup; in any other order the popup would receive nulls.
     */
    public void init() {
        progressDialog = new LoadingDialog(activity);
        initViews();
        initWhiteboard();
        initPopupWindow();
        initEvent();
    }

    /**
     * wb_edit is looked up twice, once as a plain View and once cast to WbToolbar, so wbEdit and
     * wbToolbar are the same view. The new-page and change-side buttons get their own listeners.
     * The other buttons and the page counter go to onClick.
     */
    private void initViews() {
        whiteboard = (FSurfaceViewWhiteboard) rootView.findViewById(R.id.whiteboard_view);
        wbEdit = rootView.findViewById(R.id.wb_edit);
        pageLayout = rootView.findViewById(R.id.wb_actionbar_page_ly);
        wbActionBar = rootView.findViewById(R.id.layout_wb_actionbar);
        wbToolbar = (WbToolbar) rootView.findViewById(R.id.wb_edit);
        wbToolbar.setType(1);
        wbToolbar.setImageFileParams(new ImageFileAndPathSelectListener(activity), activity.getSupportFragmentManager());
        wbToolbar.setWhiteBoard(whiteboard);

        actionBarCollapse = rootView.findViewById(R.id.wb_actionbar_collapse);
        actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
        actionBarCollapse.setOnClickListener(this);
        actionBarPageNew = rootView.findViewById(R.id.wb_actionbar_new);
        actionBarPageNew.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_newpage);
        // newPageClick and changeSideClick are field initializers, so they already exist when init
        // runs after the constructor.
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

        viewLockIwb = rootView.findViewById(R.id.view_lockview);
        // swallow all touches while the whiteboard is locked
        viewLockIwb.setOnTouchListener((v, event) -> true);
    }

    /**
     * The whiteboard is made visible before its root view, which reverses what hide does.
     */
    public void show() {
        if(!isShow) {
            whiteboard.setVisibility(View.VISIBLE);
            rootView.setVisibility(View.VISIBLE);
            isShow = true;
        }
    }

    /**
     * The popup is closed before the views are hidden so it does not stay over other screens. This
     * needs init to have run, because popuWindowPageList is dereferenced without a check.
     */
    public void hide() {
        if(isShow) {
            popuWindowPageList.hide();
            whiteboard.setVisibility(View.INVISIBLE);
            rootView.setVisibility(View.GONE);
            isShow = false;
        }
    }

    /**
     * Ends the message sender's worker when the meeting screen is destroyed.
     */
    public void release() {
        whiteboardMessageSender.release();
    }


    /**
     * Needs the conference and its socket proxy in GlobalDatas to be ready. The remote
     * WhiteboardMessageHandler and the UI handler both attach to the whiteboard receiver, and the
     * UI handler also attaches to the media receiver manager. Lock, join and admin messages from
     * either channel therefore reach the same code. The sender is added as a page-state listener
     * so that page changes go out over the socket.
     */
    private void initWhiteboard() {

        Random random = new Random();
        // Each letter is 65 plus 0..25, so it falls between 'A' and 'Z'. The three letters form
        // the key of this page manager.
        char a0 = (char)(random.nextInt(26) + 65);
        char b0 = (char)(random.nextInt(26) + 65);
        char c0 = (char)(random.nextInt(26) + 65);
        // For example, draws of 10, 16 and 0 give 'K', 'Q' and 'A', and so the key "KQA". There
        // are 26 × 26 × 26 = 17,576 possible keys.
        String pageManagerKey = "" + a0 + b0 + c0;
        remotePageManager = new FPageManager(pageManagerKey);
        WhiteboardMessageReceiver whiteboardMessageReceiver = GlobalDatas.getInstance().conference.wsProxy.getWhiteboardMessageReceiver();
        whiteboardMessageSender = new WhiteboardMessageSender(whiteboardMessageReceiver);
        whiteboardMessageReceiver.addMessageHandler(new WhiteboardMessageHandler(remotePageManager, whiteboardMessageSender, whiteboard));
        WhiteboardUIMessageHandler whiteboardUIMessageHandler = new WhiteboardUIMessageHandler();
        whiteboardMessageReceiver.addMessageHandler(whiteboardUIMessageHandler);
        remotePageManager.addPageStateListener(whiteboardMessageSender);
        GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().addMessageHandler(whiteboardUIMessageHandler);
        whiteboard.setPageManager(remotePageManager);
        wbToolbar.setMsgSender(whiteboardMessageSender);
    }

    /**
     * Connects the toolbar's callbacks to this controller. Lock requests and saves start here, but
     * their visible result comes later: from socket messages for the lock, and from
     * RequestUploadRunnable for the save.
     */
    private void initEvent() {
        wbToolbar.setListener(new WbToolbar.Listener() {
            @Override
            public void onUpdateWBState() {
                updateWBLockState();
            }

            @Override
            public void onSaveClick(View view) {
                // The dialog is shown on the calling thread before the work moves to the pool.
                // Each result branch in RequestUploadRunnable.run dismisses it on the UI thread.
                progressDialog.show();
                RequestUploadRunnable requestUploadRunnable = new RequestUploadRunnable("");
                requestUploadRunnable.start();
            }

            @Override
            public void requestLockWb(boolean lockState) {
                // Nothing in the view changes here. The overlay and toolbar follow only when
                // WhiteboardUIMessageHandler receives onIwbLocked or onIwbUnLocked. With no media
                // manager the request is dropped silently.
                if(mediaMessageReceiverManager != null) {
                    if(lockState) {
                        mediaMessageReceiverManager.requestLockIwb();
                    } else {
                        mediaMessageReceiverManager.requestUnLockIwb();
                    }
                }
            }
        });
    }

    private void initPopupWindow() {
        popuWindowPageList = new PopuWindowPageList(remotePageManager, activity, whiteboardMessageSender);
    }


    /**
     * Always posted to the UI thread, whatever the calling thread. The previous page's action and
     * gesture listeners are removed before the new page gets them, so only the page on screen
     * reports to this controller and the sender. The counter is 1-based: selected index 2 of 5
     * pages shows "3/5".
     */
    @Override
    public void onPageSelected(FPage page, boolean changeByRemote) {
        activity.runOnUiThread(() -> {
            if(whiteboard.getPage() != null) {
                whiteboard.getPage().getActionManager().removeActionStateChangeListener(this);
                whiteboard.getPage().getActionManager().removeActionStateChangeListener(whiteboardMessageSender);
                whiteboard.getPage().getGestureDispacher().setGesstureStateChangeListener(null);
            }
            // The gesture listener is set before setPage, so the page already reports to this
            // controller when the whiteboard starts drawing it.
            page.getGestureDispacher().setGesstureStateChangeListener(this);
            whiteboard.setPage(page);
            whiteboard.getPage().getActionManager().addActionStateChangeListener(this);
            whiteboard.getPage().getActionManager().addActionStateChangeListener(whiteboardMessageSender);
            int currentIndex = remotePageManager.getSelectedPageIndex() + 1;
            int totalPages = remotePageManager.getPageList().size();
            textViewPageNumber.setText(currentIndex + "/" + totalPages);
        });

    }

    /**
     * The counter is refreshed in place on the main thread and posted otherwise. A new page
     * changes the total and may leave the selection as it was; for example, "2/3" becomes "2/4".
     */
    @Override
    public void onNewPage(FPage page, boolean changeByRemote) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            int currentIndex = remotePageManager.getSelectedPageIndex() + 1;
            int totalPages = remotePageManager.getPageList().size();
            textViewPageNumber.setText(currentIndex + "/" + totalPages);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int currentIndex = remotePageManager.getSelectedPageIndex() + 1;
                    int totalPages = remotePageManager.getPageList().size();
                    textViewPageNumber.setText(currentIndex + "/" + totalPages);
                }
            });
        }
    }

    /**
     * Same counter refresh as onNewPage, after a page is removed. For example, deleting one of 4
     * pages while the second is selected shows "2/3" if the selection stays at index 1.
     */
    @Override
    public void onPageDelete(FPage page, boolean changeByRemote) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            int currentIndex = remotePageManager.getSelectedPageIndex() + 1;
            int totalPages = remotePageManager.getPageList().size();
            textViewPageNumber.setText(currentIndex + "/" + totalPages);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int currentIndex = remotePageManager.getSelectedPageIndex() + 1;
                    int totalPages = remotePageManager.getPageList().size();
                    textViewPageNumber.setText(currentIndex + "/" + totalPages);
                }
            });
        }
    }

    public void checkAction() {
    }


    @Override
    public void onActionStart(FAction action, Object o) {

    }

    @Override
    public void onActionDoing(FAction action, Object o) {

    }

    @Override
    public void onActionFinish(FAction action, Object o) {

    }

    @Override
    public void onActionUnDo(FAction action, Object o) {

    }

    @Override
    public void onActionRedo(FAction action, Object o) {

    }

    @Override
    public void onActionRemoteUndo(FAction action, Object o) {

    }

    @Override
    public void onActionRemoteRedo(FAction action, Object o) {

    }

    /**
     * Clicks on the new-page and change-side buttons never arrive here, because those buttons have
     * their own listeners. Their branches are empty on purpose.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wb_actionbar_new) {
            // handled by newPageClick
        } else if (v.getId() == R.id.wb_actionbar_left) {
            // Page switching is refused unless openRoomData exists and the current page's action
            // manager reports none of action types 7, 2, 3 or 8 with argument 1. The same four
            // checks gate new-page and delete.
            boolean isContainAction7 = whiteboard.getPage().getActionManager().isContainAction(7, 1);
            boolean isContainAction2 = whiteboard.getPage().getActionManager().isContainAction(2, 1);
            boolean isContainAction3 = whiteboard.getPage().getActionManager().isContainAction(3, 1);
            boolean isContainAction8 = whiteboard.getPage().getActionManager().isContainAction(8, 1);
            if (GlobalDatas.getInstance().conference.openRoomData != null) {
                if (!isContainAction7 && !isContainAction2 && !isContainAction3 && !isContainAction8) {
                    // getPrevPageId returns -1 at the first page, and then nothing is sent. The
                    // page is not changed here; the view updates only through onPageSelected.
                    int preIndex = remotePageManager.getPrevPageId();
                    if (preIndex != -1) {
                        whiteboardMessageSender.requestSwitchPage(preIndex);
                    }
                }
            }

        } else if (v.getId() == R.id.wb_actionbar_right) {
            boolean isContainAction7 = whiteboard.getPage().getActionManager().isContainAction(7, 1);
            boolean isContainAction2 = whiteboard.getPage().getActionManager().isContainAction(2, 1);
            boolean isContainAction3 = whiteboard.getPage().getActionManager().isContainAction(3, 1);
            boolean isContainAction8 = whiteboard.getPage().getActionManager().isContainAction(8, 1);
            if (GlobalDatas.getInstance().conference.openRoomData != null) {
                if (!isContainAction7 && !isContainAction2 && !isContainAction3 && !isContainAction8) {
                    // Mirrors the previous-page branch. -1 means there is no next page.
                    int nextIndex = remotePageManager.getNextPageId();
                    if (nextIndex != -1) {
                        whiteboardMessageSender.requestSwitchPage(nextIndex);
                    }
                }
            }
        } else if (v.getId() == R.id.wb_actionbar_changeside) {
            // handled by changeSideClick
        } else if (v.getId() == R.id.wb_actionbar_pagenumber) {
            if (popuWindowPageList != null) {
                popuWindowPageList.show(v);
            }
        } else if (v.getId() == R.id.wb_actionbar_collapse) {
            // Toggles the edit bar. A toolbar that is INVISIBLE matches neither branch, so the
            // click is ignored.
            if (wbToolbar.getVisibility() == View.VISIBLE) {
                hideEditBar();
            } else if (wbToolbar.getVisibility() == View.GONE) {
                showEditBar();
            }
        }
    }

    /**
     * Touch input on the board is turned off while the bar is folded. The collapse button switches
     * to the edit icon and moves to the center. The bar floats above bottomHeight; if bottomHeight
     * is still 0, adjustBar docks it full width instead. Both the page controls and the toolbar
     * are hidden.
     */
    public void hideEditBar() {
        whiteboard.setTouchEnable(false);
        actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_edit);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionBarCollapse.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adjustBar(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bottomHeight,false);
        if (listener != null) {
            listener.onBarStateChange(false);
        }
        pageLayout.setVisibility(View.GONE);
        wbToolbar.setVisibility(View.GONE);
    }

    private View.OnClickListener changeSideClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changePageSide();
        }
    };

    /**
     * The action bar is reset to a full-width bottom dock. The page controls get new layout params
     * that are vertically centered and take their height from the whiteboard_height dimension. The
     * old margin is mirrored, so a rightMargin of 24 becomes a leftMargin of 24.
     */
    private void changePageSide() {
        FrameLayout.LayoutParams actionbarlayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionbarlayoutParams.gravity = Gravity.BOTTOM;
        wbActionBar.setLayoutParams(actionbarlayoutParams);
        int w = ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = (int) activity.getResources().getDimension(R.dimen.whiteboard_height);
        RelativeLayout.LayoutParams pageLayoutLp = new RelativeLayout.LayoutParams(w, h);
        pageLayoutLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // The new-page and change-side buttons swap both their icons and their click listeners.
        // Each function keeps its own icon while taking the other button's position, and the
        // collapse button moves to the opposite edge.
        if (sideRight) {
            pageLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            pageLayoutLp.leftMargin = ((RelativeLayout.LayoutParams) pageLayout.getLayoutParams()).rightMargin;
            actionBarPageNew.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_changeside);
            actionBarPageChangeSide.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_newpage);
            actionBarPageNew.setOnClickListener(changeSideClick);
            actionBarPageChangeSide.setOnClickListener(newPageClick);
            actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_right);
            RelativeLayout.LayoutParams actionbarcollapse = (RelativeLayout.LayoutParams) actionBarCollapse.getLayoutParams();
            actionbarcollapse.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            actionbarcollapse.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            pageLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pageLayoutLp.rightMargin = ((RelativeLayout.LayoutParams) pageLayout.getLayoutParams()).leftMargin;
            actionBarPageChangeSide.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_changeside);
            actionBarPageNew.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_newpage);
            actionBarPageChangeSide.setOnClickListener(changeSideClick);
            actionBarPageNew.setOnClickListener(newPageClick);
            actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
            RelativeLayout.LayoutParams actionbarcollapse = (RelativeLayout.LayoutParams) actionBarCollapse.getLayoutParams();
            actionbarcollapse.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            actionbarcollapse.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        }
        pageLayout.setLayoutParams(pageLayoutLp);
        // Flipped only after the params are applied, because both branches above read the old
        // value.
        sideRight = sideRight ? false : true;
    }

    /**
     * Public so that other code can trigger the same gated new-page request. Nothing is added
     * locally; onNewPage updates the counter if the page manager reports the new page.
     */
    public View.OnClickListener newPageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean canNewPaqge = false;
            if (GlobalDatas.getInstance().conference.openRoomData != null) {
                if (!whiteboard.getPage().getActionManager().isContainAction(7, 1)
                        && !whiteboard.getPage().getActionManager().isContainAction(2, 1)
                        && !whiteboard.getPage().getActionManager().isContainAction(3, 1)
                        && !whiteboard.getPage().getActionManager().isContainAction(8, 1)
                        ) {
                    canNewPaqge = true;
                }
            }
            if(canNewPaqge) {
                whiteboardMessageSender.requestNewPage();
            }
        }
    };

    /**
     * Uses the same gate as the page buttons, with the check inverted. Nothing happens without
     * openRoomData. Otherwise the user must confirm in a dialog before the request is sent.
     */
    private void deletePage() {
        boolean canDeletePage = false;
        if (GlobalDatas.getInstance().conference.openRoomData != null) {
            if (whiteboard.getPage().getActionManager().isContainAction(7, 1)
                    || whiteboard.getPage().getActionManager().isContainAction(2, 1)
                    || whiteboard.getPage().getActionManager().isContainAction(3, 1)
                    || whiteboard.getPage().getActionManager().isContainAction(8, 1)
                    ) {
                canDeletePage = false;
            } else {
                canDeletePage = true;
            }
        }
        if (!canDeletePage) {
            return;
        }
       AlertDialog alertdialog = new AlertDialog(activity, "删除页面", "您确定要删除当前页面吗？", new AlertDialog.AlertDialoglistener() {

            @Override
            public void onFinish(boolean result) {
                if (result) {
                    // The page index is read when the user confirms, not at the moment of the
                    // click. If the selection changes while the dialog is open, the newly selected
                    // page is the one requested for deletion.
                    whiteboardMessageSender.requstDeletePage(remotePageManager.getSelectedPage().getIndex());
                }
            }
        });
        alertdialog.setOkText("确定");
        alertdialog.setCancelText("取消");
        alertdialog.show();

    }

    /**
     * Undoes hideEditBar. Touch is turned back on, the collapse button's icon and edge follow
     * sideRight, and a margin of 0 docks the bar full width before the page controls and toolbar
     * reappear.
     */
    public void showEditBar() {
        whiteboard.setTouchEnable(true);
        if (sideRight) {
            actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
            RelativeLayout.LayoutParams actionbarcollapse = (RelativeLayout.LayoutParams) actionBarCollapse.getLayoutParams();
            actionbarcollapse.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_right);
            RelativeLayout.LayoutParams actionbarcollapse = (RelativeLayout.LayoutParams) actionBarCollapse.getLayoutParams();
            actionbarcollapse.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        adjustBar( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,0, false);
        if (listener != null) {
            listener.onBarStateChange(true);
        }
        pageLayout.setVisibility(View.VISIBLE);
        wbToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * A bottom margin of 0 docks the bar full width. Any other value makes it wrap its content and
     * float 8 px above the given margin; for example, 60 gives a bottomMargin of 68. forceCenter
     * applies only in the docked case, to a folded toolbar.
     */
    public void adjustBar(int gravity, int bottomMargin, boolean forceCenter) {
        if (bottomMargin == 0) {
            FrameLayout.LayoutParams actionbarlayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionbarlayoutParams.gravity = gravity;
            wbActionBar.setLayoutParams(actionbarlayoutParams);
            // Checks only visibility, not sideRight. A folded toolbar always puts the collapse
            // button in the center.
            if (forceCenter && wbToolbar.getVisibility() != View.VISIBLE) {
                RelativeLayout.LayoutParams actionbarcollapse = (RelativeLayout.LayoutParams) actionBarCollapse.getLayoutParams();
                actionbarcollapse.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                actionbarcollapse.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                actionbarcollapse.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        } else {
            FrameLayout.LayoutParams actionbarlayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionbarlayoutParams.gravity = gravity;
            actionbarlayoutParams.bottomMargin = bottomMargin + 8;
            wbActionBar.setLayoutParams(actionbarlayoutParams);
        }
    }

    /**
     * Touches views, so callers must be on the UI thread; the socket-driven calls post it there.
     * Admins and board owners never see the overlay, and their toolbar gets (true, locked).
     * Everyone else gets (false, true) whatever the lock state, and sees the overlay only while
     * the board is locked.
     */
    public void updateWBLockState() {
        if(mediaMessageReceiverManager.isAdmin() || mediaMessageReceiverManager.isBoardOwner()) {
            if(mediaMessageReceiverManager.isIwbLocked()) {
                wbToolbar.updateWBLockState(true, true);
                viewLockIwb.setVisibility(View.GONE);
            } else {
                wbToolbar.updateWBLockState(true, false);
                viewLockIwb.setVisibility(View.GONE);
            }
        } else {
            wbToolbar.updateWBLockState(false, true);
            if(mediaMessageReceiverManager.isIwbLocked()) {
                viewLockIwb.setVisibility(View.VISIBLE);
            } else {
                viewLockIwb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onGestureStateChange(int oldState, int newState, boolean isInWb) {
    }

    /**
     * 保存所有白板页面到本地
     *
     * @return 所有保存的页面路径
     */
    private List<String> savePages(boolean isThumb) {
        return savePages2Path(activity.getFilesDir().getPath(), isThumb);
    }

    /**
     * Returns one entry per page in page-list order, with null where a page could not be written.
     * With no pages it returns an empty list.
     */
    private List<String> savePages2Path(String path, boolean isThumb) {
        List<FPage> pageList = remotePageManager.getPageList();
        List<String> pathList = new ArrayList<>();
        for (int i = 0; i < pageList.size(); i++) {
            pathList.add(savePage2Path(pageList.get(i), path));
        }
        return pathList;
    }

    /**
     * The bitmap matches the default display size and is drawn in two passes: first the whiteboard
     * background, then the page on top of it. At 1920 × 1080 and ARGB_8888 (4 bytes per pixel) one
     * page takes 8,294,400 bytes, and it is recycled on both the success path and the failure
     * path.
     */
    private String savePage2Path(FPage page, String path) {
        Point point = new Point();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
        Bitmap canvasBitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(canvasBitmap);
        whiteboard.getBackgroundDrawable().drawForBitmap(canvas);
        page.getPageBitmap(canvasBitmap);
        // The file is named by the current time in milliseconds, in the given directory. If
        // writing fails, the file is deleted and null is returned.
        File pic = new File(path, System.currentTimeMillis() + ".png");
        try {
            pic.createNewFile();
            FileOutputStream fos = new FileOutputStream(pic);
            boolean written = canvasBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            // A false from compress is turned into an IOException so that a failed encode goes
            // through the same delete-and-recycle path as a failed write.
            if (!written) {
                throw new IOException("compress failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            pic.delete();
            canvasBitmap.recycle();
            return null;
        }
        canvasBitmap.recycle();
        return pic.getAbsolutePath();
    }

    /**
     * Collapses every open toolbar panel and closes the page list only if it is showing. The null
     * checks allow calling it before init.
     */
    public void putAway() {
        if(wbToolbar != null) {
            wbToolbar.putAwayAll();
        }
        if(popuWindowPageList != null) {
            if(popuWindowPageList.isShowing()) {
                popuWindowPageList.hide();
            }
        }
    }

    /**
     * Receives the path of the image the user picked in the toolbar's file dialog, and inserts
     * that image on the selected page.
     */
    private class ImageFileAndPathSelectListener implements BaseFragment.OnPathSelectedListener {
        private Activity activity;

        public ImageFileAndPathSelectListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPathSelected(String filepath) {
            //如果图片大小x>8M 会失败
            if (new File(filepath).length() > 8000000) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorToast.showError("插入图片大小必须小于8M", activity);
                    }
                });
                return;
            }
            // Without a socket connection, the picture action is created and finished at once with
            // the local path, so the image appears right away, and the pool task then only fetches
            // a remote URL. With a connection, the action is created on the pool thread after the
            // upload instead.
            if (!GlobalDatas.getInstance().conference.wsProxy.isConnect()) {
                FAction action = remotePageManager.getSelectedPage().generateAction(21);
                action.start(null);
                action.doing(null);
                action.finish(filepath);
                ExcutorPool.submit(new UploadFileRunnable(filepath, (FActionDrawPic) action, true));
            } else {
                ExcutorPool.submit(new UploadFileRunnable(filepath, null, false));
            }
        }

    }

    public void setBottomBarHeight(int height) {
        bottomHeight = height;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onBarStateChange(boolean open);
    }


    /**
     * Uploads one picked image on a pool thread. isLocalUpload selects the mode: true means the
     * action already exists and only needs a remote URL; false means the action is created here
     * and finished with the server's URL.
     */
    private class UploadFileRunnable implements Runnable {
        private String filepath;
        private FActionDrawPic actionDrawPic;
        private boolean isLocalUpload;

        public UploadFileRunnable(String filepath, FActionDrawPic actionDrawPic, boolean isLocalUpload) {
            this.filepath = filepath;
            this.actionDrawPic = actionDrawPic;
            this.isLocalUpload = isLocalUpload;
        }

        @Override
        public void run() {
            // The action is started before the upload and finished with the returned URL when the
            // code is 0. On any other code it is finished with an empty string and then removed
            // from the selected page's action manager, so no empty picture is kept.
            if (!isLocalUpload) {
                FAction action = remotePageManager.getSelectedPage().generateAction(21);
                action.start(null);
                File file = new File(filepath);
                ResponseData responseData = new UploadFileRequest(file).syncRequest();
                if (responseData.code == 0) {
                    action.finish((String) responseData.data);
                } else {
                    action.finish("");
                    remotePageManager.getSelectedPage().getActionManager().removeAction(action);
                }
            } else {
                // On a pad device with no API.UT value the upload is skipped, and the picture
                // keeps only what was set when the action finished.
                if(PlatformUtils.isPadDevice() && (API.UT == null || API.UT.equals(""))) {
                    return;
                }
                FGraphicPic pic = actionDrawPic.getGraphicPic();
                File file = new File(filepath);
                ResponseData responseData = new UploadLocalFileRequest(file, 1920, 1080).syncRequest();
                if (responseData.code == 0) {
                    // The remote and local URLs are set only when the code is 0. On failure the
                    // picture is left unchanged.
                    pic.setRemoteUrl((String) responseData.data);
                    pic.setLocalUrl(filepath);
                }
            }

        }
    }

    /**
     * Runs the save-and-share flow on a pool thread. It renders all pages, uploads them with the
     * given password, then shows a share code or an error and removes the temporary PNGs.
     */
    private class RequestUploadRunnable implements Runnable {
        private String password;

        public RequestUploadRunnable(String password) {
            this.password = password;
        }

        /**
         * Submits this object to the pool, so run never executes on the calling thread.
         */
        public void start() {
            ExcutorPool.submit(this);
        }

        @Override
        public void run() {
            List<String> sharePaths = savePages(false);
            // One failed page cancels the whole share. For example, if 3 pages give [p1, null,
            // p3], then p1 and p3 are deleted, the dialog is dismissed and nothing is uploaded.
            if (sharePaths.contains(null)) {
                for (String sharePath : sharePaths) {
                    if (sharePath != null) {
                        new File(sharePath).delete();
                    }
                }
                activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    ErrorToast.showError("页面保存失败", activity);
                });
                return;
            }
            File files[] = new File[sharePaths.size()];
            for (int i = 0; i < sharePaths.size(); i++) {
                files[i] = new File(sharePaths.get(i));
            }
            // A blocking call that holds the pool thread until the server answers or the network
            // request fails.
            final ResponseData responseData = new UploadFilesForQrCodeRequest(files, password).syncRequest();
            // No response or a network failure asks to check the network; a server's non-zero code is a server error.
            if (responseData == null || responseData instanceof NetworkResponseData) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        ErrorToast.showError("请检查网络后重新分享", activity);
                    }
                });
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            } else {
                if (responseData.code == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            new ShareCodeDialog(activity, (String) responseData.data).show();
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
                // The PNGs are deleted after both success and a server error, so the saved pages
                // never stay on disk after a share attempt.
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }
    //============================= 远程白板=======================================================================================

    private static final int HANDLERMSG_HIDEMEDIABAR = 0x0001;


    /**
     * Listens for join, lock, admin and page-limit messages on both receivers registered in
     * initWhiteboard. handlerMessage runs on the thread that delivers the message, which is why
     * each view change is posted to the UI thread.
     */
    private class WhiteboardUIMessageHandler extends MessageHandler {

        /**
         * Only actions added to handleredAction here are listed for this handler. The remote draw,
         * transform, delete, select and clear-select entries have empty branches below.
         */
        public WhiteboardUIMessageHandler() {
            handleredAction.add("onJoinHub");
            handleredAction.add("onJoinIWB");
            handleredAction.add("onRemotedraw");
            handleredAction.add("onRemotetransform");
            handleredAction.add("onRemotedelete");
            handleredAction.add("onRemoteselect");
            handleredAction.add("onRemoteclearSelect");
            handleredAction.add("onCreatePageFailed");
            handleredAction.add("onIwbLocked");
            handleredAction.add("onIwbUnLocked");
            handleredAction.add("onAdminChange");
        }

        @Override
        public boolean handlerMessage(HandlerMessage msg) {
            if(msg.action.equals("onJoinHub")) {
                activity.runOnUiThread(() -> {
                    updateWBLockState();
                });
            } else if(msg.action.equals("onJoinIWB")) {
                // Removing before adding keeps the controller to a single page-state registration
                // if onJoinIWB arrives more than once.
                remotePageManager.removePageStateListener(MeetingWBViewController1.this);
                remotePageManager.addPageStateListener(MeetingWBViewController1.this);
                remotePageManager.getSelectedPage().getActionManager().addActionStateChangeListener(MeetingWBViewController1.this);
                remotePageManager.getSelectedPage().getActionManager().addActionStateChangeListener(whiteboardMessageSender);
                // The popup, the whiteboard and its page are rebound on the delivering thread.
                // Only the counter and the lock state are refreshed on the UI thread.
                popuWindowPageList.changePageManager(remotePageManager);
                whiteboard.setPageManager(remotePageManager);
                whiteboard.setIsRemoteWhiteboardEnable(true);
                whiteboard.setPage(remotePageManager.getSelectedPage());
                activity.runOnUiThread(() -> {
                    Log.d(TAG,"HANDLERMSG_ONJOINIWB::::::::::" + mediaMessageReceiverManager.isAdmin());
                    int currentIndex = remotePageManager.getSelectedPageIndex() + 1;
                    int totalPages = remotePageManager.getPageList().size();
                    textViewPageNumber.setText(currentIndex + "/" + totalPages);
                    updateWBLockState();
                });

            } else if(msg.action.equals("onRemotedraw")) {
            } else if(msg.action.equals("onRemotetransform")) {
            } else if(msg.action.equals("onRemotedelete")) {
            } else if(msg.action.equals("onRemoteselect")) {
            } else if(msg.action.equals("onRemoteclearSelect")) {
            } else if(msg.action.equals("onIwbLocked")) {
                // Logs that a lock message arrived before the view is updated by role below.
                Log.d(TAG, "got iwb locked message:::::::::::::::");
                String senderId = (String) ((Map)(msg.data)).get("connId");
                // Admins and board owners get only a toast. Everyone else also gets the
                // touch-blocking overlay. The toolbar shows the locked state either way.
                if(mediaMessageReceiverManager.isAdmin() || mediaMessageReceiverManager.isBoardOwner()) {
                    activity.runOnUiThread(() -> {
                        wbToolbar.updateWBLockState(true, true);
                        ToastUtils.get().showToast("白板已被锁定, 其他人无法书写",activity);
                    });
                } else {
                    activity.runOnUiThread(() -> {
                        viewLockIwb.setVisibility(View.VISIBLE);
                        wbToolbar.updateWBLockState(false, true);
                        ToastUtils.get().showToast("白板已被锁定，仅发起者可以书写", activity);
                    });
                }
            } else if(msg.action.equals("onIwbUnLocked")) {
                Log.d(TAG, "got iwb unlocked message:::::::::::::::");
                activity.runOnUiThread(()->{
                    viewLockIwb.setVisibility(View.GONE);
                    boolean canManage = mediaMessageReceiverManager.isAdmin() || mediaMessageReceiverManager.isBoardOwner();
                    wbToolbar.updateWBLockState(canManage, !canManage);
                    // The overlay and toolbar are always updated, but the unlock toast appears
                    // only while this screen is shown. The toolbar gets (true, false) for admins
                    // and board owners and (false, true) for everyone else.
                    if (isShow) {
                        ToastUtils.get().showToast("白板已解锁", activity);
                    }
                });
            } else if(msg.action.equals("onAdminChange")) {//主持人发生改变，更新锁定状态
                activity.runOnUiThread(() -> {
                    updateWBLockState();
                });
            } else if(msg.action.equals("onCreatePageFailed")) {
                activity.runOnUiThread(() -> {
                    ToastUtils.get().showToast("白板页数已达到上限",activity);
                });
            }
            // Returns false for every action, including those it acted on.
            return false;
        }
    }
}
