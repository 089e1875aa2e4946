/*
 * Builds a horizontal whiteboard toolbar and sends each button click to an FWhiteboard. setType
 * picks one of three icon and id resource array pairs. Clicks set the drawing mode, paint color
 * and stroke, run undo and redo, or open an image file dialog. The whiteboard, path listener and
 * fragment manager must be set before buttons are pressed, since onClick uses them without null
 * checks. The eraser and pencil popups are built once and toggled, while the 'more' popup is
 * rebuilt on each opening and reports lock and save clicks through Listener. Pen color and stroke
 * survive tool switches through static WhiteConfig fields.
 */
package com.selnolix.tvapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.dialog.AlertDialog;
import com.selnolix.tvapp.popuwindow.PopupWindowPencil;
import com.selnolix.utils.DefaultOptUtil;
import com.selnolix.whiteboard.FWhiteboard;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.background.FBackgroundColorDrawable;
import com.selnolix.whiteboard.config.WhiteConfig;
import com.selnolix.whiteboard.dialog.FileAndPathSelectDialog;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.view.fragment.BaseFragment;

import java.util.List;

/**
 * Extends LinearLayout so the items added in initViews sit in one row, and implements
 * OnClickListener so one onClick serves both the row items and the lock, unlock and save items of
 * the 'more' popup.
 */
public class WbToolbar extends LinearLayout implements View.OnClickListener {
    /**
     * setType handles only these three values; with any other, icons and ids keep their earlier
     * arrays, or stay null on a first call, which initViews cannot handle.
     */
    public static final int TYPE_WB = 1;
    public static final int TYPE_FS = 2;
    public static final int TYPE_COM = 3;
    private FWhiteboard whiteboard;
    private WhiteboardMessageSender whiteboardMessageSender;
    /**
     * Defaults to TYPE_WB, but no buttons exist until setType is called, because only setType
     * loads the arrays and calls initViews.
     */
    public int type = TYPE_WB;
    /**
     * Parallel arrays: index i of icons is the drawable for the item whose view id is index i of
     * ids, and setActionItemSelected relies on child i of this layout matching index i of ids.
     */
    public TypedArray icons;
    public TypedArray ids;
    /**
     * Values stored in lastActionType; the pencil branch of onClick compares against them to
     * choose between resetting the pen, restoring the saved pen or keeping it.
     */
    private static int ACTION_TYPE_PENCIL = 0;
    private static int ACTION_TYPE_FLUORESCENT = 1;
    private static int ACTION_TYPE_RUBBER = 2;
    private static int ACTION_TYPE_DRAG = 3;
    /**
     * Id of the last drawing tool clicked (pencil, fluorescent, eraser or drag), used to restore
     * the row highlight when the 'more' popup closes; it stays 0 until one of those is clicked.
     */
    private int lastActionId;
    private int lastActionType = ACTION_TYPE_PENCIL;
    private Listener listener;
    private FragmentManager fragmentManager;
    private BaseFragment.OnPathSelectedListener onPathSelectedListener;
    private FileAndPathSelectDialog imageFileAndPathSelectDialog;
    /**
     * Last values passed to updateWBLockState, kept so each newly inflated 'more' popup can apply
     * them to its lock and unlock items.
     */
    private boolean hasLockPermission;
    private boolean  isLocked;

    public WbToolbar(Context context) {
        this(context, null);
    }

