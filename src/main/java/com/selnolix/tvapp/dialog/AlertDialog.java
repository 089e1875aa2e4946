/*
 * Builds a centered alert with a title, a message, optional cancel and confirm buttons, an
 * optional caller-supplied slot view and an optional extra button. The setters only store fields.
 * onCreate reads those fields once: it inflates the layout, then calls refreshView to apply them
 * and initEvent to wire the two buttons. Settings therefore have to be made before the dialog is
 * first created. Cancel and confirm both report to the one OnDialogButtonClickListener, with false
 * or true, and then dismiss the dialog. The test methods build sample dialogs: one plain, one with
 * an image slot, and one with only the cancel button.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnolix.tvapp.R;

/**
 * 弹窗
 */
public class AlertDialog extends Dialog {

    private static final String TAG = "AlertDialog";
    private Context context;
    private View rootView;

    private TextView titleView;
    private TextView messageView;
    private TextView cancelView;
    private TextView confirmView;
    private View line;

    private String title;
    private String message;
    private String cancelText;
    private String okText;
    /**
     * Applied in onCreate to both touch-outside and back-key cancellation, so setCancelAble only
     * has an effect if it is called before the dialog is created.
     */
    private boolean cancelable = true;
    /**
     * Cleared by hideCancel and hideConfirm and read by refreshView, which turns each flag into
     * VISIBLE or GONE for its button.
     */
    private boolean hasCancel = true;
    private boolean hasConfirm = true;
    private LinearLayout slotContainer = null;

    /**
     * Any non-null string shows the extra button, even an empty one. Null keeps the button hidden.
     */
    private String extBtnStr;
    private View.OnClickListener extBtnOnClickListener;


    /**
     * Only one slot view is kept, so a second addView call replaces the stored view instead of
     * adding another. refreshView attaches it to slotContainer.
     */
    private View slot = null;
    private TextView extBtn = null;
    private OnDialogButtonClickListener listener;

    /**
     * @param context  上下文对象
     * @param title    标题
     * @param message  信息
     * @param listener 按钮点击事件
     */
    public AlertDialog(Context context, String title, String message, OnDialogButtonClickListener listener) {
        // Only the alert_dialog style is applied here. The views are built later, in onCreate.
        super(context, R.style.alert_dialog);
        this.context = context;
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    /**
     * The view is not attached yet. refreshView adds it to the slot container, so it must be set
     * before the dialog is created.
     */
    public void addView(View view) {
        slot = view;
    }

    /**
     * The listener is installed on the extra button as given and does not dismiss the dialog,
     * unlike the cancel and confirm handlers.
     */
    public void setExtBtn(String title, View.OnClickListener listener) {
        this.extBtnStr = title;
        extBtnOnClickListener = listener;
    }


    /**
     * 隐藏取消按钮
     */
    public void hideCancel() {
        hasCancel = false;
    }

    /**
     * 隐藏确认按钮
     */
    public void hideConfirm() {
        hasConfirm = false;
    }

    /**
     * 设置标题;
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 设置确定text
     *
     * @param okText
     */
    public void setOkText(String okText) {
        this.okText = okText;
    }

    /**
     * 设置取消text
     *
     * @param cancelText
     */
    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated on the first show, so every view field stays null until this
        // runs.
        rootView = View.inflate(getContext(), R.layout.layout_alert_popupwindow, null);
        setContentView(rootView);

        setCanceledOnTouchOutside(cancelable);    //可点击外部消失
        setCancelable(cancelable);                //可点击返回消失

        // Centers the window by changing the gravity in its attributes and writing the attributes
        // back.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);

        titleView = (TextView) (findViewById(R.id.alert_pop_title));
        messageView = (TextView) (findViewById(R.id.alert_pop_message));
        cancelView = (TextView) (findViewById(R.id.alert_pop_cancel));
        confirmView = (TextView) (findViewById(R.id.alert_pop_confirm));
        line = (View) (findViewById(R.id.line));

        slotContainer = (LinearLayout) findViewById(R.id.alert_pop_slot);
        extBtn = (TextView) findViewById(R.id.alert_pop_ext_btn);


        // Must come after the lookups above, because refreshView and initEvent dereference every
        // looked-up view.
        refreshView();
        initEvent();

    }

    public void refreshView() {
        // With no title, both the title and its divider line are hidden. The message gets equal
        // top and bottom margins from the alert_popup_title_margin dimension, truncated to whole
        // pixels by the int cast.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageView.getLayoutParams();
            layoutParams.bottomMargin = (int) getContext().getResources().getDimension(R.dimen.alert_popup_title_margin);
            layoutParams.topMargin = (int) getContext().getResources().getDimension(R.dimen.alert_popup_title_margin);
            line.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }

