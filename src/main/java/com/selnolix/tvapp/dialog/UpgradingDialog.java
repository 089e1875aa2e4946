/*
 * Shows progress as a bar out of 100 with a percentage label, plus a cancel button whose click
 * handler and visibility the caller sets after onCreate.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.tvapp.R;

public class UpgradingDialog extends Dialog {
    private ProgressBar progressBar;
    private Button cancleBtn;
    private TextView progressTv;

    public UpgradingDialog(@NonNull Context context) {
        super(context);
    }

    public UpgradingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected UpgradingDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrading);
        progressBar = findViewById(R.id.progress);
        progressTv = findViewById(R.id.textview_progress);
        cancleBtn = findViewById(R.id.cancle);
        progressBar.setMax(100);
        // Only outside touches are blocked; the back key can still cancel the dialog unless the
        // caller changes that.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Expects 0 to 100 because the bar's max is 100; for example, 42 fills 42 percent of the bar
     * and shows "42%".
     */
    public void setProgress(int progress){
        progressBar.setProgress(progress);
        progressTv.setText(progress+"%");
    }
    public void setOnCancle(View.OnClickListener cancle) {
        cancleBtn.setOnClickListener(cancle);
    }

    /**
     * Only toggles the cancel button's visibility; the dialog's own cancelability is unchanged.
     */
    public void setCancleAble(boolean cancelable) {
        if(cancelable){
            cancleBtn.setVisibility(View.VISIBLE);
        }else{
            cancleBtn.setVisibility(View.GONE);
       }
    }

    /**
     * Resets the bar only; the percentage label keeps its last text until setProgress is called
     * again.
     */
    public void reset() {
        progressBar.setProgress(0);
    }
}
