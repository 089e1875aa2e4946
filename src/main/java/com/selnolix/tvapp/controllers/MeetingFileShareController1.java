/*
 * Drives a document-sharing screen: it looks up its views, registers one handler for file-share
 * and media messages, and keeps a page list, a page label and a whiteboard surface in step with
 * the document being shared. `init()` must run before any other method, because it creates the
 * views, the adapter and the `WhiteboardMessageSender` that the rest reads. Remote messages
 * (`onInitFileShare`, `onStartSpeaking`) load a document and call `enterShareFileMode`, which
 * swaps in a new `WhiteboardMessageHandler` for that document's page manager. Page changes from
 * list taps, the left/right buttons and `onSwitchPage` all go through `selectItem`, which updates
 * the shared `selectedPosition` and sends a switch-page request.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.fileshare.FileShareMessageReceiver;
import com.selnolix.media.ws.fileshare.data.FileShareData;
import com.selnolix.media.ws.fileshare.data.FileShareListData;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.view.WbToolbar;
import com.selnolix.whiteboard.ErrorToast;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.remote.WhiteboardMessageHandler;
import com.selnolix.whiteboard.view.BitmapBorderImageView;
import com.selnolix.whiteboard.view.PhotoPreviewLayout;

import java.util.Map;

/**
 * 老的文件共享的控制器
 */
public class MeetingFileShareController1 implements View.OnClickListener {
    private View rootView;
    private Activity activity;
    private boolean isShow = false;

    /**
     * 白板消息处理
     */
    private WhiteboardMessageHandler whiteboardMessageHandler;

    /**
     * 文档列表数据
     */
    private FileShareListData shareFileData;
    /**
     * 当前选择的文档
     */
    private FileShareData selectedFileShareData;
    /**
     * 当前选择的文档页面
     */
    private int selectedPosition;

    /**
     * 文件共享消息管理器
     */
    private FileShareMessageReceiver fileShareMessageReceiver;
    private MediaMessageReceiverManager mediaMessageReceiverManager;
    private TextView textViewPageNumber;
    private Button buttonLeft;
    private Button buttonRight;
    private PhotoPreviewLayout photoPreviewLayout;
    private ListView filePageListView;
    private FSurfaceViewWhiteboard surfaceViewWhiteboard;
    private View viewFilesharecontrol;
    private FileSharePageItemAdapter fileSharePageItemAdapter;
    private WhiteboardMessageSender whiteboardMessageSender;
    public WbToolbar wbToolbar;

    private View actionBarCollapse;
    private Button buttonMainSpeaker;
    private Button buttonStopSpeak;
    /**
     * 主视图主内容显示区域
     */
    private View mainView;
    /**
     * Starts at construction time, so `moderate()` also rejects a page-button click made within
     * 1158 ms of building the controller.
     */
    private long clickTime = System.currentTimeMillis();

    private Listener listener;
    /**
     * Pixel offset used to lift the page control bar while the toolbar is collapsed; it stays 0
     * until `setBottomBarHeight` is called.
     */
    private int bottomHeight;

    public MeetingFileShareController1(Activity activity,
                                       MediaMessageReceiverManager mediaMessageReceiverManager, FileShareMessageReceiver fileShareMessageReceiver, View rootView) {
        this.activity = activity;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
        this.rootView = rootView;
        this.fileShareMessageReceiver = fileShareMessageReceiver;
    }

    /**
     * Views must exist before `initDatas` runs, because it attaches the adapter to
     * `filePageListView` and hands the sender to `wbToolbar`.
     */
    public void init() {
        initViews();
        initDatas();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        textViewPageNumber = (TextView) rootView.findViewById(R.id.textview_pageno);
        buttonLeft = (Button) rootView.findViewById(R.id.button_left);
        buttonRight = (Button) rootView.findViewById(R.id.button_right);
        photoPreviewLayout = (PhotoPreviewLayout) rootView.findViewById(R.id.layout_sharefilecontent);
        surfaceViewWhiteboard = photoPreviewLayout.getSurfaceViewWhiteboard();
        // Sets the drawing colour to opaque red (ARGB).
        surfaceViewWhiteboard.setPaintColor(0xFFFF0000);
        viewFilesharecontrol = rootView.findViewById(R.id.view_filesharecontrol);
        filePageListView = (ListView) rootView.findViewById(R.id.listview_filepage);

        buttonLeft.setOnClickListener(this);
        buttonRight.setOnClickListener(this);
        actionBarCollapse = rootView.findViewById(R.id.fs_actionbar_collapse);
        actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
        actionBarCollapse.setOnClickListener(this);
        wbToolbar = (WbToolbar) rootView.findViewById(R.id.toolbar);
        // The toolbar receives the whiteboard here, and receives its message sender later in
        // `initDatas`.
        wbToolbar.setType(2);
        wbToolbar.setWhiteBoard(surfaceViewWhiteboard);
        mainView = rootView.findViewById(R.id.main_view);
        //主视图的触摸需要屏蔽掉
        mainView.setOnTouchListener((v, event) -> true);
    }

