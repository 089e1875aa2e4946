/*
 * Collects a password in a centered dialog. Layout and click handling are set up in the
 * constructor, so clear, setPwdErrTips and getPwdText work before the dialog is shown. Confirm
 * requires at least four characters and otherwise shows the room_pwd_rule_tips_num error. Valid
 * input hides the tip and reports true to the listener, and cancel reports false. Neither button
 * dismisses the dialog, so closing is left to the listener. Any edit to the text hides a visible
 * error tip.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selnolix.tvapp.R;

/**
 * 弹窗
 */
public class InputDialog extends Dialog {

    private static final String TAG = "AlertDialog";

    private View rootView;

    private EditText pwdEt;
    private TextView cancelView;
    private TextView confirmView;
    private TextView inputTips;

    private boolean cancelable = true;

    private OnDialogButtonClickListener listener;

    /**
     * @param context 上下文对象
     */
    public InputDialog(Context context) {
        super(context, R.style.alert_dialog);

        initView();
    }


    /**
     * Must be set before either button is clicked, because both click handlers call the listener
     * without a null check.
     */
    public void setListener(OnDialogButtonClickListener listener) {
        this.listener = listener;
    }

    protected void initView() {
        rootView = View.inflate(getContext(), R.layout.layout_alert_input, null);
        setContentView(rootView);
        // cancelable is always true here, so the back key and touches outside close the dialog
        // without any listener call.
        setCanceledOnTouchOutside(cancelable);
        setCancelable(cancelable);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
        cancelView = (TextView) (findViewById(R.id.alert_pop_cancel));
        confirmView = (TextView) (findViewById(R.id.alert_pop_confirm));
        inputTips = (TextView) findViewById(R.id.input_tips);
        pwdEt = (EditText) findViewById(R.id.alert_pwd);

        initEvent();
    }

    private void initEvent() {
        cancelView.setOnClickListener(view -> listener.onDialogButtonClick(false));
        confirmView.setOnClickListener(view -> {
            // For example, input "123" has length 3, so it shows the error and returns without
            // calling the listener, while "1234" passes.
            if (TextUtils.isEmpty(getPwdText()) || getPwdText().length() < 4) {
                setPwdErrTips(R.string.room_pwd_rule_tips_num);
                return;
            }
            // INVISIBLE rather than GONE keeps the tip's space in the layout, so the dialog does
            // not change size as the tip appears and disappears.
            inputTips.setVisibility(View.INVISIBLE);
            listener.onDialogButtonClick(true);
        });

        pwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Both counts being zero means nothing was inserted or removed, so the tip is left
                // as is. Any real insertion or deletion hides a visible tip.
                if (before == 0 && count == 0) return;
                if (inputTips.getVisibility() == View.VISIBLE) {
                    inputTips.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Hides the error tip and empties the input, for example before the dialog is shown again.
     */
    public void clear() {
        inputTips.setVisibility(View.INVISIBLE);
        pwdEt.setText("");
    }

    /**
     * Takes a string resource id, while the overload below takes literal text. Both make the tip
     * visible.
     */
    public void setPwdErrTips(int resourceId) {
        inputTips.setVisibility(View.VISIBLE);
        inputTips.setText(resourceId);
    }

    public void setPwdErrTips(String message) {
        inputTips.setVisibility(View.VISIBLE);
        inputTips.setText(message);
    }

    public String getPwdText() {
        return pwdEt.getText().toString();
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

}
