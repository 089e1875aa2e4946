/*
 * Wires the two action buttons on the main screen. Joining pushes an enter-code fragment onto the
 * back stack. Starting locks the start button, shows a loading dialog that cannot be cancelled,
 * and sends an open-room request built from the stored device token and room number. On success
 * the response and a new media-server proxy go into the shared conference globals, and the meeting
 * activity is launched on the UI thread; on failure the button is re-enabled, the dialog is
 * dismissed and a toast is shown. init must run before show, hide, enableStartBtn or any click,
 * because it looks up the views they use.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selnolix.media.ws.MediaServerWSProxy;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.dialog.LoadingDialog;
import com.selnolix.tvapp.fragments.MainEnterCodeFragment;
import com.selnolix.tvapp.network.RequestCallback;
import com.selnolix.tvapp.network.data.OpenRoomData;
import com.selnolix.tvapp.network.request.OpenRoomRequest;
import com.selnolix.tvapp.network.response.ResponseData;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.utils.ToastUtils;
import com.selnolix.whiteboard.remote.GlobalDatas;

public class MainActionsController implements View.OnClickListener {
    private static final String TAG = "MainActionsController";
    private Activity activity;
    private View rootView;
    private View layoutActions;
    private View buttonJoinConference;
    private View buttonStartConference;

    private OpenRoomRequest openRoomRequest;
    private LoadingDialog waitingDialog;

    public MainActionsController(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    public void init() {
        initViews();
    }

    public void release() {

    }

    public void initViews() {
        // Both buttons are looked up inside layoutActions, so they must be children of that layout
        // in the inflated tree.
        layoutActions = rootView.findViewById(R.id.layout_actions);
        buttonJoinConference = layoutActions.findViewById(R.id.button_joinconference);
        buttonStartConference = layoutActions.findViewById(R.id.button_startconference);
        buttonJoinConference.setOnClickListener(this);
        buttonStartConference.setOnClickListener(this);
    }

    public void hide() {
        layoutActions.setVisibility(View.GONE);
    }

    public void show() {
        layoutActions.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_joinconference) {
            // The transaction goes on the back stack under the name "1", so pressing back pops the
            // enter-code fragment and restores what fragment_content held before.
            activity.getFragmentManager()
                    .beginTransaction()
                    .addToBackStack("1")
                    .replace(R.id.fragment_content, new MainEnterCodeFragment())
                    .commit();

        } else if (v.getId() == R.id.button_startconference) {
            // Disabling the button before the request keeps repeated presses from sending several
            // open-room requests. It comes back on in the failure branch, or from outside through
            // enableStartBtn.
            buttonStartConference.setEnabled(false);
            requestOpenRoom();
        }
    }

    private void requestOpenRoom() {
        // A new dialog is made for each attempt and kept in the field, so the callback and
        // enterMeetingActivity dismiss the same instance.
        waitingDialog = new LoadingDialog(activity);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();

        // The room number is passed as both the third and the fourth argument. The token comes
        // from the device login that MainActiveDeviceController stored earlier.
        openRoomRequest = new OpenRoomRequest(DeviceLoginInfoConstance.get().getDeviceAuthorData().token,
                "",
                DeviceRoomInfoConstants.get().deviceRoomInfo.roomNumber,
                DeviceRoomInfoConstants.get().deviceRoomInfo.roomNumber);
        openRoomRequest.request(new RequestCallback() {
            @Override
            public void onResponse(ResponseData data) {
                // The callback may run off the UI thread, so both branches post their view work
                // through runOnUiThread. The globals are written before the meeting activity is
                // started, so it can read them.
                if (data.code == 0) {
                    GlobalDatas.getInstance().conference.wsProxy = new MediaServerWSProxy(activity.getApplicationContext());
                    GlobalDatas.getInstance().conference.openRoomData = (OpenRoomData) data.data;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enterMeetingActivity(DeviceRoomInfoConstants.get().deviceRoomInfo.roomNumber);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buttonStartConference.setEnabled(true);
                                    waitingDialog.dismiss();
                                    ToastUtils.get().showToast("发起会议失败", activity);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * With SINGLE_TOP, a MeetingActivity already on top gets this intent instead of a new instance
     * being made. The room code travels as the roomCode extra.
     */
    private void enterMeetingActivity(String roomCode) {
        Intent intentMeeting = new Intent(activity, MeetingActivity.class);
        intentMeeting.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentMeeting.putExtra("roomCode", roomCode);
        activity.startActivity(intentMeeting);
        waitingDialog.dismiss();
    }

    /**
     * The success path leaves the start button disabled, so callers use this to restore it, for
     * example when returning from the meeting.
     */
    public void enableStartBtn() {
        buttonStartConference.setEnabled(true);
    }
}
