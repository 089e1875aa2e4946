/*
 * Runs the launch screen through three controllers built once per fragment instance, and switches
 * the screen on device authorization and network state. MainActiveDeviceController calls back
 * onDeviceAuthorFinish or onDeviceUnAuthor. Authorization swaps the activation panel for the
 * action panel, shows the terminal number and settings button from the host activity, hides the
 * download area and starts the heartbeat. Results from detectNet or onNetConnect show or clear a
 * network error and hide or restore the panels.
 */
package com.selnolix.tvapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.constans.HeartBeastInstance;
import com.selnolix.tvapp.controllers.MainActionsController;
import com.selnolix.tvapp.controllers.MainActiveDeviceController;
import com.selnolix.tvapp.controllers.MainTimeAndDateController;
import com.selnolix.tvapp.dialog.QRDownloadDialog;
import com.selnolix.tvapp.network.NetDetector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainLaunchFragment extends Fragment implements MainActiveDeviceController.DeviceAuthorCallback, View.OnClickListener {
    private View rootView;
    private MainTimeAndDateController mainTimeAndDateController;
    private MainActiveDeviceController mainActiveDeviceController;
    private MainActionsController mainActionsController;
    private TextView textViewTernimalNumber;
    private View viewSetting;

    /**
     * Static, so every instance shares one background thread and pings run one after another.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private View downloadLayout;
    private View downloadBtn;

    private QRDownloadDialog downloadDialog;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and controllers survive view recreation; the null checks create and init each
        // controller once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main_launch,null);
        }

        if(mainTimeAndDateController == null) {
            mainTimeAndDateController = new MainTimeAndDateController(getActivity(),rootView);
            mainTimeAndDateController.init();
        }

        if(mainActionsController == null) {
            mainActionsController = new MainActionsController(getActivity(),rootView);
            mainActionsController.init();
        }

        if(mainActiveDeviceController == null) {
            mainActiveDeviceController = new MainActiveDeviceController(getActivity(),rootView);
            // The callback is set before init, so any result init produces can already reach this
            // fragment.
            mainActiveDeviceController.setDeviceAuthorCallback(this);
            mainActiveDeviceController.init();
        }

        if(textViewTernimalNumber == null) {
            // Looked up in the activity's view, not rootView; it stays hidden until authorization
            // finishes and fills in the room number.
            textViewTernimalNumber = (TextView)getActivity().findViewById(R.id.textview_ternimalnumber);
            textViewTernimalNumber.setVisibility(View.INVISIBLE);
        }

        viewSetting = getActivity().findViewById(R.id.button_setting);
        // Shown here only when auth data already exists; otherwise it keeps its layout visibility
        // until onDeviceAuthorFinish.
        if(DeviceLoginInfoConstance.get().getDeviceAuthorData() != null) {
            viewSetting.setVisibility(View.VISIBLE);
        }

        downloadLayout = rootView.findViewById(R.id.download_layout);
        downloadBtn = rootView.findViewById(R.id.download_mobile_btn);
        downloadBtn.setOnClickListener(this);
        return rootView;
    }

    public void detectNet() {
        // The ping runs off the UI thread; its result is posted back only while getActivity still
        // returns an activity.
        executor.execute(()->{
            boolean b = NetDetector.pingSelnolix();
            Activity activity = getActivity();
            if(activity == null) return;
            activity.runOnUiThread(()->{
                onDetectNet(b);
            });
        });
    }

    public void onDetectNet(boolean success) {
        if(!success) {
            if(mainActiveDeviceController != null) mainActiveDeviceController.showNetErr();
            if(mainActionsController != null) mainActionsController.hide();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The three controllers are released but their fields are not cleared, so a later
        // onCreateView on this instance skips creating them.
        mainTimeAndDateController.release();
        mainActiveDeviceController.release();
        mainActionsController.release();
    }

    /**
     * Set on the UI thread when authorization finishes; onNetConnect reads it to choose between
     * showing the actions and rerunning activation.
     */
    private boolean isDeviceAuthorFinish = false;

    @Override
    public void onDeviceAuthorFinish() {
        Activity activity = getActivity();
        // UI changes are posted to the UI thread and skipped if the activity is gone, but the
        // heartbeat below still starts.
        if(activity != null) activity.runOnUiThread(()->{
            isDeviceAuthorFinish = true;
            mainActionsController.show();
            mainActiveDeviceController.hide();
            if(downloadDialog!=null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
                downloadDialog.release();
            }
            String ternimalNum =  activity.getResources().getString(R.string.ternimalnumber_tip);
            // The label is the tip text with the room number appended directly, with no separator
            // added.
            ternimalNum += DeviceRoomInfoConstants.get().deviceRoomInfo.roomNumber;
            if(textViewTernimalNumber != null) {
                textViewTernimalNumber.setText(ternimalNum);
                textViewTernimalNumber.setVisibility(View.VISIBLE);
            }
            if(viewSetting != null) {
                viewSetting.setVisibility(View.VISIBLE);
            }

            if(downloadLayout != null) {
                downloadLayout.setVisibility(View.GONE);
            }
        });

        // Runs at once on the calling thread, outside the posted block.
        HeartBeastInstance.get().startHeartBeast();
    }

    @Override
    public void onDeviceUnAuthor() {
        Activity activity = getActivity();
        if(activity != null) activity.runOnUiThread(()->{
            downloadLayout.setVisibility(View.VISIBLE); });
    }

    public void onNetConnect(boolean isConnect) {
        // On reconnect, the error is cleared and the action panel shown if already authorized,
        // otherwise activation is rerun through init; on disconnect, each controller that exists
        // switches to the error state.
        if(isConnect) {
            if(mainActiveDeviceController != null) {
                mainActiveDeviceController.hideNetErr();
                if(mainActionsController != null) {
                    if(isDeviceAuthorFinish) {
                        mainActionsController.show();
                    }else {
                        mainActiveDeviceController.init();
                    }
                }
            }
        }else {
            if(mainActiveDeviceController != null) mainActiveDeviceController.showNetErr();
            if(mainActionsController != null) mainActionsController.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enables the start button 500 ms after each resume; the message's what value is not
        // inspected.
        uiHandler.sendEmptyMessageDelayed(0,500);
    }

    @Override
    public void onClick(View v) {
        // The dialog is created lazily on the first click and reused afterwards, but shown only
        // for the download button.
        if(downloadDialog == null) {
            downloadDialog = new QRDownloadDialog(getActivity());
        }
        if(v.getId() == R.id.download_mobile_btn) {
            downloadDialog.show();
        }
    }

    /**
     * Built with the no-argument constructor during field initialization, so it uses the looper of
     * the thread constructing the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(mainActionsController != null) mainActionsController.enableStartBtn();
        }
    };
}
