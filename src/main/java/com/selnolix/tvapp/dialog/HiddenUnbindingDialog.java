/*
 * First step of an unbinding confirmation. The tip is built from two string resources around the
 * owner account. Confirm opens HiddenUnbindingTwiceDialog for the second confirmation, and cancel
 * dismisses this dialog.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceInfoConstants;

public class HiddenUnbindingDialog extends Dialog implements View.OnClickListener {
    private TextView tips;
    private Button ensure;
    private Button cancel;
    private Context context;

    public HiddenUnbindingDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hidden_unbinding);
        tips = (TextView) findViewById(R.id.hidden_unbunding_tips);
        ensure = (Button) findViewById(R.id.hidden_unbunding_ensure);
        ensure.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.hidden_unbunding_cancel);
        cancel.setOnClickListener(this);
        // Joins hidden_tips_2, the owner account and hidden_tips_3 in that order, with no
        // separator added.
        String temp = context.getString(R.string.hidden_tips_2) + DeviceInfoConstants.get().deviceInfo.ownerAccount + context.getString(R.string.hidden_tips_3);
        tips.setText(temp);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.hidden_unbunding_ensure) {
            // This dialog is not dismissed here, so it stays open beneath the second dialog.
            new HiddenUnbindingTwiceDialog(context).show();
        } else if (id == R.id.hidden_unbunding_cancel) {
            dismiss();
        }
    }
}
