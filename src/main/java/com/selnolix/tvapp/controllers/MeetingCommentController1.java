/*
 * Runs a comment whiteboard drawn over a canvas view, with its strokes passed to and from a
 * comment message receiver. `init` looks up the views and builds a message sender and handler
 * around the surface, then registers the handler with the receiver. `changeCommentWithRemotePage`
 * or `changeCommentWithLocalPage` then installs a fresh page manager into both handler and
 * surface. `show` and `hide` toggle visibility. The collapse button flips the toolbar, touch input
 * and control placement. `init` must run before the other methods except `putAway`, and
 * `setPageBgImage` needs a page manager from one of the change methods.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selnolix.media.ws.comment.CommentMessageReceiver;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.view.WbToolbar;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.config.WhiteConfig;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.remote.WhiteboardMessageHandler;
import com.selnolix.whiteboard.utils.WhiteboardLoaderUtil;
import com.selnolix.whiteboard.view.PhotoPreviewLayout;

public class MeetingCommentController1 implements View.OnClickListener {
    private FSurfaceViewWhiteboard surfaceViewWhiteboard;
    private FPageManager pageManager;
    /**
     * Guards `show` and `hide` so each acts only on a real visibility change. Starting false means
     * the first `show` call takes effect.
     */
    private boolean isShow = false;
    private View rootView;
    private WhiteboardMessageHandler whiteboardMessageHandler;
    private WhiteboardMessageSender whiteboardMessageSender;
    private CommentMessageReceiver commentMessageReceiver;
    private MediaMessageReceiverManager mediaMessageReceiverManager;
    private WbToolbar wbToolbar;
    private View actionBarCollapse;
    private View comControl;
    private Listener listener;
    private Activity activity;
    /**
     * Bottom margin for the control bar while the toolbar is collapsed. It stays zero until
     * `setBottomBarHeight` is called, and zero makes `adjustBar` put the bar flush with the
     * bottom.
     */
    private int bottomHeight;

    /**
     * Only stores references. No views are looked up here, so the view fields stay null until
     * `init` runs.
     */
    public MeetingCommentController1(Activity activity, MediaMessageReceiverManager mediaMessageReceiverManager, CommentMessageReceiver commentMessageReceiver, View canvasView) {

        this.activity = activity;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
        this.rootView = canvasView;
        this.commentMessageReceiver = commentMessageReceiver;

    }

    public void init() {
        initBar();
        comControl = rootView.findViewById(R.id.com_control);
        surfaceViewWhiteboard = ((PhotoPreviewLayout) rootView.findViewById(R.id.layout_filecomment))
                .getSurfaceViewWhiteboard();
        surfaceViewWhiteboard.setPaintColor(Color.RED);
        // The sender must exist before the handler, which is built from it. The handler is then
        // registered so the receiver forwards comment messages to this surface.
        whiteboardMessageSender = new WhiteboardMessageSender(commentMessageReceiver);
        whiteboardMessageHandler = new WhiteboardMessageHandler(null, whiteboardMessageSender, surfaceViewWhiteboard);
        commentMessageReceiver.addMessageHandler(whiteboardMessageHandler);
        wbToolbar = (WbToolbar) rootView.findViewById(R.id.toolbar);
        wbToolbar.setWhiteBoard(surfaceViewWhiteboard);
        wbToolbar.setType(3);
        wbToolbar.setMsgSender(whiteboardMessageSender);
    }

    private void initBar() {
        actionBarCollapse = rootView.findViewById(R.id.actionbar_collapse);
        actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
        actionBarCollapse.setOnClickListener(this);
    }

    /**
     * Builds a new one-page manager, selects page 0, centres and reloads its background, then
     * makes the sender listen to that page's actions. Each call replaces the previous manager in
     * both the handler and the surface.
     */
    public void changeCommentWithLocalPage(String pagedataJson) {
        pageManager = new FPageManager("screen_page");
        pageManager.newPage(false);
        pageManager.selectPage(0, false);
        pageManager.getSelectedPage().getBitmapDrawable().setIs2Center(true);
        pageManager.getSelectedPage().reload();
        // Only the selected page's action manager gets the sender, so actions on that page are the
        // ones reported.
        pageManager.getSelectedPage().getActionManager().addActionStateChangeListener(whiteboardMessageSender);

        whiteboardMessageHandler.resetPageManager(pageManager);
        surfaceViewWhiteboard.setPageManager(pageManager);
        surfaceViewWhiteboard.setPage(pageManager.getSelectedPage());

    }

    /**
     * Sets the background URL on the selected page. The bitmap is reloaded only when that page is
     * the one on screen. The change is then requested through the receiver with the page's index.
     */
    public void setPageBgImage(String uri) {
        FPage fPage = pageManager.getSelectedPage();
        if (fPage != null) {
            fPage.getBitmapDrawable().setBitmapUrl(uri);
            if (fPage == surfaceViewWhiteboard.getPage()) {
                fPage.getBitmapDrawable().reload();
            }
            commentMessageReceiver.reqeustChangeBGImage(uri, fPage.getIndex());
        }
    }

    /**
     * Converts the receiver's screen page data into a page inside a new manager, then selects
     * index 0. When the receiver has no data it falls back to a blank local page, so a page
     * manager is installed either way.
     */
    public void changeCommentWithRemotePage() {
        PageData pagedata = commentMessageReceiver.getScreenPageData();
        if (pagedata != null) {
            pageManager = new FPageManager("screen_page", true);
            FPage fpage = WhiteboardLoaderUtil.pageData2Page(pagedata, pageManager);
            fpage.getBitmapDrawable().setIs2Center(true);
            fpage.reload();
            pageManager.selectPage(0, false);

            whiteboardMessageHandler.resetPageManager(pageManager);

            surfaceViewWhiteboard.setPageManager(pageManager);
            surfaceViewWhiteboard.setPage(pageManager.getSelectedPage());
            // The sender is attached to the selected page after the surface is switched. The local
            // path does this before switching the surface.
            pageManager.getSelectedPage().getActionManager().addActionStateChangeListener(whiteboardMessageSender);
        } else {
            changeCommentWithLocalPage("");
        }


    }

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
            // Called only on a visible-to-hidden transition, so repeated `hide` calls release it
            // once.
            WhiteConfig.release();
        }
    }

    /**
     * Ends the message sender's worker when the meeting screen is destroyed.
     */
    public void release() {
        whiteboardMessageSender.release();
    }


    /**
     * The toolbar's current visibility decides the branch. If visible, it collapses: touch is
     * disabled, the toolbar is hidden, the controls are raised by `bottomHeight` and listeners get
     * false. Otherwise it expands the toolbar and reverses each of these steps. The two branches
     * differ in the button's left-margin resource.
     */
    @Override
    public void onClick(View v) {
        if (wbToolbar.getVisibility() == View.VISIBLE) {
            surfaceViewWhiteboard.setTouchEnable(false);
            actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_edit);
            wbToolbar.setVisibility(View.GONE);
            adjustBar(bottomHeight);
            if (listener != null) {
                listener.onBarStateChange(false);
            }
            // The button is kept square using the icon-size dimension. `getDimension` returns
            // pixels as a float, which the cast truncates.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size),
                    (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size)
            );
            params.leftMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
            params.rightMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
            params.topMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
            params.bottomMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
            actionBarCollapse.setLayoutParams(params);


        } else {
            surfaceViewWhiteboard.setTouchEnable(true);
            actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
            wbToolbar.setVisibility(View.VISIBLE);
            adjustBar(0);
            if (listener != null) {
                listener.onBarStateChange(true);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size),
                    (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size)
            );
            params.leftMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_marginleft);
            params.rightMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
            params.topMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
            params.bottomMargin = (int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin);
            actionBarCollapse.setLayoutParams(params);
        }
    }


    public void setBottomBarHeight(int bottomHeight) {
        this.bottomHeight = bottomHeight;
    }

    /**
     * Places `comControl` at the bottom centre of its frame, with fresh params each call replacing
     * the old ones. Zero leaves no margin; any other value becomes the bottom margin. For example,
     * a `bottomHeight` of 120 puts the controls 120 px above the bottom edge.
     */
    public void adjustBar(int bottomMargin) {

        if (bottomMargin == 0) {
            FrameLayout.LayoutParams cl_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cl_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            comControl.setLayoutParams(cl_params);
        } else {
            FrameLayout.LayoutParams cl_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cl_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            cl_params.bottomMargin = bottomMargin;
            comControl.setLayoutParams(cl_params);

        }
    }

    public void putAway() {
        // The null check lets this run safely before `init` has created the toolbar.
        if (wbToolbar != null) {
            wbToolbar.putAwayAll();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Told of toolbar state changes from the collapse button: true once expanded, false once
     * collapsed.
     */
    public interface Listener {
        void onBarStateChange(boolean isShow);
    }
}
