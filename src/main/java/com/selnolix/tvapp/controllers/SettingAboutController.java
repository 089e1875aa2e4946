/*
 * Fills the settings About page with device, licence and version details from
 * DeviceRoomInfoConstants, and drives the app-upgrade flow through UpgradeService. init() creates
 * the date format, looks up the views, wires the about-us and binding-info dialogs, and then fills
 * the text fields and update indicators. Pressing check-update registers the controller as
 * UpgradeService's download listener and starts it. The listener callbacks turn each event into a
 * Message with a what code (0 download started, 1 progress, 2 upgrade available, 3 already
 * current) for uiHandler, which creates and updates the upgrade and progress dialogs. A successful
 * download triggers installation and, for a forced upgrade, ends the process.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.UpgradeService;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.dialog.AboutUsDialog;
import com.selnolix.tvapp.dialog.DeviceBindingInfoDialog;
import com.selnolix.tvapp.dialog.UpgradeDialog;
import com.selnolix.tvapp.dialog.UpgradingDialog;
import com.selnolix.tvapp.network.data.LastVersionData;
import com.selnolix.utils.SystemUtils;
import com.selnolix.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingAboutController implements ISettingContorller, UpgradeService.DownloadListener {
    private static final String TAG = "SettingAboutController";
    private View rootView;
    /**
     * Held as a Context so that both the Activity and the Context constructor can supply it.
     */
    private Context activity;
    private TextView textViewpolicyType;
    private TextView textViewTerminalName;
    private TextView textViewTernimalNumber;
    private TextView textViewMaxPoint;
    private TextView textViewAuthorTime;
    private TextView textViewSoftwareVersion;
    private TextView textViewSoftwareVersion_dialog;
    private TextView textViewSoftwareUpdateState;
    private SimpleDateFormat dateFormat;
    private View buttonCheckupdate;
    private View goIcon;
    private View updateIcon;
    private TextView textViewDeviceInfo;
    private UpgradeService upgradeService;
    private UpgradingDialog upgradingDialog;
    private UpgradeDialog upgradeDialog;
    private OnItemClick onItemClick;
    private AboutUsDialog aboutUsDialog;
    private DeviceBindingInfoDialog deviceBindingInfoDialog;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the
     * constructing thread; every dialog and view change in the upgrade flow goes through it.
     */
    private Handler uiHandler = new Handler() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //开始升级
                case 0:
                    // The progress dialog is built once and reused. It can be cancelled only when
                    // an upgrade dialog exists and that upgrade isn't forced; without an upgrade
                    // dialog, the cancellable setting stays at the dialog's default.
                    if (upgradingDialog == null) {
                        upgradingDialog = new UpgradingDialog(activity);
                        upgradingDialog.create();
                        if (upgradeDialog != null) {
                            upgradingDialog.setCancleAble(!upgradeDialog.isUpdateForce());
                        }
                        // Cancelling stops the service from continuing the download, then resets
                        // the dialog's progress before closing it.
                        upgradingDialog.setOnCancle(v -> {
                            upgradeService.setKeepDownload(false);
                            upgradingDialog.reset();
                            upgradingDialog.dismiss();
                        });
                    }
                    if (!upgradingDialog.isShowing()) {
                        upgradingDialog.show();
                    }
                    break;
                //升级进度
                case 1:
                    if (upgradingDialog != null) {
                        // arg1 holds a percentage from onDownloading, or 100 from
                        // onDownloadSuccess; progress messages that arrive before the dialog
                        // exists are dropped.
                        int process = msg.arg1;
                        upgradingDialog.setProgress(process);
                    }
                    break;
                //需要升级
                case 2:
                    LastVersionData lastVersionData = (LastVersionData) msg.obj;
                    // The upgrade dialog is built only on the first message, so its force flag and
                    // the URL and file name captured by the click listener come from that first
                    // LastVersionData. Any non-zero updateForce counts as forced.
                    if (upgradeDialog == null) {
                        upgradeDialog = new UpgradeDialog(activity);
                        upgradeDialog.create();
                        upgradeDialog.setIsForceUpgrade(lastVersionData.updateForce == 0 ? false : true);
                        upgradeDialog.setLastUpgradeData(lastVersionData);
                        upgradeDialog.setOnUpgradeClick(v -> {
                            //下载数据
                            upgradeService.requestDownLoadAPKS(lastVersionData.fileUrl, lastVersionData.filename);
                            // Starting the download closes this dialog; progress then appears
                            // through onDownloadStart and onDownloading.
                            upgradeDialog.dismiss();
                        });
                    }

                    if (!upgradeDialog.isShowing()) {
                        upgradeDialog.show();
                    }

                    textViewSoftwareUpdateState.setText(R.string.new_version);
                    goIcon.setVisibility(View.VISIBLE);
                    updateIcon.setVisibility(View.VISIBLE);
                    break;

                //不需要升级判断
                case 3:
                    // Only hides the indicators and shows a toast; the update-state text that
                    // initText set is left as it is.
                    goIcon.setVisibility(View.GONE);
                    updateIcon.setVisibility(View.GONE);
                    ToastUtils.get().showToast(activity.getResources().getString(R.string.already_new_version), activity);
                   break;

                default:
                    break;
            }
        }
    };

    public SettingAboutController(Activity activity, View rootView) {
        this.rootView = rootView;
        this.activity = activity;
    }


    public SettingAboutController(Context activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public void init() {
        // The format must exist before initText() runs, because initText formats expireTime with
        // it. initViews() must also come before initText(), which writes into the views it finds.
        dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        initViews();
        initText();
    }

    public void initViews() {
        textViewpolicyType = rootView.findViewById(R.id.textview_policyType);
        textViewTerminalName = rootView.findViewById(R.id.textview_terminalname);
        textViewTernimalNumber = rootView.findViewById(R.id.textview_terminalnumber);
        textViewMaxPoint = rootView.findViewById(R.id.textview_maxPoint);
        textViewSoftwareVersion = rootView.findViewById(R.id.textview_softwareversion);
        textViewAuthorTime = rootView.findViewById(R.id.textview_authortime);
        textViewSoftwareUpdateState = rootView.findViewById(R.id.textview_softwareupdate);
        textViewDeviceInfo = rootView.findViewById(R.id.tv_device_info);
        goIcon = rootView.findViewById(R.id.go_icon);
        updateIcon = rootView.findViewById(R.id.update_icon);
        buttonCheckupdate = rootView.findViewById(R.id.button_checkupdate);
        // A new dialog is created on every click, and the field keeps only the latest one.
        rootView.findViewById(R.id.button_about_us).setOnClickListener(view -> {
            aboutUsDialog = new AboutUsDialog(activity);
            aboutUsDialog.show();

        });
        rootView.findViewById(R.id.button_device_binding_info).setOnClickListener(view -> {
            deviceBindingInfoDialog = new DeviceBindingInfoDialog(activity);
            deviceBindingInfoDialog.show();
        });

    }

    private void initText() {
        // policyType values 1, 2 and 3 map to the free, probation and professional strings; any
        // other value leaves the text view unchanged.
        switch (DeviceRoomInfoConstants.get().deviceRoomInfo.policyType) {
            case 1:
                textViewpolicyType.setText(activity.getResources().getString(R.string.free));
                break;
            case 2:
                textViewpolicyType.setText(activity.getResources().getString(R.string.probation));
                break;
            case 3:
                textViewpolicyType.setText(activity.getResources().getString(R.string.profession));
                break;
            default:
                break;
        }
        textViewSoftwareVersion.setText(SystemUtils.getAppVersionName(activity));
        textViewTerminalName.setText(DeviceRoomInfoConstants.get().deviceRoomInfo.userName);
        textViewTernimalNumber.setText(DeviceRoomInfoConstants.get().deviceRoomInfo.roomNumber);
        // maxPoint is concatenated with the R.string.ren suffix as plain text.
        textViewMaxPoint.setText(DeviceRoomInfoConstants.get().deviceRoomInfo.maxPoint + activity.getResources().getString(R.string.ren));
        // expireTime is read as epoch milliseconds and shown as yyyy.MM.dd followed by the
        // outofdate string.
        Date date = new Date(DeviceRoomInfoConstants.get().deviceRoomInfo.expireTime);
        String time = dateFormat.format(date) + activity.getResources().getString(R.string.outofdate);
        textViewAuthorTime.setText(time);
        upgradeService = UpgradeService.get(activity);
        // The indicators reflect whatever update state the service already holds at init time; a
        // later check updates them through uiHandler.
        if (upgradeService.isNeedUpdate()) {
            textViewSoftwareUpdateState.setText(R.string.new_version);
            goIcon.setVisibility(View.VISIBLE);
            updateIcon.setVisibility(View.VISIBLE);
        } else {
            textViewSoftwareUpdateState.setText(SystemUtils.getAppVersionName(activity));
            goIcon.setVisibility(View.GONE);
            updateIcon.setVisibility(View.GONE);
        }
        textViewDeviceInfo.setOnClickListener(view -> {
            if (this.onItemClick != null) {
                this.onItemClick.onDeviceInfoClick(view);
            }
        });

        // Each click registers this controller as the listener before starting the service, so the
        // results arrive through onNeedUpgrade and the download callbacks below.
        buttonCheckupdate.setOnClickListener(v -> {
            upgradeService.addDownLoadListener(SettingAboutController.this);
            upgradeService.start();
        });

    }

    @Override
    public void onNeedUpgrade(boolean needUpdate, LastVersionData lastVersionData) {
        Message message = Message.obtain();
        if (needUpdate) {
            message.what = 2;
            message.obj = lastVersionData;
            uiHandler.sendMessage(message);
        } else {
            message.what = 3;
            uiHandler.sendMessage(message);
        }
    }

    @Override
    public void onDownloadStart() {
        Message message = Message.obtain();
        message.what = 0;
        uiHandler.sendMessage(message);
    }

    @Override
    public void onDownloadFail() {
    }

    @Override
    public void onDownloadSuccess(String filePath) {
        // Reports 100% first so the dialog shows completion, then asks the service to install the
        // downloaded package.
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = 100;
        uiHandler.sendMessage(message);
        //开始安装新版本
        UpgradeService.get(activity.getApplicationContext()).requestInstall(activity.getApplicationContext());
        //强制升级时安装后退出应用
        if (upgradeService.getUpdateData().updateForce == 0) {
            // An updateForce of 0 just closes the progress dialog, and 1 ends the process with
            // System.exit(0) after the install request; any other value does neither.
            if (upgradingDialog != null && upgradingDialog.isShowing()) {
                upgradingDialog.dismiss();
            }
        } else if (upgradeService.getUpdateData().updateForce == 1) {
            System.exit(0);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDownloading(float process) {
        // process is treated as a fraction and turned into a whole percentage by truncation; for
        // example, 0.374 becomes 37.
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = (int) (process * 100);
        uiHandler.sendMessage(message);
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public void release() {

    }


    @Override
    public void onExternalDevisAction() {

    }

    public interface OnItemClick {
        void onDeviceInfoClick(View view);
    }
}
