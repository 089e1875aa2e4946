/*
 * Drives a numeric keypad for entering a meeting code and joining that meeting. Key presses build
 * currentCode, which is copied into textViewCode. The join button reads the trimmed text back from
 * that view and passes it to requestJoinRoom. That request shows a loading dialog, and its
 * callback does one of three things: stores the room data and a new proxy in GlobalDatas and opens
 * MeetingActivity, asks for a password through a reused InputDialog, or shows a failure toast.
 * init must run before any click, since it looks up the views and attaches this controller as
 * their click listener.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selnolix.media.ws.MediaServerWSProxy;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.dialog.InputDialog;
import com.selnolix.tvapp.dialog.LoadingDialog;
import com.selnolix.tvapp.network.data.OpenRoomData;
import com.selnolix.tvapp.network.request.JoinRoomRequest;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.utils.ToastUtils;
import com.selnolix.whiteboard.remote.GlobalDatas;

public class MainEnterCodeController implements View.OnClickListener {

    /**
     * Upper bound on currentCode length, checked before each append rather than after it.
     */
    private static final int CODE_MAXLENGTH = 10;
    /**
     * Two-character token appended by the button_kk key; deleteCode removes it as one unit.
     */
    private static final String TERMINAL_CODE = "SU";

    private Activity activity;
    private View rootView;

    private TextView textViewCode;

    /**
     * The code typed so far, which textViewCode displays; it starts empty so the first key is
     * always accepted.
     */
    private String currentCode = "";

    /**
     * Created on the first password-required reply and reused on later attempts, so its confirm
     * listener is set only once.
     */
    private InputDialog inputDialog;

    /**
     * A new LoadingDialog is created on each join attempt, and every branch of the reply callback
     * dismisses it.
     */
    private LoadingDialog waitingDialog;

    private JoinRoomRequest joinRoomRequest;

    public MainEnterCodeController(Activity activity, View rootView) {
        this.rootView = rootView;
        this.activity = activity;
    }

    public void init() {
        initViews();
    }

    private void initViews() {
        this.textViewCode = (TextView) rootView.findViewById(R.id.textview_code);

        rootView.findViewById(R.id.button_one).setOnClickListener(this);
        rootView.findViewById(R.id.button_two).setOnClickListener(this);
        rootView.findViewById(R.id.button_three).setOnClickListener(this);
        rootView.findViewById(R.id.button_four).setOnClickListener(this);
        rootView.findViewById(R.id.button_five).setOnClickListener(this);
        rootView.findViewById(R.id.button_six).setOnClickListener(this);
        rootView.findViewById(R.id.button_seven).setOnClickListener(this);
        rootView.findViewById(R.id.button_eight).setOnClickListener(this);
        rootView.findViewById(R.id.button_nine).setOnClickListener(this);
        rootView.findViewById(R.id.button_zero).setOnClickListener(this);
        rootView.findViewById(R.id.button_kk).setOnClickListener(this);
        rootView.findViewById(R.id.button_delete).setOnClickListener(this);

        rootView.findViewById(R.id.button_back).setOnClickListener(this);
        rootView.findViewById(R.id.button_join).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                // Back pops the hosting activity's fragment back stack instead of finishing the
                // activity.
                activity.getFragmentManager().popBackStack();
                break;
            case R.id.button_delete:
                deleteCode();
                break;
            case R.id.button_eight:
                appendCode("8");
                break;
            case R.id.button_five:
                appendCode("5");
                break;
            case R.id.button_four:
                appendCode("4");
                break;
            case R.id.button_join:
                // The trimmed text is checked, so input made only of spaces counts as empty;
                // fromUser is true here, so a password reply opens the password dialog.
                if (!TextUtils.isEmpty(textViewCode.getText().toString().trim()))
                    requestJoinRoom(true, textViewCode.getText().toString().trim(), "");
                else
                    ToastUtils.get().showToast("会议ID不能为空", activity);
                break;
            case R.id.button_kk:
                appendCode(TERMINAL_CODE);
                break;
            case R.id.button_nine:
                appendCode("9");
                break;
            case R.id.button_one:
                appendCode("1");
                break;
            case R.id.button_seven:
                appendCode("7");
                break;
            case R.id.button_six:
                appendCode("6");
                break;
            case R.id.button_three:
                appendCode("3");
                break;
            case R.id.button_two:
                appendCode("2");
                break;
            case R.id.button_zero:
                appendCode("0");
                break;
        }
    }

    private boolean appendCode(String value) {

        // Length is compared before appending, so at 9 characters TERMINAL_CODE is still accepted
        // and the code becomes 11 long; at 10 or more every key is ignored and false is returned.
        if (currentCode.length() >= CODE_MAXLENGTH)
            return false;

        currentCode += value;
        textViewCode.setText(currentCode);
        textViewCode.setTextColor(Color.parseColor("#FFFFFF"));
        return true;
    }

    private boolean deleteCode() {
        // With nothing to remove, false is returned and the view is left untouched.
        if (currentCode.length() == 0)
            return false;
        // A trailing TERMINAL_CODE is removed whole: "12SU" becomes "12", while "123" becomes "12"
        // by dropping one character.
        int newLength = currentCode.endsWith(TERMINAL_CODE) ?
                currentCode.length() - TERMINAL_CODE.length() : currentCode.length() - 1;
        currentCode = currentCode.substring(0, newLength);
        textViewCode.setText(currentCode);
        return true;
    }

    private void requestJoinRoom(boolean fromUser, String conferenceId, String password) {
        waitingDialog = new LoadingDialog(activity);
        waitingDialog.show();

        // The request carries the device token from the stored login data and the password, which
        // is empty on the first attempt from the keypad.
        joinRoomRequest = new JoinRoomRequest(conferenceId, DeviceLoginInfoConstance.get().getDeviceAuthorData().token,
                password);
        // All UI work in the reply is posted with runOnUiThread, so dialogs and views are changed
        // on the main thread whatever thread delivers the reply.
        joinRoomRequest.request((data) -> {
            if (data.code == 0) {
                activity.runOnUiThread(() -> {
                    waitingDialog.dismiss();
                    // The password dialog is closed only if it exists and is showing, which is the
                    // case when the success came from a password retry.
                    if (inputDialog != null && inputDialog.isShowing())
                        inputDialog.dismiss();

                    // A new media-server proxy and the returned room data go into the shared
                    // conference state before the meeting screen is started.
                    GlobalDatas.getInstance().conference.wsProxy = new MediaServerWSProxy(activity.getApplicationContext());
                    GlobalDatas.getInstance().conference.openRoomData = (OpenRoomData) data.data;
                    // The room code passed on is read from the text view at the moment of success.
                    enterMeetingActivity(textViewCode.getText().toString());
                });
            } else if (data.code == 300101) {
                // the room requires a password
                activity.runOnUiThread(() -> {
                    waitingDialog.dismiss();
                    if (inputDialog == null) {
                        inputDialog = new InputDialog(activity);
                        // On each confirm the listener reads the code from the text view and the
                        // password from the dialog, then retries with fromUser false; a cancel
                        // only closes the dialog.
                        inputDialog.setListener((result) -> {
                            if (result) {
                                String pwd = inputDialog.getPwdText();
                                requestJoinRoom(false, textViewCode.getText().toString().trim(),
                                        pwd.trim());
                            } else {
                                inputDialog.dismiss();
                            }
                        });
                    }

                    // An attempt from the keypad clears and shows the dialog; a retry from the
                    // dialog leaves it open and puts the server's error message into it.
                    if (fromUser) {
                        inputDialog.clear();
                        inputDialog.show();
                    } else {
                        if (inputDialog != null) {
                            inputDialog.setPwdErrTips(data.errorMessage);
                        }
                    }
                });

            } else {
                activity.runOnUiThread(() -> {
                    // Any reply code other than 0 and 300101 ends here as a failure.
                    waitingDialog.dismiss();
                    ToastUtils.get().showToast("加入房间失败", activity);
                });
            }
        });
    }

    private void enterMeetingActivity(String conferenceId) {
        Intent intent = new Intent(activity, MeetingActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP makes Android reuse a MeetingActivity already at the top of the
        // task instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("roomCode", conferenceId);
        activity.startActivity(intent);
    }

}
