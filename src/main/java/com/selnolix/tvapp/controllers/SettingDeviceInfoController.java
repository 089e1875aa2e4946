/*
 * Fills the device information page with the cached room name, room number and binding state, and
 * handles three kinds of taps. The binding button forwards to an OnItemClick listener the host
 * sets. The rename button opens a dialog that sends a rename request and, on success, updates both
 * the cached name and the label. A hidden view opens an unbind dialog after eight quick taps, with
 * firstClickTime and count carrying the tap sequence between clicks.
 */
package com.selnolix.tvapp.controllers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.dialog.ChangeNameDialog;
import com.selnolix.tvapp.dialog.HiddenUnbindingDialog;
import com.selnolix.tvapp.network.RequestCallback;
import com.selnolix.tvapp.network.request.DeviceRenameRequest;
import com.selnolix.tvapp.network.response.ResponseData;
import com.selnolix.utils.DefaultOptUtil;
import com.selnolix.utils.Log;
import com.selnolix.utils.ToastUtils;

public class SettingDeviceInfoController implements ISettingContorller {
    public Context context;
    private View view;
    private TextView deviceName;
    private TextView deviceNum;
    private TextView deviceBindingInfo;
    private View buttonBindingInfo;
    private OnItemClick onItemClick;
    private ChangeNameDialog changeNameDialog;
    /**
     * Time of the latest counted tap on the hidden view, or 0 when no sequence runs; count is how
     * many taps the current sequence holds.
     */
    long firstClickTime = 0;
    int count = 0;

    public SettingDeviceInfoController(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void init() {
        initView();

        deviceName.setText(DeviceRoomInfoConstants.get().deviceRoomInfo.userName);
        deviceNum.setText(DeviceRoomInfoConstants.get().deviceRoomInfo.roomNumber);
        // TextUtils.isEmpty treats both a null and an empty account as unbound.
        if (TextUtils.isEmpty(DeviceInfoConstants.get().deviceInfo.ownerAccount)) {
            deviceBindingInfo.setText(R.string.unbinding);
        } else {
            deviceBindingInfo.setText(R.string.binding);
        }

        buttonBindingInfo.setOnClickListener(view -> {
            // Clicks made before setOnItemClick is called are dropped.
            if (null != onItemClick)
                onItemClick.onDeviceInfoClick(view);
        });
    }

    private void initView() {
        deviceName = (TextView) view.findViewById(R.id.textview_ternimalname);
        deviceNum = (TextView) view.findViewById(R.id.textview_ternimalnumber);

        deviceBindingInfo = (TextView) view.findViewById(R.id.textview_device_binding_info);
        buttonBindingInfo = view.findViewById(R.id.button_binding_info);

        view.findViewById(R.id.change_terminal_name).setOnClickListener(it -> {
            // A new dialog is built on every tap and kept in the field, which the sure-click
            // handler reads.
            changeNameDialog = new ChangeNameDialog(context);
            changeNameDialog.setOnSureClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input shows a toast and leaves the dialog open for another try.
                    if (TextUtils.isEmpty(changeNameDialog.getInputText())) {
                        ToastUtils.get().showToast("请输入新的终端名称", context);
                    } else {
                        final String newName = changeNameDialog.getInputText();
                        // Sent with the saved login token; the dialog is dismissed right after
                        // sending, without waiting for the reply.
                        new DeviceRenameRequest(DeviceLoginInfoConstance.get().getDeviceAuthorData().token, newName)
                                .request(new RequestCallback() {
                                    @Override
                                    public void onResponse(ResponseData data) {
                                        // Code 0 means success: the cached room name is updated,
                                        // then the label and toast are posted to the activity's UI
                                        // thread through runOnUiThread.
                                        if (data.code == 0) {

                                            DeviceRoomInfoConstants.get().deviceRoomInfo.userName = newName;
                                            DefaultOptUtil.scanForActivity(context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    deviceName.setText(newName);
                                                    ToastUtils.get().showToast("修改成功", context);
                                                }
                                            });
                                            Log.d("xx修改名称成功");
                                        } else {

                                            DefaultOptUtil.scanForActivity(context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.get().showToast("修改失败，请重试", context);
                                                }
                                            });
                                            Log.d("xx修改名称失败" + data.code);
                                        }
                                    }
                                });
                        changeNameDialog.dismiss();
                    }
                }
            });
            changeNameDialog.show();
        });

        view.findViewById(R.id.hidden_unbunding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Eight taps, each within 500 ms of the one before, open the dialog: the first
                // sets count to 1, taps two to eight each add one, and the eighth reaches 8, shows
                // the dialog and resets both fields. A gap of 500 ms or more restarts the sequence
                // with that tap counted as 1.
                if (firstClickTime > 0) {
                    long currenetime = System.currentTimeMillis();

                    if (currenetime - firstClickTime < 500) {
                        count++;

                        if (count == 8) {
                            new HiddenUnbindingDialog(context).show();
                            count = 0;
                            firstClickTime = 0;
                        } else {
                            // The window slides, since each tap is measured against the previous
                            // tap and not the first one.
                            firstClickTime = currenetime;
                        }

                    } else {
                        count = 1;
                        firstClickTime = currenetime;
                    }

                } else { //第一阶段
                    count++;
                    firstClickTime = System.currentTimeMillis();
                }
            }
        });
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public void onExternalDevisAction() {

    }

    @Override
    public void release() {

    }

    public interface OnItemClick {
        void onDeviceInfoClick(View view);
    }
}