    private void initDatas() {
        fileSharePageItemAdapter = new FileSharePageItemAdapter();
        filePageListView.setAdapter(fileSharePageItemAdapter);
        // Only the board owner may jump to a page from the list; everyone else gets an error toast
        // and the page stays the same.
        filePageListView.setOnItemClickListener((parent, view, position, id) -> {
            if (mediaMessageReceiverManager.isBoardOwner()) {
                selectItem(position, true);
            } else {
                ErrorToast.showError("您没有翻页的操作权限", activity);
            }
        });

        // 注册文件共享消息
        FileShareMessageHandler fileShareMessageHandler = new FileShareMessageHandler();
        // Replaces the receiver passed to the constructor with the one held by the conference's
        // `wsProxy`, so handlers and the sender all work on that instance.
        fileShareMessageReceiver = GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver();
        fileShareMessageReceiver.addMessageHandler(fileShareMessageHandler);

        mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
        // The same handler object is registered on both receivers, so it sees actions from either
        // source through one `handlerMessage` method.
        mediaMessageReceiverManager.addMessageHandler(fileShareMessageHandler);

        // The sender is built on the file-share receiver; `selectPage` and `enterShareFileMode`
        // attach it to pages and handlers later.
        whiteboardMessageSender = new WhiteboardMessageSender(
                fileShareMessageReceiver);
        wbToolbar.setMsgSender(whiteboardMessageSender);
    }

    /**
     * The `isShow` flag makes repeated `show`/`hide` calls no-ops, so visibility is only changed
     * on a real state change.
     */
    public void show() {
        if (!isShow) {
            surfaceViewWhiteboard.setVisibility(View.VISIBLE);
            rootView.setVisibility(View.VISIBLE);
            isShow = true;
        }
    }

