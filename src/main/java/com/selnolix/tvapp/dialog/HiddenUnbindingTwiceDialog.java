/*
 * Second step of unbinding. On confirm it sends a DeviceUnbindingRequest carrying the stored
 * device token. A response code of 0 shows a success toast, relaunches the app through its launch
 * intent and kills the current process. Any other code shows a failure toast and leaves the dialog
 * open. Cancel dismisses only this dialog, not the first-step dialog that opened it.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.network.RequestCallback;
import com.selnolix.tvapp.network.request.DeviceUnbindingRequest;
import com.selnolix.tvapp.network.response.ResponseData;
import com.selnolix.utils.DefaultOptUtil;
import com.selnolix.utils.Log;
import com.selnolix.utils.ToastUtils;

public class HiddenUnbindingTwiceDialog extends Dialog implements View.OnClickListener {
    private TextView tips;
    private Button ensure;
    private Button cancel;
    private Context context;

    public HiddenUnbindingTwiceDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hidden_unbinding_twice);
        tips = (TextView) findViewById(R.id.hidden_unbunding_tips_twice);
        ensure = (Button) findViewById(R.id.hidden_unbunding_ensure_twice);
        ensure.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.hidden_unbunding_cancel_twice);
        cancel.setOnClickListener(this);
        // Joins hidden_tips_1_twice, the owner account and hidden_tips_2_twice, with no separator
        // added.
        String temp = context.getString(R.string.hidden_tips_1_twice) + DeviceInfoConstants.get().deviceInfo.ownerAccount + context.getString(R.string.hidden_tips_2_twice);
        tips.setText(temp);

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.hidden_unbunding_ensure_twice) {


            // The token is read from DeviceLoginInfoConstance when the button is clicked, not when
            // the dialog was created.
            new DeviceUnbindingRequest(DeviceLoginInfoConstance.get().getDeviceAuthorData().token).request(new RequestCallback() {
                @Override
                public void onResponse(ResponseData responseData) {
                    // Only code 0 counts as success. Every other code, including non-zero error
                    // codes, takes the failure branch.
                    if (responseData.code == 0) {

                        // Toasts are posted through runOnUiThread on the activity returned by
                        // scanForActivity, so they reach the UI thread whichever thread delivers
                        // the response.
                        DefaultOptUtil.scanForActivity(context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.get().showToast("解绑成功", context);
                            }
                        });
                        com.selnolix.utils.Log.d("xx解绑成功");
                        // 获取本应用的启动 Intent
                        Intent mainIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext()
                                .getPackageName());

                        // The restart has to be requested before killProcess, because once the
                        // process is killed nothing after that call runs.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // 重新启动应用
                        getContext().startActivity(mainIntent);
                        // 杀死当前进程
                        android.os.Process.killProcess(android.os.Process.myPid());

                    } else {
                        // The dialog is not dismissed on failure, so confirm can be pressed again
                        // to send a new request.
                        DefaultOptUtil.scanForActivity(context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.get().showToast("解绑失败，请重试", context);
                            }
                        });
                        com.selnolix.utils.Log.d("xx解绑失败" + responseData.code);
                    }
                }
            });
        } else if (id == R.id.hidden_unbunding_cancel_twice) {
            dismiss();
        }
    }
}
