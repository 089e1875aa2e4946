/*
 * Shows a loading dialog in the dialog_loading style. The layout is set in the constructor, so
 * setLoadingTips can set the tip text from a string resource id before the dialog is shown.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.selnolix.tvapp.R;

public class LoadingDialog extends Dialog {
    private TextView tips;
    public LoadingDialog(Context context) {
        super(context, R.style.dialog_loading);
        initView();

    }

    private void initView() {
        setContentView(R.layout.dialog_loading);
        tips = (TextView) findViewById(R.id.tips);
    }

    public void setLoadingTips(int id) {
        tips.setText(id);
    }
}