    public void hide() {
        if (isShow) {
            surfaceViewWhiteboard.setVisibility(View.GONE);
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
     * 选择文档列表的项目
     *
     * @param pos            文档页面位置
     * @param isNeedResponse 是否需要选择
     */
    public void selectItem(int pos, boolean isNeedResponse) {
        // A repeated selection of the current page returns here, before the state update and
        // before any switch-page request is sent.
        if (selectedPosition == pos) { // 如果选择就没有必要弹起来了
            return;
        }

        selectedPosition = pos;
        // for record page number, for next loading use it
        fileShareMessageReceiver.getFileShareListData().pageno = selectedPosition;
        fileSharePageItemAdapter.notifyDataSetChanged();
        if (fileSharePageItemAdapter.getCount() > 0) {
            // The label is 1-based: for pos 2 with 10 thumbnails it reads "当前页面 3 /10". It is left
            // unchanged when the list is empty.
            textViewPageNumber.setText("当前页面 " + (selectedPosition + 1) + " /"
                    + fileSharePageItemAdapter.getCount());
        }

        // 是否需要切换显示的页面
        if (isNeedResponse) {
            selectPage();
        }

        // The request is sent whether or not `isNeedResponse` is set, and after the page itself
        // has been switched.
        this.sendPageChange(pos);
    }

    private void selectPage() {
        // `selectPage` relies on `selectedFileShareData` being set, which only happens in
        // `enterShareFileMode`.
        FPage selectedFPage = selectedFileShareData.pageManager.getSelectedPage();
        if (selectedFPage != null) {
            // Detaching the sender from the previously shown page means actions are reported only
            // for the page on screen.
            selectedFPage.getActionManager().removeActionStateChangeListener(
                    whiteboardMessageSender);
        }

        selectedFileShareData.pageManager.selectPage(
                selectedPosition, true);
        FPage page = selectedFileShareData.pageManager.getSelectedPage();
        if (page == null) {
            // If the page manager has no page at `selectedPosition`, the sender stays detached and
            // the surface keeps its current page.
            return;
        }
        page.getActionManager().addActionStateChangeListener(
                whiteboardMessageSender);

        // 设置对应的page的手势
        page.getGestureDispacher().getGesture(0).getChildGesture(1).setEnable(false);
        page.getGestureDispacher().getGesture(3).getChildGesture(0).setEnable(false);
        page.getGestureDispacher().getGesture(4).setEnable(true);
        page.getGestureDispacher().getGesture(4).setActive(true);

        // Sizes the page's background drawable to the surface's current width and height before
        // the surface starts showing the page.
        selectedFileShareData.pageManager.getSelectedPage().getBitmapDrawable().setSize(surfaceViewWhiteboard.getWidth(),
                surfaceViewWhiteboard.getHeight());

        surfaceViewWhiteboard.setPage(selectedFileShareData.pageManager
                .getSelectedPage());
    }

    /**
     * 进入文档分享模式
     *
     * @param fileShareData
     */
    private void enterShareFileMode(FileShareData fileShareData) {
        // 调整控件状态
        if (selectedFileShareData != null) {
            // Frees the pages of the document being replaced before the reference is overwritten.
            selectedFileShareData.clearPages();
        }
        selectedFileShareData = fileShareData;

        // for record page number, for next loading use it
        fileShareMessageReceiver.getFileShareListData().pageno = selectedPosition;
        fileShareMessageReceiver.getFileShareListData().current = selectedFileShareData.id;
        // Resetting the adapter makes the thumbnail count that of the new document before the
        // label is built from it.
        fileSharePageItemAdapter.setShareFileInfo(fileShareData);
        if (fileSharePageItemAdapter.getCount() > 0) {
            textViewPageNumber.setText("当前页面 " + (selectedPosition + 1) + "/"
                    + fileSharePageItemAdapter.getCount());
        }

        filePageListView.scrollTo(0, 0);

        selectedFileShareData = fileShareData;
        // Pages are loaded before the new `WhiteboardMessageHandler` and the surface are given
        // this document's page manager.
        selectedFileShareData.loadedPages();

        if (whiteboardMessageHandler != null) {
            // Removing the old handler leaves only one whiteboard handler registered, tied to the
            // current document's page manager.
            fileShareMessageReceiver.removeMessageHandler(whiteboardMessageHandler);
        }
        whiteboardMessageHandler = new WhiteboardMessageHandler(
                selectedFileShareData.pageManager, whiteboardMessageSender, surfaceViewWhiteboard);
        fileShareMessageReceiver.addMessageHandler(whiteboardMessageHandler);


        surfaceViewWhiteboard.setVisibility(View.VISIBLE);
        // The surface gets the page manager first, then `selectPage` picks the page at
        // `selectedPosition` and attaches the sender to it.
        surfaceViewWhiteboard.setPageManager(selectedFileShareData.pageManager);
        selectPage();
    }

    /**
     * 文件共享消息处理
     */
    private class FileShareMessageHandler extends MessageHandler {
        /**
         * Only actions added to `handleredAction` here are meant to reach this handler; several
         * are accepted but do nothing in `handlerMessage`.
         */
        public FileShareMessageHandler() {
            this.handleredAction.add("onInitFileShare");
            this.handleredAction.add("onSubmitFile");
            this.handleredAction.add("onStartSpeaking");
            this.handleredAction.add("onStopSpeaking");
            this.handleredAction.add("toSpeaker");
            this.handleredAction.add("toSpeaker_resp");
            this.handleredAction.add("onSwitchPage");
            this.handleredAction.add("onJoinHub");
            this.handleredAction.add("onBgRotate");
            this.handleredAction.add("onFileShareReset");
            this.handleredAction.add("onIwbLocked");
            this.handleredAction.add("onIwbUnLocked");
        }

        @Override
        public boolean handlerMessage(HandlerMessage message) {

            // View work in each branch is posted with `runOnUiThread`, so it runs on the UI thread
            // whichever thread delivers the message.
            if (message.action.equals("onStartSpeaking")) {
                // `onStartSpeaking` is ignored until `onInitFileShare` has stored the list data in
                // `shareFileData`.
                if (shareFileData != null) {
                    final Map<String, Object> contentMap = (Map<String, Object>) message.data;
                    if (contentMap.containsKey("pageno")) {
                        // `selectedPosition` is set on the calling thread before the posted
                        // runnable reads it. For example, `{id, pageno: 3}` opens the fourth page,
                        // and a missing `pageno` opens the first.
                        selectedPosition = (Integer) contentMap.get("pageno");
                    } else {
                        selectedPosition = 0;
                    }

                    final FileShareData fileShareData = shareFileData
                            .loadShareFileById((String) contentMap.get("id"));

                    // An id that matches no document in the list leaves the current view
                    // unchanged.
                    if (fileShareData != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                enterShareFileMode(fileShareData);
                            }
                        });
                    }
                }
            } else if (message.action.equals("onStopSpeaking")) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MeetingFileShareController1.this.hide();
                    }
                });

            } else if (message.action.equals("onInitFileShare")) {
                shareFileData = (FileShareListData) message.data;
                // A negative stored page is clamped to 0. For example, `pageno` -1 opens page 1.
                selectedPosition = shareFileData.pageno;
                if (selectedPosition < 0) {
                    selectedPosition = 0;
                }

                // This lookup is used as a presence check; the posted runnable looks the document
                // up again by the same `current` id.
                selectedFileShareData = shareFileData
                        .loadShareFileById(shareFileData.current);
                if (selectedFileShareData != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            enterShareFileMode(shareFileData
                                    .loadShareFileById(shareFileData.current));
                        }
                    });
                }
            } else if (message.action.equals("toSpeaker")) {

            } else if (message.action.equals("toSpeaker_resp")) {
                Map<String, Object> contentMap = (Map<String, Object>) message.data;
            } else if (message.action.equals("onSwitchPage")) {
                final PageData pageData = (PageData) message.data;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // `true` makes the surface switch to the received page `p`, not only the
                        // list highlight and label.
                        selectItem(pageData.p, true);
                    }
                });

            } else if (message.action.equals("onBgRotate")) {
                Map<String, Object> args = (Map<String, Object>) message.data;
                // The rotation is read here, on the calling thread, and applied later to whatever
                // page the surface shows when the runnable runs.
                final int rotate = (Integer) args.get("rotation");

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (surfaceViewWhiteboard != null && surfaceViewWhiteboard.getPage() != null) {
                            surfaceViewWhiteboard.getPage().getBitmapDrawable().setRotate(rotate);
                        }
                    }
                });


            } else if (message.action.equals("onFileShareReset")) {
                GlobalDatas.getInstance().conference.wsProxy
                        .getMediaMessageReceiverManager().getCurrentBoard();
            } else if (message.action.equals("onIwbLocked")) {
                // 锁屏库暂时不添加处理
            } else if (message.action.equals("onIwbUnLocked")) {
            }

            // Each action, handled or not, is passed on to the base class, whose return value is
            // what the caller receives.
            return super.handlerMessage(message);
        }
    }

    /**
     * 文档分享界面的文档列表
     */
    private class FileSharePageItemAdapter extends BaseAdapter {
        /**
         * A null document, or one without `icons`, gives an empty list.
         */
        private FileShareData shareFileInfo;

        public void setShareFileInfo(FileShareData shareFileInfo) {
            this.shareFileInfo = shareFileInfo;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (shareFileInfo == null) {
                return 0;
            }

            if (shareFileInfo.icons == null) {
                return 0;
            }

            return shareFileInfo.icons.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only its border, number and image are rebound below.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.item_sharefilepage, null);
            }
            BitmapBorderImageView imageView = (BitmapBorderImageView) convertView
                    .findViewById(R.id.imageview_filesharepage);

            String icon = shareFileInfo.icons.get(position);
            // The border follows the controller's `selectedPosition`, which is why `selectItem`
            // calls `notifyDataSetChanged` after changing it.
            if (position == selectedPosition) {
                imageView.setBorderSelected(true);
            } else {
                imageView.setBorderSelected(false);
            }

            TextView textView = (TextView) convertView
                    .findViewById(R.id.textview_imageno);
            // Thumbnail numbers are 1-based, matching the page label.
            textView.setText((position + 1) + "");

            String http = shareFileInfo.http;
            // The image address is the document's `http` prefix joined directly to the icon name,
            // with no separator added.
            String url = http + icon;

            Glide.with(Glide.get(null).getContext()).load(url).into(imageView);

            return convertView;
        }

    }

    /**
     * 操作是否允许，当前总是允许
     *
     * @param targetId
     * @return
     */
    public boolean isOperationPermited(String targetId) {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_left) {
            if (!isOperationPermited(selectedFileShareData.owner)) {
                ErrorToast.showError("您没有翻页的操作权限", activity);
                return;
            }
            // Boundary checks run before `moderate()`, so a refused click at the first page does
            // not reset the throttle timer.
            if (selectedPosition == 0
                    || fileSharePageItemAdapter.getCount() <= 0) {
                return;
            }

            if (!moderate()) {
                return;
            }

            selectItem(selectedPosition - 1, true);
        } else if (v.getId() == R.id.button_right) {
            if (!isOperationPermited(selectedFileShareData.owner)) {
                ErrorToast.showError("您没有翻页的操作权限", activity);
                return;
            }
            // Stops at the last page: with 5 thumbnails and `selectedPosition` 4, 4 + 1 >= 5 and
            // nothing happens.
            if (fileSharePageItemAdapter.getCount() <= 0
                    || selectedPosition + 1 >= fileSharePageItemAdapter.getCount()) {
                return;
            }

            if (!moderate()) {
                return;
            }
            selectItem(selectedPosition + 1, true);

        } else if (v.getId() == R.id.fs_actionbar_collapse) {
            //点击收起操作栏按钮，切换其图标
            if (wbToolbar.getVisibility() == View.VISIBLE) {//未折叠
                photoPreviewLayout.setTouchEnable(false);

                actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_edit);
                wbToolbar.setVisibility(View.GONE);
                // While collapsed, the control bar is raised by `bottomHeight`; when expanded,
                // `adjustBar(0)` drops it back to the bottom edge.
                adjustBar(bottomHeight);
                if (null != listener) {
                    listener.onBarStateChange(false);
                }
                android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                        (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size),
                        (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size));
                layoutParams.leftMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
                layoutParams.rightMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
                layoutParams.topMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
                layoutParams.bottomMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
                actionBarCollapse.setLayoutParams(layoutParams);
                // Returning false lets touches on the main view go through, instead of being
                // consumed as they are while the toolbar is shown.
                mainView.setOnTouchListener((v1, event) -> false);
            } else {
                photoPreviewLayout.setTouchEnable(true);
                actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
                wbToolbar.setVisibility(View.VISIBLE);
                adjustBar(0);
                if (null != listener) {
                    listener.onBarStateChange(true);
                }
                android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                        (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size),
                        (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size));
                layoutParams.leftMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_marginleft);
                layoutParams.rightMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
                layoutParams.bottomMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
                actionBarCollapse.setLayoutParams(layoutParams);
                // Puts back the touch blocking that `initViews` set up, because the toolbar is
                // visible again.
                mainView.setOnTouchListener((v1, event) -> true);
            }
        }
    }

    /**
     * Accepted clicks must be at least 1158 ms apart. With `clickTime` 5000, a click at 5800 is
     * refused and the time is left at 5000; a click at 6200 is accepted and `clickTime` becomes
     * 6200.
     */
    private boolean moderate() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - clickTime < 1158L) {
            ErrorToast.showError("请您慢点操作", activity);
            return false;
        } else {
            clickTime = currentTimeMillis;
        }
        return true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect the next time the toolbar is collapsed; it does not move the bar if it is
     * already collapsed.
     */
    public void setBottomBarHeight(int height) {
        this.bottomHeight = height;
    }

    /**
     * Called from the collapse toggle with the toolbar's new visibility: false after collapsing,
     * true after expanding.
     */
    public interface Listener {
        /**
         * wbtoolbar状态改变
         *
         * @param visible
         */
        public void onBarStateChange(boolean visible);
    }

    /**
     * Both branches anchor the control bar bottom-centre in a `FrameLayout`. A value of 120 puts
     * it 120 px above the bottom, and 0 leaves no margin.
     */
    public void adjustBar(int value) {
        if (value == 0) {
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            frameLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            viewFilesharecontrol.setLayoutParams(
                    frameLayoutParams
            );
        } else {
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            frameLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            frameLayoutParams.bottomMargin = value;
            viewFilesharecontrol.setLayoutParams(
                    frameLayoutParams
            );
        }
    }

    public void putAway() {
        // The null check covers calls made before `init()` has looked up the toolbar.
        if (null != wbToolbar) {
            wbToolbar.putAwayAll();
        }
    }

    /**
     * Needs `init()` first, since the sender is created in `initDatas`; `selectItem` also sends
     * through here for every page change it accepts.
     */
    public void sendPageChange(int pageIndex) {
        this.whiteboardMessageSender.requestSwitchPage(pageIndex);
    }
}
