/*
 * Runs the annotation layer of a meeting: a whiteboard surface inside a PhotoPreviewLayout, its
 * tool bar, and the link between local drawing and the comment channel. init must come first; it
 * finds the whiteboard, builds the pencil popup, and registers a WhiteboardMessageHandler that
 * sends through a WhiteboardMessageSender built on the given CommentMessageReceiver. Each page
 * change then builds a fresh FPageManager and points the handler, the surface and the sender
 * listener at it, either from the remote screen page or as one local page. The collapse button
 * turns whiteboard touch off and on, while OnGraphicButtonClick picks the tool or clears the page.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnolix.media.ws.comment.CommentMessageReceiver;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.dialog.AlertDialog;
import com.selnolix.tvapp.popuwindow.PopupWindowPencil;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.remote.WhiteboardMessageHandler;
import com.selnolix.whiteboard.utils.WhiteboardLoaderUtil;
import com.selnolix.whiteboard.view.PhotoPreviewLayout;

public class MeetingCommentController  implements View.OnClickListener{


    //批注
    private View edit;

    /**
     * Button that collapses or expands the tool bar; its background and margins change with that
     * state.
     */
    private View actionBarCollapse;

    private View buttonDrawPath;

    private View buttonErasure;

    private View buttonSelect;

    private View buttonClear;

    //铅笔设置弹出层
    PopupWindowPencil pencilPopupWindow=null;

    /**
     * One listener instance shared by the four tool buttons.
     */
    private OnGraphicButtonClick onGraphicButtonClick = new OnGraphicButtonClick();

    //是否显示
    private boolean isShow = false;

    //Activity
    private Activity activity;

    private MediaMessageReceiverManager mediaMessageReceiverManager;

    private CommentMessageReceiver commentMessageReceiver;

    //持有资源的根view
    private View rootView;

    //WB
    private FSurfaceViewWhiteboard surfaceViewWhiteboard;

    /**
     * Sends local whiteboard actions through the comment receiver; each new page registers it as
     * an action listener.
     */
    private WhiteboardMessageSender whiteboardMessageSender;

    /**
     * Applies incoming whiteboard messages to the surface; resetPageManager must be called on it
     * after every page-manager swap.
     */
    private WhiteboardMessageHandler whiteboardMessageHandler;

    /**
     * Null until one of the changeComment methods runs, so setPageBgImage needs one of them to
     * have been called first.
     */
    private FPageManager pageManager;


    //构造方法
    public MeetingCommentController(Activity activity,
                                    MediaMessageReceiverManager mediaMessageReceiverManager,
                                    CommentMessageReceiver receiver,
                                    View rootView) {
        this.activity = activity;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;

        this.rootView = rootView;

        this.commentMessageReceiver = receiver;
    }



    public void init() {

        //加载顶部菜单
        initBar();

        surfaceViewWhiteboard = ((PhotoPreviewLayout) rootView.findViewById(R.id.layout_filecomment))
                .getSurfaceViewWhiteboard();
        // ARGB value for opaque red, used as the starting pencil color.
        surfaceViewWhiteboard.setPaintColor(0xFFFF0000);
        // The popup is given the whiteboard, so pencil settings are applied to it directly.
        pencilPopupWindow = new PopupWindowPencil(activity, surfaceViewWhiteboard);

        whiteboardMessageSender = new WhiteboardMessageSender(commentMessageReceiver);
        whiteboardMessageHandler = new WhiteboardMessageHandler(null, whiteboardMessageSender, surfaceViewWhiteboard);
        // Registering the handler ties incoming comment messages to this whiteboard.
        commentMessageReceiver.addMessageHandler(whiteboardMessageHandler);
    }

    /**
     * 初始化顶部菜单
     */
    private void initBar() {
        //顶部菜单按钮
        edit = rootView.findViewById(R.id.edit);
        actionBarCollapse = rootView.findViewById(R.id.actionbar_collapse);
        // Starts with the expanded look, which matches the expanded branch of onClick.
        actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_collapse_left);
        actionBarCollapse.setOnClickListener(this);


        buttonDrawPath = rootView.findViewById(R.id.button_drawpath);
        ((View) buttonDrawPath.findViewById(R.id.icon_type))
                .setBackgroundResource(R.drawable.wb_btn_actionbar_pencil);
        ((TextView) buttonDrawPath.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_pencil);

        buttonErasure = rootView.findViewById(R.id.button_erasure);
        ((View) buttonErasure.findViewById(R.id.icon_type))
                .setBackgroundResource(R.drawable.wb_btn_actionbar_rubber);
        ((TextView) buttonErasure.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber);
        // A View keeps only one click listener, so this one is replaced when onGraphicButtonClick
        // is set below.
        buttonErasure.setOnClickListener(this);


        buttonSelect = rootView.findViewById(R.id.button_select);
        ((View) buttonSelect.findViewById(R.id.icon_type))
                .setBackgroundResource(R.drawable.wb_btn_actionbar_drag);
        ((TextView) buttonSelect.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_drag);

        buttonClear = rootView.findViewById(R.id.button_clear);
        ((View) buttonClear.findViewById(R.id.icon_type))
                .setBackgroundResource(R.drawable.wb_btn_actionbar_clear);
        ((TextView) buttonClear.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_clear);

        //给按钮加监听
        buttonDrawPath.setOnClickListener(onGraphicButtonClick);
        buttonErasure.setOnClickListener(onGraphicButtonClick);
        buttonSelect.setOnClickListener(onGraphicButtonClick);
        buttonClear.setOnClickListener(onGraphicButtonClick);
    }

    public void changeCommentWithLocalPage(String path) {
        // 白板页面生成
        pageManager = new FPageManager("screen_page");
        // Each call builds a new manager with one page and replaces the one held in pageManager.
        pageManager.newPage(false);
        // 只会存在一页
        pageManager.selectPage(0, false);
        // 保持居中的状态
        pageManager.getSelectedPage().getBitmapDrawable()
                .setIs2Center(true);
        // 加载图片
        pageManager.getSelectedPage().reload();
        // 因为本身作为发送方，所以需要添加消息监听, 这里监听的是白板的消息，发送给服务器
        pageManager.getSelectedPage().getActionManager()
                .addActionStateChangeListener(whiteboardMessageSender);
        // 给消息处理器重新设置PageManager
        whiteboardMessageHandler.resetPageManager(pageManager);
        // 设置页面管理器
        surfaceViewWhiteboard.setPageManager(pageManager);
        // The handler, the surface and the sender listener must all end up on the same manager and
        // selected page, or incoming and outgoing drawing would target different pages.
        surfaceViewWhiteboard.setPage(pageManager.getSelectedPage());

    }

    public void setPageBgImage(String path){

        // Uses the selected page of the current manager; a null page skips all the work.
        FPage curPage =pageManager.getSelectedPage();
        if (curPage != null) {
            curPage.getBitmapDrawable().setBitmapUrl(path);

            // Only the page on screen is reloaded now; any other page just gets its new URL.
            if (curPage == surfaceViewWhiteboard.getPage()) {
                curPage.getBitmapDrawable().reload();
            }
            // Hands the path, together with the page index, to the comment receiver.
            commentMessageReceiver.reqeustChangeBGImage(path,curPage.getIndex());
        }
    }

    /**
     * Prefers the remote screen page; when there is none, it falls back to a local page with an
     * empty path.
     */
    public void changeCommentWithRemotePage() {
        // 获取当前远程的白板页面
        PageData pd = commentMessageReceiver.getScreenPageData();
        // 检查是否存在当前远程的白板页面
        if (pd != null) {
            // 白板页面生成
            pageManager = new FPageManager("screen_page", true);
            // 根据远程的page生成本地的page
            FPage page = WhiteboardLoaderUtil.pageData2Page(pd, pageManager);
            // 保持居中的状态
            page.getBitmapDrawable()
                    .setIs2Center(true);
            // 加载图片
            page.reload();
            // 选择第一页
            pageManager.selectPage(0, false);
            // 给消息处理器重新设置PageManager
            whiteboardMessageHandler.resetPageManager(pageManager);
            // 设置页面管理器
            surfaceViewWhiteboard.setPageManager(pageManager);
            surfaceViewWhiteboard.setPage(pageManager.getSelectedPage());
            // 因为本身作为发送方，所以需要添加消息监听, 这里监听的是白板的消息，发送给服务器
            pageManager.getSelectedPage().getActionManager()
                    .addActionStateChangeListener(whiteboardMessageSender);
        }else{
            changeCommentWithLocalPage("");
        }
    }

    public void show() {
        // The isShow flag makes repeated show calls do nothing.
        if (isShow == false) {
            surfaceViewWhiteboard.setVisibility(View.VISIBLE);
            rootView.setVisibility(View.VISIBLE);
            isShow = true;
        }
    }

    public void hide() {
        // Since isShow starts false, a hide before any show changes nothing, even if the views are
        // visible.
        if (isShow == true) {
            surfaceViewWhiteboard.setVisibility(View.GONE);
            rootView.setVisibility(View.GONE);
            isShow = false;
        }
    }


    /**
     * Handles only the collapse button and toggles on the edit area's visibility: visible means
     * collapse and disable touch, hidden means expand and enable touch.
     */
    @Override
    public void onClick(View v) {
        // 顶部菜单按钮
        if (edit.getVisibility() == View.VISIBLE) {
            // 不启用白板触摸
            surfaceViewWhiteboard.setTouchEnable(false);
            actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_edit);
            edit.setVisibility(View.GONE);
            // When collapsed, the button is an icon-sized square with the same margin on all four
            // sides.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) activity.getResources().getDimension(R.dimen.mediabar_icon_size),
                    (int) activity.getResources().getDimension(R.dimen.mediabar_icon_size));
            layoutParams.leftMargin = (int) activity.getResources().getDimension(
                    R.dimen.whiteboard_actionbar_margin);
            layoutParams.rightMargin = (int) activity.getResources().getDimension(
                    R.dimen.whiteboard_actionbar_margin);
            layoutParams.topMargin = (int) activity.getResources().getDimension(
                    R.dimen.whiteboard_actionbar_margin);
            layoutParams.bottomMargin = (int) activity.getResources().getDimension(
                    R.dimen.whiteboard_actionbar_margin);
            actionBarCollapse.setLayoutParams(layoutParams);
        } else {
            // 启用白板触摸
            surfaceViewWhiteboard.setTouchEnable(true);
            actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_collapse_left);
            edit.setVisibility(View.VISIBLE);

            //微调状态栏
            adjustBar(0);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) activity.getResources().getDimension(R.dimen.mediabar_icon_size),
                    (int) activity.getResources().getDimension(R.dimen.mediabar_icon_size));
            // When expanded, the left margin uses its own dimension and the other three keep the
            // common margin.
            layoutParams.leftMargin = (int) activity.getResources().getDimension(
                    R.dimen.whiteboard_actionbar_marginleft);
            layoutParams.rightMargin = (int) activity.getResources().getDimension(
                    R.dimen.whiteboard_actionbar_margin);
            layoutParams.topMargin = (int) activity.getResources().getDimension(
                    R.dimen.whiteboard_actionbar_margin);
            layoutParams.bottomMargin = (int) activity.getResources().getDimension(
                    R.dimen.whiteboard_actionbar_margin);
            actionBarCollapse.setLayoutParams(layoutParams);
        }
    }

    /**切换铅笔颜色的弹出层，如果已存在则隐藏，如果不存在则显示
     */
    public void togglePencilWindow(View anchor){
        /** 如果铅笔弹出层是显示状态 则隐藏该弹出层 */
        if(pencilPopupWindow.isShow()){
            pencilPopupWindow.hide();
        }else{
            /** 如果铅笔弹出层是隐藏状态 则显示该弹出层 */
            pencilPopupWindow.show(anchor);
        }
    }

    /**顶部菜单按钮监听
     */
    private class OnGraphicButtonClick implements View.OnClickListener{

        /**
         * Each tool branch passes its own state value to the whiteboard and marks only its own
         * button as selected; the clear branch leaves the selection marks unchanged.
         */
        @Override
        public void onClick(View v) {
            //画笔
            if(v.getId()==R.id.button_drawpath){
                //显示铅笔弹出层
                togglePencilWindow(buttonDrawPath);

                // Pressing the pencil again hides the popup that the first press opened.
                surfaceViewWhiteboard.setTouch2ActionState(0);
                buttonErasure.setSelected(false);
                buttonDrawPath.setSelected(true);
                buttonSelect.setSelected(false);
            }else
                //移动
                if(v.getId()==R.id.button_select){
                buttonErasure.setSelected(false);
                buttonDrawPath.setSelected(false);
                buttonSelect.setSelected(true);
                surfaceViewWhiteboard.setTouch2ActionState(3);
            }else
                //橡皮擦
                if(v.getId()==R.id.button_erasure){
                buttonErasure.setSelected(true);
                buttonDrawPath.setSelected(false);
                buttonSelect.setSelected(false);
                surfaceViewWhiteboard.setTouch2ActionState(1);

            }else
                    //清除
                    if (v.getId() == R.id.button_clear) {
                    //弹出提示
                    final AlertDialog confirm = new AlertDialog(activity,
                            "清除内容",
                            "确定清除所有批注内容？",
                            flag -> {
                                // Only a confirm clears the page; a cancel makes no change.
                                if (flag) {
                                    // 清空当前页面的内容
                                    FAction action = surfaceViewWhiteboard.getPage()
                                            .generateAction(6);
                                    // The clear action comes from the page shown on the surface
                                    // and runs through start, doing and finish in order as one
                                    // complete action; afterwards the touch state is set to the
                                    // same value the pencil button uses.
                                    action.start(null);
                                    action.doing(null);
                                    action.finish(null);
                                    //恢复为画笔状态
                                    surfaceViewWhiteboard.setTouch2ActionState(0);
                                }
                            });
                    confirm.setOkText("确定");
                    confirm.setCancelText("取消");
                    confirm.show();
                }

        }
    }

    public void adjustBar(int mWidth){

    }
}
