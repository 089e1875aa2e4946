/*
 * Shows the conference member list read from the media message receiver manager and lets the local
 * user switch their own camera and microphone. An admin can also switch other members' camera and
 * microphone, mute or unmute everyone, lock the room, set a room password and, as owner, take the
 * host role back. Server events reach the inner MediaMessageHandler, which is registered in
 * onCreate and removed in onDismiss. That handler does no view work itself; it posts a code to the
 * dialog's Handler, which refreshes the adapter, title, footer buttons and admin popup. No member
 * list is cached here: getMembers asks the manager each time, so the adapter data and the list
 * read in click callbacks come from the same source. Control actions only send requests to the
 * manager; the list is redrawn when a later event such as onLocalMediaEnableChange or
 * onRemoteMediaEnableChange arrives.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.media.WebRTCSignal;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.media.ws.media.data.Signal;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.medias.Medias;
import com.selnolix.tvapp.network.request.ChangeRoomPwdRequest;
import com.selnolix.tvapp.network.response.ResponseData;
import com.selnolix.tvapp.popuwindow.PopuAdminMore;
import com.selnolix.utils.DefaultOptUtil;
import com.selnolix.utils.Log;
import com.selnolix.utils.ToastUtils;
import com.selnolix.whiteboard.remote.GlobalDatas;

import java.util.List;
import java.util.Map;

/**
 * Dialog that owns the member list view and the admin controls; it listens for its own dismissal
 * to unregister from the manager.
 */