        if (hasCancel) {
            cancelView.setVisibility(View.VISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
        }

        if (hasConfirm) {
            confirmView.setVisibility(View.VISIBLE);
        } else {
            // When confirm is hidden, the remaining cancel button takes the border_blue_textview
            // background and white text.
            confirmView.setVisibility(View.GONE);
            cancelView.setBackgroundResource(R.drawable.border_blue_textview);
            cancelView.setTextColor(Color.WHITE);
        }

        // Texts that were never set stay null. TextView shows null as empty text.
        confirmView.setText(okText);
        cancelView.setText(cancelText);

        // When no slot was given, the container keeps the visibility the layout gives it. It is
        // only made visible here.
        if (slot != null) {
            slotContainer.addView(slot);
            slotContainer.setVisibility(View.VISIBLE);
        }

        if (extBtnStr != null) {
            extBtn.setVisibility(View.VISIBLE);
            extBtn.setText(extBtnStr);
            extBtn.setOnClickListener(extBtnOnClickListener);
        } else {
            extBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Both handlers notify the listener first and then dismiss, and a null listener just
     * dismisses. A back-key or touch-outside close does not pass through these handlers, so the
     * callback is not invoked then.
     */
    private void initEvent() {
        cancelView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onDialogButtonClick(false);
            }
            dismiss();
        });
        confirmView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onDialogButtonClick(true);
            }
            dismiss();
        });
    }

    /**
     * 是否能点击返回消失
     *
     * @param cancelAble
     */
    public void setCancelAble(boolean cancelAble) {
        cancelable = cancelAble;
    }

    /**
     * 提示框事件监听器
     */
    public interface OnDialogButtonClickListener {

        /**
         * 按钮事件回调
         *
         * @param isOk true为正常点击确认按钮，false为点击取消按钮
         */
        void onDialogButtonClick(boolean isOk);
    }

    /**
     * 提示框结果监听器: an OnDialogButtonClickListener that reports through onFinish, so the
     * constructor takes it as it is.
     */
    public interface AlertDialoglistener extends OnDialogButtonClickListener {

        /**
         * @param result true为点击确认按钮，false为点击取消按钮
         */
        void onFinish(boolean result);

        @Override
        default void onDialogButtonClick(boolean isOk) {
            onFinish(isOk);
        }
    }


    /**
     * Builds and shows a separate dialog with a listener that does nothing. The instance this is
     * called on is not used.
     */
    public void testShow(Context context) {
        AlertDialog alertDialog = new AlertDialog(context, "清除白板", "确定清除白板中的所有内容？",
                new AlertDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClick(boolean isOk) {

                    }
                });
        alertDialog.setOkText("同意");
        alertDialog.setCancelText("取消");
        alertDialog.show();
    }

    public void testShowDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog(context, "离开会议", "确认离开码？",
                new AlertDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClick(boolean isOk) {
                        if (isOk) {
                            Log.i(TAG, "initEvent: " + isOk);
                        }
                        Toast.makeText(context, "点击按钮" + isOk, Toast.LENGTH_LONG).show();
                    }
                });
        alertDialog.setOkText("想好了");
        alertDialog.setCancelText("取消");
        // The image goes into the slot as a 300 by 300 pixel box with 10-pixel margins and a red
        // background. FIT_XY stretches it to fill that box whatever its aspect ratio.
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.qrcode));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, 300);
        layoutParams.setMargins(10, 10, 10, 10);

        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.RED);
        alertDialog.addView(imageView);
        alertDialog.show();
    }


    /**
     * Static, so it needs no instance. hideConfirm leaves only the cancel button, which
     * refreshView restyles with the blue background and white text.
     */
    public static void testShowQRCode(Context context) {
        AlertDialog alertDialog = new AlertDialog(context, "二维码扫描", "请扫描二维码进行图片保存",
                new AlertDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClick(boolean isOk) {
                        if (isOk) {
                            Log.i(TAG, "initEvent: " + isOk);
                        }
                        Toast.makeText(context, "点击按钮" + isOk, Toast.LENGTH_LONG).show();
                    }
                });
        alertDialog.hideConfirm();
        alertDialog.setCancelText("取消");
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.qrcode));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, 300);
        layoutParams.setMargins(10, 10, 10, 10);

        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.RED);
        alertDialog.addView(imageView);
        alertDialog.show();
    }

    /**
     * Any exception from super.show is caught and dropped, so a failed show returns normally and
     * the dialog is not showing.
     */
    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {

        }
    }
}