    public WbToolbar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Orientation is forced to horizontal so the items always form a single row.
     */
    public WbToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOrientation(HORIZONTAL);
    }

    /**
     * Call once after construction: it loads the arrays for the toolbar kind and inflates one item
     * per id. A second call appends another full set of items, because initViews never removes
     * existing children.
     */
    public void setType(int type) {
        this.type = type;
        switch (type){
            case TYPE_WB:
                icons = getContext().getResources().obtainTypedArray(R.array.wb_toolbar_icons);
                ids = getContext().getResources().obtainTypedArray(R.array.wb_tools);
                break;
            case TYPE_FS:
                icons = getContext().getResources().obtainTypedArray(R.array.fs_toolbar_icons);
                ids = getContext().getResources().obtainTypedArray(R.array.fs_tools);
                break;
            case TYPE_COM:
                icons = getContext().getResources().obtainTypedArray(R.array.com_toolbar_icons);
                ids = getContext().getResources().obtainTypedArray(R.array.com_tools);
                break;
        }
        initViews();
    }

    /**
     * Each inflated item gets the resource id from ids so onClick can switch on it, and its icon
     * view gets the drawable at the same index of icons.
     */
    private void initViews() {
        for (int i = 0; i < ids.length(); i++) {
            View view = View.inflate(getContext(),R.layout.item_wb_actionbar_no_characters,null);
            view.setId(ids.getResourceId(i,0));
            view.findViewById(R.id.icon_type).setBackground(icons.getDrawable(i));
            //默认选中第一个
            if(i == 0){
                view.setSelected(true);
            }
            view.setOnClickListener(this);
            // addView has to come before the margin is set: the item was inflated with a null
            // root, so it has no layout params until addView attaches LinearLayout.LayoutParams,
            // and the cast below would otherwise fail.
            this.addView(view);
            int margin = (int) getContext().getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_margin);
            ((LayoutParams)view.getLayoutParams()).leftMargin = margin;
        }
    }

    /**
     * Must be set before any tool is clicked; onClick and the popup handlers call the whiteboard
     * without a null check.
     */
    public void setWhiteBoard(FWhiteboard whiteBoard) {
        this.whiteboard = whiteBoard;
    }

    /**
     * Both values are handed to a new FileAndPathSelectDialog each time the image button is
     * clicked.
     */
    public void setImageFileParams(BaseFragment.OnPathSelectedListener onPathSelectedListener, FragmentManager fragmentManager) {
        this.onPathSelectedListener = onPathSelectedListener;
        this.fragmentManager = fragmentManager;
    }

    /**
     * May stay unset; a background change is then applied only locally and nothing is sent.
     */
    public void setMsgSender(WhiteboardMessageSender whiteboardMessageSender) {
        this.whiteboardMessageSender = whiteboardMessageSender;
    }

    @Override
    public void onClick(View v) {
        // The ids come from initViews or from the 'more' popup items, which register this same
        // listener.
        switch (v.getId()){
            // The pencil popup is toggled first and created on first use, so pencilPopupWindow is
            // not null in the branches below, which then choose the pen state from the tool used
            // before this click.
            case R.id.pencil:
                //点击铅笔
                togglePencilWindow(v);
                //设置铅笔颜色
                if(lastActionType == ACTION_TYPE_FLUORESCENT){
                    //点击荧光笔切铅笔
                    whiteboard.setOpenBush(true);
                    // Coming from fluorescent: that branch overwrote the whiteboard's color and
                    // stroke without saving them, so the pen goes back to the default color and a
                    // stroke of 6, and WhiteConfig is updated so later switches restore the same
                    // values.
                    whiteboard.setPaintColor(WhiteConfig.DEFAULT_PENCIL_COLOR);
                    whiteboard.setPaintStrokeSize(6);
                    pencilPopupWindow.setSelectColor(WhiteConfig.DEFAULT_PENCIL_COLOR);
                    pencilPopupWindow.setStrokeSize(6);
                    WhiteConfig.currPenColor = WhiteConfig.DEFAULT_PENCIL_COLOR;
                    WhiteConfig.currPenStrokeSize = 6;
                    WhiteConfig.currOpenBush = true;
                } else if(lastActionType != ACTION_TYPE_PENCIL){
                    //点击非铅笔切铅笔
                    whiteboard.setOpenBush(WhiteConfig.currOpenBush);
                    // Coming from eraser or drag: the pen values saved in WhiteConfig are
                    // reapplied to the whiteboard and pushed into the popup so its selection
                    // matches.
                    whiteboard.setPaintColor(WhiteConfig.currPenColor);
                    whiteboard.setPaintStrokeSize(WhiteConfig.currPenStrokeSize);
                    pencilPopupWindow.setSelectColor(WhiteConfig.currPenColor);
                    pencilPopupWindow.setStrokeSize(WhiteConfig.currPenStrokeSize);
                } else {
                    //不变
                    whiteboard.setOpenBush(WhiteConfig.currOpenBush);
                    // Pencil clicked again: the saved values are reapplied to the whiteboard only,
                    // and the popup is not updated.
                    whiteboard.setPaintColor(WhiteConfig.currPenColor);
                    whiteboard.setPaintStrokeSize(WhiteConfig.currPenStrokeSize);
                }
                //设置铅笔类型
                whiteboard.setTouch2ActionState(0);
                // Recorded only after the branches above have read the previous tool type.
                lastActionType = ACTION_TYPE_PENCIL;
                lastActionId = v.getId();
                setActionItemSelected(v.getId(),lastActionType);
                break;
            case R.id.fluorescent:
                //荧光笔
                lastActionType = ACTION_TYPE_FLUORESCENT;
                lastActionId = v.getId();
                // Fluorescent uses a fixed color, a stroke of 24 and setOpenBush(false); none of
                // it is written to WhiteConfig, which is why the pencil branch resets the pen when
                // coming from here.
                whiteboard.setPaintColor(Color.parseColor("#59F8E71C"));
                whiteboard.setPaintStrokeSize(24);
                whiteboard.setTouch2ActionState(0);
                whiteboard.setOpenBush(false);
                setActionItemSelected(v.getId(),lastActionType);
                break;
            case R.id.image:
                if(imageFileAndPathSelectDialog != null){
                    //判断选图的dialog是否显示中
                    if(imageFileAndPathSelectDialog.isVisible()){
                        imageFileAndPathSelectDialog.dismiss();
                        imageFileAndPathSelectDialog = null;
                    }
                }
                // A visible earlier dialog is dismissed above so two pickers are not open at once;
                // a fresh dialog is then created on every click, with select type 1 and the tag
                // "image".
                imageFileAndPathSelectDialog = new FileAndPathSelectDialog();
                imageFileAndPathSelectDialog.setPathSelectedListener(onPathSelectedListener);
                imageFileAndPathSelectDialog.setSelectType(1);
                imageFileAndPathSelectDialog.show(fragmentManager, "image");
                break;
            case R.id.rubber:
                //橡皮擦
                lastActionType = ACTION_TYPE_RUBBER;
                lastActionId = v.getId();
                setActionItemSelected(v.getId(),lastActionType);
                // The popup is toggled after the tool is recorded; opening it also selects its
                // first erase mode.
                toggleRubberPopu(v);
                break;
            case R.id.drag:
                //拖动
                lastActionType = ACTION_TYPE_DRAG;
                lastActionId = v.getId();
                setActionItemSelected(v.getId(),lastActionType);
                // Drag only changes the whiteboard touch state and leaves any open popup as it is.
                whiteboard.setTouch2ActionState(3);
                break;
            case R.id.undo:
                // While openRoomData is non-null, undo is skipped whenever the page's action
                // manager reports any of the four listed action kinds; otherwise stopTouchActions
                // ends any touch in progress before the undo runs.
                if (GlobalDatas.getInstance().conference.openRoomData != null) {
                    if (whiteboard.getPage().getActionManager().isContainAction(7,1) || whiteboard.getPage().getActionManager().isContainAction(2,1) || whiteboard.getPage().getActionManager().isContainAction(3,1) || whiteboard.getPage().getActionManager().isContainAction(8,1)) {
                        return;
                    }
                }
                whiteboard.stopTouchActions();
                whiteboard.getPage().getActionManager().undoAction();
                break;
            case R.id.recovery:
                // Same guard and touch stop as undo, followed by redo.
                if (GlobalDatas.getInstance().conference.openRoomData != null) {
                    if (whiteboard.getPage().getActionManager().isContainAction(7,1) || whiteboard.getPage().getActionManager().isContainAction(2,1) || whiteboard.getPage().getActionManager().isContainAction(3,1) || whiteboard.getPage().getActionManager().isContainAction(8,1)) {
                        return;
                    }
                }
                whiteboard.stopTouchActions();
                whiteboard.getPage().getActionManager().redoAction();
                break;
            case R.id.more:
                //更多
                toggleMoreLayout(v, v.getTop(), v.getLeft());
                // -1 matches no id, so every row item is deselected while the popup is open; the
                // popup's dismiss listener later restores the last tool's highlight.
                setActionItemSelected(-1,lastActionType);
                break;
            case R.id.wb_actionbar_lock:
                // These items exist only inside the 'more' popup, which assigns actionBarLock and
                // actionBarUnLock before they can be clicked. The two items swap at once, before
                // the listener's request is answered; updateWBLockState can set them again later.
                actionBarLock.setVisibility(View.GONE);
                actionBarUnLock.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.requestLockWb(true);
                }
                //加锁
                break;
            case R.id.wb_actionbar_unlock:
                actionBarLock.setVisibility(View.VISIBLE);
                actionBarUnLock.setVisibility(View.GONE);
                if (listener != null) {
                    listener.requestLockWb(false);
                }
                //解锁
                break;
            case R.id.wb_actionbar_save:
                //保存
                if (listener != null) {
                    // Save is passed to the listener only; nothing happens here when no listener
                    // is set.
                    listener.onSaveClick(v);
                }
                break;
        }
    }

    public void checkAction(){

    }


    /**
     * Selects the row child whose id equals actionId and deselects all others, relying on child
     * order matching ids. For pencil or fluorescent it also sets the fluorescent flag on every
     * WhiteConfig background entry; other ids leave those flags unchanged.
     */
    private void setActionItemSelected(int actionId, int actionType) {
        //设置选中的item
        for (int i = 0; i < ids.length(); i++) {
            if(actionId == ids.getResourceId(i,0)){
                getChildAt(i).setSelected(true);
            } else{
                getChildAt(i).setSelected(false);
            }
        }
        if(actionId == R.id.pencil){
            List<WhiteConfig.WhiteBackgroundColor> backgroundList = WhiteConfig.getBackgroundList();
            for (WhiteConfig.WhiteBackgroundColor whiteBackgroundColor : backgroundList) {
                whiteBackgroundColor.setIsFluorescent(false);
            }
        } else if(actionId == R.id.fluorescent){
            List<WhiteConfig.WhiteBackgroundColor> backgroundList = WhiteConfig.getBackgroundList();
            for (WhiteConfig.WhiteBackgroundColor whiteBackgroundColor : backgroundList) {
                whiteBackgroundColor.setIsFluorescent(true);
            }
        }
    }

    /**
     * Eraser popup views are kept in fields so the popup is built only once and its item selection
     * persists between openings.
     */
    private View rubbLayout;
    private View rubberRecterasure; //矩形
    private View rubberLineerasure; //线
    private View rubberClearAll; //清除
    private PopupWindow rubberPopu;
    /**
     * Builds the eraser popup on first use with three items, then shows it if hidden or dismisses
     * it if showing. Showing places it above the button, selects the first item and sets touch
     * state 1 to match that item.
     */
    private void toggleRubberPopu(View v) {
        if(rubberPopu == null){
            rubbLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_wb_pw_rubber_three, null);
            rubberRecterasure = rubbLayout.findViewById(R.id.whiteboard_rubber_1);
            rubberLineerasure = rubbLayout.findViewById(R.id.whiteboard_rubber_2);
            rubberClearAll = rubbLayout.findViewById(R.id.whiteboard_rubber_3);
            rubberRecterasure.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_rubber);
            ((TextView)rubberRecterasure.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_1);
            rubberLineerasure.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_rubber2);
            ((TextView)rubberLineerasure.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_2);
            rubberClearAll.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_rubber3);
            ((TextView)rubberClearAll.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_3);
            // The two erase modes exclude each other: each sets its own touch state, selects
            // itself, deselects the other and closes the popup.
            rubberRecterasure.setOnClickListener(v1 -> {
                whiteboard.setTouch2ActionState(1);
                rubberRecterasure.setSelected(true);
                rubberLineerasure.setSelected(false);
                if(rubberPopu != null && rubberPopu.isShowing()){
                    rubberPopu.dismiss();
                }
            });
            rubberLineerasure.setOnClickListener(v1 -> {
                whiteboard.setTouch2ActionState(2);
                rubberLineerasure.setSelected(true);
                rubberRecterasure.setSelected(false);
                if(rubberPopu != null && rubberPopu.isShowing()){
                    rubberPopu.dismiss();
                }
            });
            // Clearing asks for confirmation; on confirm, a generated page action is run through
            // start, doing and finish in that order with null arguments, and the touch state goes
            // back to 0, the state the pencil and fluorescent buttons use. The popup closes
            // whether or not the user confirmed.
            rubberClearAll.setOnClickListener(v1 -> {
                rubberLineerasure.setSelected(false);
                rubberRecterasure.setSelected(false);
                AlertDialog alertDialog = new AlertDialog(getContext(), "清除白板","确定清除白板中的所有内容？", isConfirm -> {
                    if (isConfirm) {
                        FAction clearAction = whiteboard.getPage().generateAction(6);
                        clearAction.start(null);
                        clearAction.doing(null);
                        clearAction.finish(null);
                        whiteboard.setTouch2ActionState(0);
                    }
                    if (rubberPopu != null && rubberPopu.isShowing()) {
                        rubberPopu.dismiss();
                    }
                });
                alertDialog.setOkText("确定");
                alertDialog.setCancelText("取消");
                alertDialog.show();
            });

            // measure(0,0) uses unspecified specs so the measured sizes exist before the first
            // show, which uses them to position the popup.
            rubbLayout.measure(0,0);
            rubberRecterasure.measure(0,0);
            rubberPopu = new PopupWindow(rubbLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rubberPopu.setFocusable(true); // 得到焦点
            rubberPopu.setOutsideTouchable(true);
            // setOutsideTouchable dismisses on an outside touch only when the popup has a
            // background on older platform versions, so an empty BitmapDrawable is supplied.
            rubberPopu.setBackgroundDrawable(new BitmapDrawable());
        }
        if (rubberPopu.isShowing()) {
            rubberPopu.dismiss();
        } else {
            int height = rubbLayout.getMeasuredHeight();
            int[] temp = new int[2];
            v.getLocationOnScreen(temp);
            // The popup's left edge is one item width left of the button and its top is its height
            // plus 10 px above the button's top. For a button at screen (400, 900), an item width
            // of 120 and a popup height of 200, it shows at (280, 690).
            rubberPopu.showAtLocation(v, Gravity.NO_GRAVITY, temp[0] - rubberRecterasure.getMeasuredWidth(), temp[1] - height - 10);
            whiteboard.setTouch2ActionState(1);
            rubberRecterasure.setSelected(true);
            rubberLineerasure.setSelected(false);
        }
    }

    private PopupWindowPencil pencilPopupWindow;
    public void togglePencilWindow(View v){
        // 检查popup的状态
        if (pencilPopupWindow == null) {
            // Seeded once with the default color and stroke; later pen changes reach the popup
            // through the setters in onClick and getBgView.
            pencilPopupWindow = new PopupWindowPencil(DefaultOptUtil.scanForActivity(getContext()),whiteboard);
            pencilPopupWindow.setSelectColor(WhiteConfig.DEFAULT_PENCIL_COLOR);
            pencilPopupWindow.setStrokeSize(WhiteConfig.DEFAULT_PENCIL_STROKE_SIZE);
        }
        if (pencilPopupWindow.isShow()) {
            pencilPopupWindow.hide();
        } else {
            pencilPopupWindow.show(v);
        }
    }

    private View moreLayout;
    private PopupWindow morePopupWindow;
    private View actionBarBg;
    private View actionBarLock;
    private View actionBarUnLock;
    /**
     * Unlike the eraser popup, this one is inflated again each time it opens, so the lock and
     * unlock views held in fields are replaced every time and must be given the stored lock state
     * again.
     */
    private void toggleMoreLayout(View v, int y, int height) {
        if (morePopupWindow != null && morePopupWindow.isShowing()) {
            morePopupWindow.dismiss();
        } else {
            moreLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_wb_pw_more, null);
            actionBarBg = moreLayout.findViewById(R.id.wb_actionbar_bg);
            actionBarBg.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_actionbar_bg);
            ((TextView) actionBarBg.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_bg);
            actionBarBg.setOnClickListener(v1 -> {
                showChangeBgDialog();
            });
            // The background item is shown only to the board owner, and always when there is no
            // media receiver manager.
            MediaMessageReceiverManager mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
            if (mediaMessageReceiverManager != null) {
                if (mediaMessageReceiverManager.isBoardOwner()) {
                    actionBarBg.setVisibility(View.VISIBLE);
                } else {
                    actionBarBg.setVisibility(View.GONE);
                }
            } else {
                actionBarBg.setVisibility(View.VISIBLE);
            }

            View actionBarNote = moreLayout.findViewById(R.id.wb_actionbar_note);
            actionBarNote.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_actionbar_note);
            ((TextView) actionBarNote.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_note);

            actionBarLock = moreLayout.findViewById(R.id.wb_actionbar_lock);
            actionBarLock.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_wb_lock);
            ((TextView) actionBarLock.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_lock);
            actionBarLock.setOnClickListener(this);

            actionBarUnLock = moreLayout.findViewById(R.id.wb_actionbar_unlock);
            // Unlock starts hidden; updateWBLockState below then sets both items from the stored
            // flags.
            actionBarUnLock.setVisibility(View.GONE);
            actionBarUnLock.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_btn_wb_unlock);
            ((TextView) actionBarUnLock.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_unlock);
            actionBarUnLock.setOnClickListener(this);

            View actionBarSave = moreLayout.findViewById(R.id.wb_actionbar_save);
            actionBarSave.findViewById(R.id.icon_type).setBackgroundResource(R.drawable.wb_actionbar_save);
            ((TextView) actionBarSave.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_save);
            actionBarSave.setOnClickListener(this);
            updateWBLockState(hasLockPermission,isLocked);
            morePopupWindow = new PopupWindow(moreLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Offsets put the popup above and to the left of the button. For a 100 x 60 button,
            // height1 is 60 * 2 + 28 = 148, and width is 200 with the background item or 50
            // without it, so showAsDropDown moves it from the button's lower left corner by (-200,
            // -148) or (-50, -148).
            int height1 = v.getHeight() * 2 + 28;
            int width = (int) (v.getWidth() * (actionBarBg.getVisibility() == View.GONE ? 0.5 : 2));
            if (listener != null) {
                // Called after the new lock and unlock views exist and before the popup shows, so
                // a listener that calls updateWBLockState here reaches the new views.
                listener.onUpdateWBState();
            }
            morePopupWindow.setFocusable(true); // 得到焦点
            morePopupWindow.setOutsideTouchable(true);
            morePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            morePopupWindow.showAsDropDown(v, -width, -height1);
            // On close, the last drawing tool's highlight comes back and the 'more' button's own
            // selection is cleared.
            morePopupWindow.setOnDismissListener(() -> {
                setActionItemSelected(lastActionId,lastActionType);
                v.setSelected(false);
            });
        }
    }

    /**
     * The dialog has its confirm and cancel buttons hidden and holds one color tile per
     * WhiteConfig background entry; a tile click closes it.
     */
    private void showChangeBgDialog() {
        AlertDialog alertDialog = new AlertDialog(getContext(), "更换背景", "", isConfirm -> {});
        alertDialog.hideConfirm();
        alertDialog.hideCancel();
        GridLayout layout = (GridLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_wb_pw_bg, null);
        List<WhiteConfig.WhiteBackgroundColor> backgroundList = WhiteConfig.getBackgroundList();
        for (WhiteConfig.WhiteBackgroundColor whiteBackgroundColor : backgroundList) {
            View bgView = getBgView(whiteBackgroundColor, whiteBackgroundColor.getBgColor(), whiteBackgroundColor.getPenColor(), whiteBackgroundColor.getName(), alertDialog, whiteBackgroundColor.hasBorder());
            layout.addView(bgView);
        }
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        alertDialog.addView(layout);
        alertDialog.show();
    }

    /**
     * Builds one tile: a rounded swatch filled with bgColor, stroked in a fixed gray when
     * hasBorder and otherwise in bgColor itself, so the edge blends in. bgColor and penColor must
     * be strings Color.parseColor accepts, or it throws IllegalArgumentException.
     */
    private View getBgView(WhiteConfig.WhiteBackgroundColor color, String bgColor, String penColor, String bgColorname, AlertDialog dialog, boolean hasBorder) {
        View bg = LayoutInflater.from(getContext()).inflate(R.layout.item_wb_bg_color, null);
        View icon = bg.findViewById(R.id.wb_bg_color_icon);
        TextView textView = (TextView) bg.findViewById(R.id.wb_bg_color_text);
        textView.setText(bgColorname);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(5);
        int parseColor = Color.parseColor("#D9D9D9");
        drawable.setStroke(2, hasBorder ? parseColor : Color.parseColor(bgColor));
        drawable.setColor(Color.parseColor(bgColor));
        icon.setBackground(drawable);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        GridLayout.LayoutParams p = new GridLayout.LayoutParams(layoutParams);
        p.rightMargin = 30;
        p.topMargin = 30;
        p.bottomMargin = 30;
        p.leftMargin = 30;
        bg.setLayoutParams(p);

        // changePenColor runs on the entry first. The background and pen color are then applied
        // locally and sent when a message sender is set. The pencil popup's color is reset to the
        // default, and the dialog closes.
        bg.setOnClickListener(v -> {
            color.changePenColor();
            FBackgroundColorDrawable fBackgroundColorDrawable = new FBackgroundColorDrawable(Color.parseColor(bgColor));
            whiteboard.setBackgroundDrawable(fBackgroundColorDrawable);
            whiteboard.setPaintColor(Color.parseColor(penColor));
            if (whiteboardMessageSender != null) {
                whiteboardMessageSender.requestChangeBG(bgColor, penColor);
            }
            if (pencilPopupWindow != null) {
                pencilPopupWindow.setSelectColor(WhiteConfig.DEFAULT_PENCIL_COLOR);
            }
            dialog.dismiss();
        });
        return bg;
    }

    /**
     * The flags are stored first so a 'more' popup opened later can apply them, and the views are
     * touched only once they exist. Without permission both items are hidden; otherwise exactly
     * one shows: unlock while locked, lock while unlocked.
     */
    public void updateWBLockState(boolean hasPermission,boolean isLock) {
        this.hasLockPermission = hasPermission;
        this.isLocked = isLock;
        if (actionBarLock!= null && actionBarUnLock !=null ) {
            if (!hasLockPermission) {
                actionBarLock.setVisibility(View.GONE);
                actionBarUnLock.setVisibility(View.GONE);
                return;
            }
            if (isLocked) {
                actionBarLock.setVisibility(View.GONE);
                actionBarUnLock.setVisibility(View.VISIBLE);
            } else {
                actionBarLock.setVisibility(View.VISIBLE);
                actionBarUnLock.setVisibility(View.GONE);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each of the three popups is checked for null because each is created only when its button is
     * first clicked.
     */
    public void putAwayAll() {
        if (pencilPopupWindow != null && pencilPopupWindow.isShow()) {
            pencilPopupWindow.hide();
        }
        if (rubberPopu != null && rubberPopu.isShowing()) {
            rubberPopu.dismiss();
        }
        if (morePopupWindow != null && morePopupWindow.isShowing()) {
            morePopupWindow.dismiss();
        }
    }

    /**
     * listener
     */
    public interface Listener {
        /**
         * Receives the save item of the 'more' popup when it is clicked.
         */
        void onSaveClick(View v);

        /**
         * Called every time the 'more' popup is about to be shown.
         */
        void onUpdateWBState();

        /**
         * Called with true from the lock item and false from the unlock item, after the two items
         * have already been swapped.
         */
        void requestLockWb(boolean requestLock);
    }
}