public class MembersDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    private static final String TAG = "MembersDialog";
    private TextView moreBtn;
    private TextView dissilenceselfBtn;
    private TextView recyclerMcBtn;
    private RecyclerView recyclerView;
    private MeetingMembersAdapter meetingMembersAdapter;
    /**
     * Taken from the global conference in onCreate; every member, admin and room-state query in
     * this class goes through it.
     */
    private MediaMessageReceiverManager mediaMessageReceiverManager;

    private LinearLayout footerLayout;
    private TextView allMuteBtn;
    private TextView unMuteBtn;
    private TextView textViewTitle;
    /**
     * Supplied by the constructor and used for the local user's own camera signal and signal id.
     */
    private Medias medias;
    /**
     * Admin menu popup built once in initPopuMore; its items are addressed by index: 0 is allow
     * self-unmute, 1 is set password, 2 is lock room.
     */
    private PopuAdminMore popuAdminMore;


    /**
     * Lazily built dialog that a muted non-admin uses to ask to speak.
     */
    private AlertDialog handsupDialog;
    /**
     * Lazily built dialog that asks an admin to grant or refuse another member's request to
     * unmute.
     */
    private AlertDialog requestHandsupDialog;


    /**
     * Message codes for the Handler below. MediaMessageHandler and some click paths post these
     * codes, and handleMessage switches on them.
     */
    private static final int HANDLER_REFRESHLIST = 1;
    private static final int HANDLER_ONALLOWDISSILENCESELF = 2;
    private static final int HANDLER_ONREQUESTHANDSUP = 3;
    private static final int HANDLER_ONLOCALMEDIAENABLECHANGE = 4;
    private static final int HANDLER_ONLOCKROOM = 5;
    private static final int HANDLER_SHOW_POPU_MORE = 6;
    private static final int HANDLER_DISABLE_RESETPWD = 7;
    private static final int HANDLER_ONADMIN_CHANGE = 8;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the dialog. View updates for every posted code run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // A full refresh hands the manager's current member list and admin flag to the
            // adapter, redraws it, then rebuilds the title and footer.
            if (msg.what == HANDLER_REFRESHLIST) {
                meetingMembersAdapter.setMediaUsers(getMembers());
                meetingMembersAdapter.setAdmin(mediaMessageReceiverManager.isAdmin());
                meetingMembersAdapter.notifyDataSetChanged();
                updateTitle();
            }else if(msg.what == HANDLER_ONREQUESTHANDSUP){
                // The dialog is built once and reused. It is shown again only when it is not
                // already on screen, so repeated requests never stack dialogs; its message names
                // the latest requester, the one resHandsUp answers.
                final String name = (String)msg.obj;
                if(requestHandsupDialog == null) {
                    requestHandsupDialog = new AlertDialog(getContext(), "全体静音", name + "申请解除静音", leftBtn -> {
                        if(leftBtn) {
                            mediaMessageReceiverManager.resHandsUp(1);
                        }else{
                            mediaMessageReceiverManager.resHandsUp(0);
                        }
                    });
                    requestHandsupDialog.setCancelable(false);
                    requestHandsupDialog.setCanceledOnTouchOutside(false);
                    requestHandsupDialog.setOkText("同意");
                    requestHandsupDialog.setCancelText("取消");
                }
                if(!requestHandsupDialog.isShowing()) {
                    requestHandsupDialog.show();
                }
                ((TextView) requestHandsupDialog.findViewById(R.id.alert_pop_message)).setText(name + "申请解除静音");
            }else if(msg.what == HANDLER_ONALLOWDISSILENCESELF){
                // Only an admin's popup reflects the allow-self-unmute flag, and only once
                // initPopuMore has created the popup.
                if(mediaMessageReceiverManager.isAdmin() && popuAdminMore!=null) {
                    popuAdminMore.setItemSelected(0, mediaMessageReceiverManager.isAllowDisSilenceSelf());
                }
            }else if(msg.what == HANDLER_ONLOCALMEDIAENABLECHANGE){
                // Same refresh as HANDLER_REFRESHLIST, plus the self-mute button label is resynced
                // because this event concerns the local user's own media.
                meetingMembersAdapter.setMediaUsers(getMembers());
                meetingMembersAdapter.setAdmin(mediaMessageReceiverManager.isAdmin());
                meetingMembersAdapter.notifyDataSetChanged();
                updateTitle();
                // The self signal may be null here, as in onCreate.
                if (medias.getSelfCameraSignal() != null && medias.getSelfCameraSignal().isAudioEnable()){
                    dissilenceselfBtn.setText(R.string.mute);
                }else {
                    dissilenceselfBtn.setText(R.string.un_mute);
                }
            }else if(msg.what == HANDLER_ONLOCKROOM){
                // The flag comes from MediaMessageHandler: true for a lock event and false for an
                // unlock event. It drives item 2 of the popup.
                boolean b = (boolean)msg.obj;
                if(popuAdminMore!=null){
                    popuAdminMore.setItemSelected(2,b);
                }
                // Only the admin sees the toast explaining what locking or unlocking means for new
                // members.
                if(mediaMessageReceiverManager.isAdmin()){
                    if(b) {
                        ToastUtils.get().showToast("锁定后成员将无法加入", getContext());
                    }else{
                        ToastUtils.get().showToast("解锁后,新成员可以加入", getContext());
                    }
                }
            }else if(msg.what == HANDLER_SHOW_POPU_MORE){
               // Clicks on the more button come through here, so the popup opens or closes on the
               // Handler's thread after the click returns.
               showPopuMore();
            }else if(msg.what == HANDLER_DISABLE_RESETPWD){
                if(popuAdminMore!=null){
                    Log.d("::::disResetRoomPwd");
                    popuAdminMore.disResetRoomPwd();
                }
            }else if(msg.what == HANDLER_ONADMIN_CHANGE){
                // On an admin change the admin-only popup is closed if it is open, so it does not
                // stay on screen after the role has moved.
                if(popuAdminMore!=null && popuAdminMore.isShowing()){
                    popuAdminMore.dismiss();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only stores the media source; views, the manager and listeners are set up in onCreate.
     */
    public MembersDialog(@NonNull Context context, Medias medias) {
        super(context);
        this.medias = medias;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title window feature must be requested before setContentView, which Android
        // enforces once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.dialog_meeting_members);

        // The event handler is created and registered before the views are wired. onDismiss
        // removes the same instance, so the field must keep this object.
        mediaMessageHandler = new MediaMessageHandler();
        mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
        mediaMessageReceiverManager.addMessageHandler(mediaMessageHandler);
        // Registering this dialog as its own dismiss listener is what ties the handler removal to
        // the dialog closing.
        setOnDismissListener(this);

        footerLayout = this.findViewById(R.id.member_item_footer_ly);
        textViewTitle = this.findViewById(R.id.textview_title);
        recyclerView = this.findViewById(R.id.members_recycler_view);
        allMuteBtn = (TextView) this.findViewById(R.id.member_item_footer_all_mute);
        unMuteBtn = (TextView) this.findViewById(R.id.member_item_footer_all_unmute);
        moreBtn = (TextView) this.findViewById(R.id.member_item_footer_more);
        dissilenceselfBtn = (TextView) this.findViewById(R.id.member_item_footer_dissilence_self);
        recyclerMcBtn = (TextView) this.findViewById(R.id.member_item_footer_recycle_mc);
        allMuteBtn.setOnClickListener(v -> {
            // Mute-all only acts when the room is not already in keep-silence mode; unmute-all
            // below acts only when it is. Each button is therefore a no-op in the state it would
            // not change.
            if (!mediaMessageReceiverManager.isKeepSilence()) {
                showAllMuteDialog();
            }
        });

        unMuteBtn.setOnClickListener(v -> {
            if (mediaMessageReceiverManager.isKeepSilence()) {
                showAllUnMuteDialog();
            }
        });

        recyclerMcBtn.setOnClickListener(v -> {
            showRecycleAlert();
        });
        // The label shows the action, not the state: with audio on it offers mute, and with audio
        // off or no self signal it offers unmute.
        if (medias.getSelfCameraSignal() != null && medias.getSelfCameraSignal().isAudioEnable()) {
            dissilenceselfBtn.setText(R.string.mute);
        } else {
            dissilenceselfBtn.setText(R.string.un_mute);
        }
        // The button is enabled only when the self signal exists and carries an audio track.
        if (medias.getSelfCameraSignal() != null && medias.getSelfCameraSignal().hasAudio()) {
            dissilenceselfBtn.setEnabled(true);
        } else {
            dissilenceselfBtn.setEnabled(false);
        }
        // Turning one's own audio off is always allowed. Turning it on goes straight through only
        // for an admin or when self-unmute is allowed; otherwise the member is offered the
        // ask-to-speak dialog.
        dissilenceselfBtn.setOnClickListener(v -> {
            if (medias.getSelfCameraSignal().isAudioEnable()) {
                changeSelfVoice();
            }else{
                //全体静音是否允许解除， 如果允许，自时解除静音
                if(mediaMessageReceiverManager.isAllowDisSilenceSelf() || mediaMessageReceiverManager.isAdmin()){
                    changeSelfVoice();
                }else{
                    showHandsupDialog();
                }
            }
        });

        moreBtn.setOnClickListener(v -> {
            handler.sendEmptyMessage(HANDLER_SHOW_POPU_MORE);
        });

        View buttonBack = this.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(v -> {
            this.dismiss();
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts with the current members and admin flag; the Handler later replaces
        // both on each refresh.
        meetingMembersAdapter = new MeetingMembersAdapter(getMembers(), this.medias, mediaMessageReceiverManager.isAdmin());
        recyclerView.setAdapter(meetingMembersAdapter);
        meetingMembersAdapter.setOnItemClickListener(new MeetingMembersAdapter.OnItemClickListener() {
            @Override
            public void onClickVideo(int position) {
                // The position indexes the manager's current list, the same source the adapter was
                // last given.
                MediaUser user = getMembers().get(position);
                if (user.isSelf()) {
                    WebRTCSignal webRTCSignal = medias.getSelfCameraSignal();
                    if (webRTCSignal != null
                            && webRTCSignal.getWebRTCMediaStream() != null
                            && webRTCSignal.getWebRTCMediaStream().getMediaStream() != null) {
                        android.util.Log.d(TAG, "onClickVideo:::::::::::::::::::::::::::::::::" + webRTCSignal.getWebRTCMediaStream().isVideoEnable());

                        // For the local user, video is flipped and audio kept as is; the last
                        // argument is true on this self path and false on the other-member paths.
                        mediaMessageReceiverManager.requestChangeSignalEnable(
                                medias.getSelfSignalId(),
                                !webRTCSignal.getWebRTCMediaStream().isVideoEnable(),
                                webRTCSignal.getWebRTCMediaStream().isAudioEnable(), true);
                        // Redraws right away with whatever state the adapter already holds; the
                        // real new state shows when the matching media-change event triggers a
                        // refresh.
                        meetingMembersAdapter.notifyDataSetChanged();
                    } else {
                        android.util.Log.d(TAG, "onClickVideo::::::::::::::::::::::::::::::::: video is NULL");
                    }
                } else {
                    // Non-admins can only toggle their own media; for anyone else they get a
                    // no-permission toast.
                    if (!mediaMessageReceiverManager.isAdmin()) {
                        ToastUtils.get().showToast("无权限操作", getContext());
                    } else {
                        // The member's signal is looked up by connection id; if it is missing, the
                        // click does nothing.
                        Signal signal = mediaMessageReceiverManager.getSignalDataByConnId(user.connId);
                        if (signal == null) {
                            return;
                        }
                        android.util.Log.d(TAG, "signal info:::::::::::::::::::::::::::::::::::::" + signal.vEnable);

                        // Flips the other member's video and keeps their audio as is.
                        mediaMessageReceiverManager.requestChangeSignalEnable(signal.id, !signal.vEnable, signal.aEnable, false);
                    }
                }
            }

            @Override
            public void onClickVoice(int position) {
                android.util.Log.d(TAG, "onClickVoice:::::::::::::::::::::::::::::::::");

                // Same self/other split as onClickVideo, but the audio flag is flipped. The self
                // case follows the same unmute rule as the footer button.
                MediaUser user = getMembers().get(position);
                if (user.isSelf()) {
                    if (medias.getSelfCameraSignal() != null) {
                        if (medias.getSelfCameraSignal().isAudioEnable()) {
                            changeSelfVoice();
                        } else {
                            if(mediaMessageReceiverManager.isAllowDisSilenceSelf() || mediaMessageReceiverManager.isAdmin()){
                                changeSelfVoice();
                            }else{
                                showHandsupDialog();
                            }
                        }
                    }
                } else {
                    if (!mediaMessageReceiverManager.isAdmin()) {
                        ToastUtils.get().showToast("无权限操作", getContext());
                    } else {
                        Signal signal = mediaMessageReceiverManager.getSignalDataByConnId(user.connId);
                        if (signal == null) {
                            android.util.Log.d(TAG, "signal is NULL:::::::::::::::::::::::::::::::::");
                            return;
                        }
                        // Flips the other member's audio and keeps their video as is.
                        mediaMessageReceiverManager.requestChangeSignalEnable(
                                signal.id,
                                signal.vEnable,
                                !signal.aEnable, false);
                    }
                }
            }

            @Override
            public void onClickMore(int position) {
                android.util.Log.d(TAG, "onClickVoice:::::::::::::::::::::::::::::::::");
                MediaUser user = getMembers().get(position);
                // Per-member actions open a separate control dialog built from the tapped member.
                MembersControlDialog membersControlDialog = new MembersControlDialog(getContext(), user);
                membersControlDialog.show();
            }
        });
        // A transparent window background lets the layout's own shape show, and wrap-content
        // sizing keeps the window to the layout's size.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The title and footer visibility are set before the popup is built; initPopuMore relies
        // on the manager already being assigned above.
        updateTitle();
        initPopuMore();
    }


    /**
     * Built once and reused, and shown only if not already on screen. Confirming sends a hands-up
     * request to the manager; cancelling does nothing.
     */
    private void showHandsupDialog(){
        if(handsupDialog == null) {
            this.handsupDialog = new AlertDialog(getContext(), "申请发言", "当前不允许成员自我解除静音，您可以申请发言", leftBtn -> {
                if (leftBtn && mediaMessageReceiverManager!=null) {
                    mediaMessageReceiverManager.requestHandsUp();
                }
            });
            this.handsupDialog.setOkText("确定");
            this.handsupDialog.setCancelText("取消");
        }
        if(!handsupDialog.isShowing()) {
            handsupDialog.show();
        }
    }

    /**
     * Toggles the popup. The popup is anchored bottom-right, raised by the more button's measured
     * height plus its bottom margin so it sits above the button. For example, a 48 px button with
     * a 16 px margin gives an offset of 64 px.
     */
    private void showPopuMore(){
        if(popuAdminMore.isShowing()){
            popuAdminMore.dismiss();
        }else {
            // The cast requires the more button's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moreBtn.getLayoutParams();
            int bottom = (moreBtn.getMeasuredHeight() + layoutParams.bottomMargin);
            popuAdminMore.showAtLocation(moreBtn, Gravity.BOTTOM | Gravity.RIGHT, 0, bottom);
        }
    }

    /**
     * Builds the admin popup and wires its three items, then syncs their initial state from the
     * manager.
     */
    private void initPopuMore(){
        View view = View.inflate(getContext(), R.layout.layout_admin_more,null);
        popuAdminMore = new PopuAdminMore(getContext(), view);
        popuAdminMore.setOnItemClick(i -> {

            switch (i){
                case 0:
                    // The request carries the inverse of what the popup currently shows. The popup
                    // is updated only when the onAllowDisSilenceSelf event comes back.
                    mediaMessageReceiverManager.requestAllowDisSilenceSelf(!popuAdminMore.getIsAllowDissilenceSelf());
                    break;
                case 1:
                    InputDialog inputDialog = new InputDialog(getContext());
                    inputDialog.setListener(confirm -> {

                        if(confirm){
                            String pwd = inputDialog.getPwdText();
                            // Sends the entered password with the device's auth token and the
                            // current room code.
                            ChangeRoomPwdRequest changeRoomPwdRequest = new ChangeRoomPwdRequest(DeviceLoginInfoConstance.get().getDeviceAuthorData().token,
                                    GlobalDatas.getInstance().conference.openRoomData.roomCode,
                                    pwd);
                            changeRoomPwdRequest.request((ResponseData responseData) ->
                                    DefaultOptUtil.scanForActivity(getContext()).runOnUiThread(()->{
                                        // A response code of 0 means success: the manager is told
                                        // a password is now set, and the reset entry is disabled
                                        // through the Handler. Any other code shows the server's
                                        // error message.
                                        if(responseData.code == 0){
                                            ToastUtils.get().showToast("会议密码设置成功", getContext());
                                            mediaMessageReceiverManager.notifyPwdSetted();
                                            handler.sendEmptyMessage(HANDLER_DISABLE_RESETPWD);
                                        }else{
                                            ToastUtils.get().showToast("会议密码设置失败:"+responseData.errorMessage, getContext());
                                        }
                                    }));
                            // The input dialog closes as soon as the request is sent, without
                            // waiting for the response.
                            inputDialog.dismiss();
                        }else{
                            inputDialog.dismiss();
                        }
                    });
                    inputDialog.show();
                    break;
                case 2:
                    // Requests the opposite of the manager's current lock state; item 2 is updated
                    // by the lock or unlock event.
                    mediaMessageReceiverManager.requestLockRoom(!mediaMessageReceiverManager.isRoomRocked());
                    break;
            }

        });

        // If a password is already set, the reset entry is disabled. This is posted, so it runs
        // after onCreate returns.
        if(mediaMessageReceiverManager.isRoomPwdSetted()){
            handler.sendEmptyMessage(HANDLER_DISABLE_RESETPWD);
        }
        popuAdminMore.setItemSelected(0, mediaMessageReceiverManager.isAllowDisSilenceSelf());
        popuAdminMore.setItemSelected(2,mediaMessageReceiverManager.isRoomRocked());
    }

    /**
     * Flips only the local audio flag and keeps video. It does nothing when the self signal, its
     * stream wrapper or the underlying media stream is missing.
     */
    private void changeSelfVoice() {
        WebRTCSignal webRTCSignal = medias.getSelfCameraSignal();
        if (webRTCSignal != null
                && webRTCSignal.getWebRTCMediaStream() != null
                && webRTCSignal.getWebRTCMediaStream().getMediaStream() != null) {
            mediaMessageReceiverManager.requestChangeSignalEnable(
                    medias.getSelfSignalId(),
                    webRTCSignal.getWebRTCMediaStream().isVideoEnable(),
                    !webRTCSignal.getWebRTCMediaStream().isAudioEnable(),
                    true);
            meetingMembersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the manager's list as given; no copy or filtering happens here.
     */
    public List<MediaUser> getMembers() {
        List<MediaUser> mediaUsers = mediaMessageReceiverManager.getMediaUsers();
        return mediaUsers;
    }

    /**
     * Builds an HTML title from the member count, with a grey locked notice appended. For example,
     * 5 members in a locked room give the count text followed by a font span coloured #CCCCCC,
     * which Html.fromHtml renders.
     */
    public void updateTitle() {
        String count = "成员(" + getMembers().size();
        count += "人)";
        if (mediaMessageReceiverManager.isRoomRocked()) {
            count += "<font color=\"#CCCCCC\">会议室已锁定</font>";
        }
        textViewTitle.setText(Html.fromHtml(count));

        //房间拥有者且当前不是主持人时，才显示收回主持人按钮
        if (mediaMessageReceiverManager.isAdmin() ||
                !mediaMessageReceiverManager.isRoomOwner()) {
            recyclerMcBtn.setVisibility(View.GONE);
        } else {
            recyclerMcBtn.setVisibility(View.VISIBLE);
        }

        // An admin gets a right-aligned footer with mute-all, unmute-all and more, and the
        // self-mute button is hidden. A non-admin gets only the centred self-mute button.
        if (mediaMessageReceiverManager.isAdmin()) {
            footerLayout.setGravity(Gravity.END);
            allMuteBtn.setVisibility(View.VISIBLE);
            dissilenceselfBtn.setVisibility(View.GONE);
            unMuteBtn.setVisibility(View.VISIBLE);
            moreBtn.setVisibility(View.VISIBLE);
            // The button that can act in the current state gets the blue border and selected text
            // colour: unmute-all while keep-silence is on, mute-all otherwise.
            if (mediaMessageReceiverManager.isKeepSilence()) {
                unMuteBtn.setBackgroundResource(R.drawable.border_blue_textview);
                unMuteBtn.setTextColor(this.getContext().getResources().getColor(R.color.btn_selected_text_color));
                allMuteBtn.setBackgroundResource(R.drawable.border_gray_textview);
                allMuteBtn.setTextColor(this.getContext().getResources().getColor(R.color.btn_default_text_color));
            } else {
                allMuteBtn.setBackgroundResource(R.drawable.border_blue_textview);
                allMuteBtn.setTextColor(this.getContext().getResources().getColor(R.color.btn_selected_text_color));
                unMuteBtn.setBackgroundResource(R.drawable.border_gray_textview);
                unMuteBtn.setTextColor(this.getContext().getResources().getColor(R.color.btn_default_text_color));
            }
        } else {
            footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            dissilenceselfBtn.setVisibility(View.VISIBLE);
            allMuteBtn.setVisibility(View.GONE);
            unMuteBtn.setVisibility(View.GONE);
            moreBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Assigned in onCreate and read in onDismiss to remove the same registration.
     */
    private MediaMessageHandler mediaMessageHandler;

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After removal, later manager events no longer post to this dialog's Handler.
        mediaMessageReceiverManager.removeMessageHandler(mediaMessageHandler);
    }


    /**
     * Subscribes to the actions listed in handleredAction and turns each one into a Handler code.
     * It does no view work, so it does not depend on which thread the manager calls it from.
     */
    public class MediaMessageHandler extends MessageHandler {
        public MediaMessageHandler() {
            handleredAction.add("onNewConn");
            handleredAction.add("onConnLeft");
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_REQUEST_UNLOCK_ROOM);
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_REQUEST_LOCK_ROOM);
            handleredAction.add("onLocalMediaEnableChange");
            handleredAction.add("onRemoteMediaEnableChange");
            handleredAction.add("onRemoteSignalStart");
            handleredAction.add("onSignalStart");
            handleredAction.add("onAdminChange");
            handleredAction.add("onMainViewChange");
            handleredAction.add("onAllowDisSilenceSelf");
            handleredAction.add("onRequestHandUp");
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_REQUEST_UNLOCK_ROOM);
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_REQUEST_LOCK_ROOM);
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_ONCANCELMAINVIEW);
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_ONRESETPWD);
        }

        @Override
        public boolean handlerMessage(HandlerMessage handlerMessage) {
            // Membership, media, signal-start and main-view events all end in the same full list
            // refresh.
            if (handlerMessage.action.equals("onNewConn")) {
                handler.sendEmptyMessage(HANDLER_REFRESHLIST);
            } else if (handlerMessage.action.equals("onConnLeft")) {
                handler.sendEmptyMessage(HANDLER_REFRESHLIST);
            } else if (handlerMessage.action.equals("onRemoteMediaEnableChange")) {
                android.util.Log.d(TAG, "HANDLERMSG_ONREMOTEMEDIAENABLECHANGE:::::" + JSON.toJSONString(handlerMessage.data));
                handler.sendEmptyMessage(HANDLER_REFRESHLIST);
            } else if (handlerMessage.action.equals("onLocalMediaEnableChange")) {
                handler.sendEmptyMessage(HANDLER_ONLOCALMEDIAENABLECHANGE);
            } else if (handlerMessage.action.equals("onRemoteSignalStart")) {
                handler.sendEmptyMessage(HANDLER_REFRESHLIST);
            } else if (handlerMessage.action.equals("onSignalStart")) {
                handler.sendEmptyMessage(HANDLER_REFRESHLIST);
            } else if (handlerMessage.action.equals("onAdminChange")) {
                // Two codes are queued in order: first the list and footer are refreshed for the
                // new role, then the admin popup is closed.
                handler.sendEmptyMessage(HANDLER_REFRESHLIST);
                handler.sendEmptyMessage(HANDLER_ONADMIN_CHANGE);
            } else if (handlerMessage.action.equals("onMainViewChange")) {
                handler.sendEmptyMessage(HANDLER_REFRESHLIST);
            } else if (handlerMessage.action.equals(MediaMessageReceiverManager.HANDLERMSG_ONCANCELMAINVIEW)) {
                handler.sendEmptyMessage(HANDLER_REFRESHLIST);
            }  else if (handlerMessage.action.equals("onAllowDisSilenceSelf")) {
                // No payload is needed; the Handler reads the current allow flag from the manager.
                Message message = Message.obtain();
                message.what = HANDLER_ONALLOWDISSILENCESELF;
                handler.sendMessage(message);
            }else if(handlerMessage.action.equals("onRequestHandUp")){
                // The payload is read as a Map, and its name entry becomes the requester shown in
                // the approval dialog.
                Map data = (Map)handlerMessage.data;
                String senderName = (String)data.get("name");
                Message message = Message.obtain();
                message.what = HANDLER_ONREQUESTHANDSUP;
                message.obj = senderName;
                handler.sendMessage(message);
            }else if(handlerMessage.action.equals(MediaMessageReceiverManager.HANDLERMSG_REQUEST_UNLOCK_ROOM)){
                Message message = Message.obtain();
                // Unlock and lock share one code and differ only in the boolean payload.
                message.obj = false;
                message.what = HANDLER_ONLOCKROOM;
                handler.sendMessage(message);
            }else if(handlerMessage.action.equals(MediaMessageReceiverManager.HANDLERMSG_REQUEST_LOCK_ROOM)){
                Message message = Message.obtain();
                message.obj = true;
                message.what = HANDLER_ONLOCKROOM;
                handler.sendMessage(message);
            }else if(handlerMessage.action.equals(MediaMessageReceiverManager.HANDLERMSG_ONRESETPWD)){
                // A password reset event disables the popup's reset entry, the same as after a
                // local success.
                handler.sendEmptyMessage(HANDLER_DISABLE_RESETPWD);
            }
            // Every action listed above returns false, whether or not it was handled.
            return false;
        }
    }

    /**
     * Built fresh on each use. Confirming asks the manager to mute everyone and redraws the list.
     */
    private void showAllMuteDialog(){
        AlertDialog alertDialog = new AlertDialog(getContext(), "全体静音", "全体静音后，可以解除某个人的静音", leftBtn -> {
            if(leftBtn) {
                mediaMessageReceiverManager.getMediaUsers();
                mediaMessageReceiverManager.requestKeepSilence();
                meetingMembersAdapter.notifyDataSetChanged();
            }
        });
        alertDialog.setOkText("全体静音");
        alertDialog.setCancelText("取消");
        alertDialog.show();
    }

    /**
     * Built fresh on each use. Confirming asks the manager to lift keep-silence and redraws the
     * list.
     */
    private void showAllUnMuteDialog(){
        AlertDialog alertDialog = new AlertDialog(getContext(), "全体解除静音", "全体解除静音后，可以解除单独对某人静音", leftBtn -> {
            if(leftBtn) {
                mediaMessageReceiverManager.requestUnKeepSilence();
                meetingMembersAdapter.notifyDataSetChanged();
            }
        });
        alertDialog.setOkText("全体解除静音");
        alertDialog.setCancelText("取消");
        alertDialog.show();
    }

    /**
     * Reachable only from the reclaim-host button, which updateTitle shows to a room owner who is
     * not admin. Confirming asks the manager to make the local user's own connection the admin.
     */
    public void showRecycleAlert() {
        AlertDialog alertDialog = new AlertDialog(getContext(), "收回主持人", "收回主持人", leftBtn -> {
            if (leftBtn) {
                android.util.Log.d(TAG, "收回主持人");
                mediaMessageReceiverManager.changeAdmin(mediaMessageReceiverManager.getSelfMediaUser().connId);
            }
        });
        alertDialog.setOkText("收回主持人");
        alertDialog.setCancelText("取消");
        alertDialog.show();

    }
}
