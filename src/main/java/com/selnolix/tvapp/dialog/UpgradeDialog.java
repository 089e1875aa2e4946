/*
 * Shows an upgrade prompt with a title, either an update log or a default message, and cancel and
 * confirm buttons. The views are looked up in onCreate, so setters that touch views must run after
 * the dialog is created. Cancel dismisses the dialog; confirm is passed to the OnUpgradeClick
 * listener and the dialog stays open.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.network.data.LastVersionData;

public class UpgradeDialog extends Dialog implements View.OnClickListener {
    private View buttonCancelUpgrade;
    private View buttonSureUpgrade;
    private TextView textViewTitle;
    private TextView textViewContent;
    private View scrollviewContent;
    private View line1;
    private View line2;

    private LastVersionData lastVersionData;
    private String apkPath;
    private OnUpgradeClick onUpgradeClick;
    private boolean updateForce = false;

    public UpgradeDialog(@NonNull Context context) {
        super(context, R.style.upgradedialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade);
        buttonCancelUpgrade = findViewById(R.id.button_cancelupdate);
        buttonSureUpgrade = findViewById(R.id.button_sureupdate);
        textViewTitle = findViewById(R.id.textview_title);
        textViewContent = findViewById(R.id.textview_emptytext);
        line1 =findViewById(R.id.line1);
        line2 =findViewById(R.id.line2);
        scrollviewContent = findViewById(R.id.scrollview_content);
        buttonCancelUpgrade.setOnClickListener(this);
        buttonSureUpgrade.setOnClickListener(this);
    }

    public void setLastUpgradeData(LastVersionData lastVersionData){
        onUpgraded();
        this.lastVersionData = lastVersionData;
        // The layout's title text acts as a template, with %s replaced by the version; after the
        // first call the placeholder is gone, so a later call keeps the first version.
        String title = textViewTitle.getText().toString().replace("%s",lastVersionData.version);
        textViewTitle.setText(title);
        String lastestTitle;
        // A null or empty update log falls back to the layout's content template with the version
        // filled in and hides both divider lines. A non-empty log is shown as it is, with the
        // dividers visible.
        if(TextUtils.isEmpty(lastVersionData.updateLog)){
            lastestTitle = textViewContent.getText().toString().replace("%s",lastVersionData.version);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }
        else {
            lastestTitle = lastVersionData.updateLog;
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
        }

        textViewContent.setText(lastestTitle);
    }

    public void onUpgraded() {
        scrollviewContent.setVisibility(View.VISIBLE);
    }

    public void setUpgradePath(String str) {
        this.apkPath = str;
    }

    public void setIsForceUpgrade(boolean bool) {
        this.updateForce = bool;
        // Both branches stop the back key and outside touches from cancelling the dialog; a forced
        // upgrade also hides the cancel button, which leaves confirm as the only choice.
        if(bool){
            buttonCancelUpgrade.setVisibility(View.GONE);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }else{
            buttonCancelUpgrade.setVisibility(View.VISIBLE);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    public boolean isUpdateForce(){
        return updateForce;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cancelupdate) {
            dismiss();
        }else if(v.getId() == R.id.button_sureupdate){
            // With no listener set, the confirm button does nothing.
            if(onUpgradeClick != null){
                onUpgradeClick.onUpgradeClick(v);
            }
        }
    }

    public void setOnUpgradeClick(OnUpgradeClick onUpgradeClick) {
        this.onUpgradeClick = onUpgradeClick;
    }

    public interface OnUpgradeClick{
        void onUpgradeClick(View view);
    }
}
