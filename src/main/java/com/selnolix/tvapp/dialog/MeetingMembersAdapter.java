/*
 * Shows the members of a conference as rows in a RecyclerView, each with an avatar, a shortened
 * name, a role, a main-view marker and voice, video and more buttons. The icons on the voice and
 * video buttons come from media state. For the local user that state is the stream of the camera
 * signal held by `Medias`. For other users it is the `Signal` that the
 * `MediaMessageReceiverManager` of the global conference holds for their connId. Button taps are
 * passed to the host's `OnItemClickListener` as row positions, and `isAdmin` decides whether the
 * more button is shown. A list must be supplied, through the constructor or `setMediaUsers`,
 * before the RecyclerView asks for the item count.
 */
package com.selnolix.tvapp.dialog;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.media.WebRTCSignal;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.media.ws.media.data.Signal;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.medias.Medias;
import com.selnolix.utils.DefaultOptUtil;
import com.selnolix.whiteboard.remote.GlobalDatas;

import java.util.List;

public class MeetingMembersAdapter extends RecyclerView.Adapter<MeetingMembersAdapter.ViewHolder> {

    private static final String TAG = "MeetingMembers";
    /**
     * Holds the caller's list reference as given, so outside edits to that list appear on screen
     * only after a notify call such as the one in setMediaUsers.
     */
    private List<MediaUser> members;
    private Medias medias;

    /**
     * Leaves members null, so setMediaUsers has to run before the adapter is attached;
     * getItemCount dereferences the list.
     */
    public MeetingMembersAdapter(Medias medias) {
        this.medias = medias;
    }

    public MeetingMembersAdapter(List<MediaUser> members,Medias medias,boolean isAdmin) {
        this.members = members;
        this.medias = medias;
        this.isAdmin = isAdmin;
    }

    /**
     * Does not notify, so rows already on screen keep their old more-button visibility until they
     * are bound again.
     */
    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    // 列表是否显示更多按钮
    private boolean isAdmin = false;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_meeting_members_item,parent,false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    /**
     * Swaps in a new list and rebinds every row, because notifyDataSetChanged gives no finer
     * change information.
     */
    public void setMediaUsers(List<MediaUser> members) {
        this.members = members;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The position is an index into members, which is the same list getItemCount sizes.
        final MediaUser user = members.get(position);

        if(isAdmin) {  //当前用户是管理员时显示更多按钮，否则所有用户都不显示更多
            holder.moreBtn.setVisibility(View.VISIBLE);
        } else {
            holder.moreBtn.setVisibility(View.GONE);
        }

        // A null or empty icon falls back to a local drawable chosen by device kind; otherwise
        // Glide loads the icon URL with the shared default options.
        if(TextUtils.isEmpty(user.icon)) {
            if(user.isTvDevice()) {
                holder.avatar.setImageResource(R.drawable.icon_user_devices);
            } else {
                holder.avatar.setImageResource(R.drawable.icon_user);
            }
        } else {
            Glide.with(Glide.get(null).getContext())
                    .load(user.icon)
                    .apply(DefaultOptUtil.getIconDefaultOpt())
                    .into(holder.avatar);
        }

        String name = user.name;
        // Names longer than 10 characters keep their first 10 characters plus "...". For example,
        // a 14-character name is shown as 13 characters: 10 of the name plus 3 dots.
        if(name.length()  > 10) {
            name = name.substring(0,10).concat("...");
        }

        holder.name.setText(name);
        holder.role.setText(user.getRoleStr());
        holder.name.setText(name);

        // The manager is read from the global conference again on every bind, so the conference
        // and its proxy must exist while the list is visible.
        MediaMessageReceiverManager mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
        // The marker appears only when a main view has been set, this user is that main view, and
        // this user is not the admin user.
        if(mediaMessageReceiverManager.hasSetMainView()) {
            if(mediaMessageReceiverManager.isMainView(user) && !user.isAdminUser()) {
                holder.isMainView.setVisibility(View.VISIBLE);
            } else {
                holder.isMainView.setVisibility(View.GONE);
            }
        } else {
            holder.isMainView.setVisibility(View.GONE);
        }

        // Each lambda captures the position from this bind, so the listener receives the row index
        // as it was when the row was last bound.
        holder.moreBtn.setOnClickListener(e->{
            Log.d(TAG, "moreBtn:::::::::::::::::::::::::::::::::");
            if(listener != null) {
                listener.onClickMore(position);
            }
        });

        // The local user's state is read from the camera stream; the buttons are wired only when
        // the signal, its WebRTC stream and its media stream are all non-null.
        if(user.isSelf()) {
            WebRTCSignal webRTCSignal = medias.getSelfCameraSignal();
            if(webRTCSignal != null && webRTCSignal.getWebRTCMediaStream() != null && webRTCSignal.getWebRTCMediaStream().getMediaStream() != null) {
                Log.d(TAG, "webRTCSignal.getWebRTCMediaStream().isVideoEnable():::::::::::"+webRTCSignal.getWebRTCMediaStream().isVideoEnable());
                // Video enabled selects btn_closevideo_black, and video disabled selects
                // btn_openvideo_black. The audio check below follows the same pattern with the
                // mute drawables.
                if(webRTCSignal.getWebRTCMediaStream().isVideoEnable()) {
                    holder.videoBtn.setBackgroundResource(R.drawable.btn_closevideo_black);
                } else {
                    holder.videoBtn.setBackgroundResource(R.drawable.btn_openvideo_black);
                }

                if(webRTCSignal.getWebRTCMediaStream().isAudioEnable()) {
                    holder.voiceBtn.setBackgroundResource(R.drawable.btn_mute_black);
                } else {
                    holder.voiceBtn.setBackgroundResource(R.drawable.btn_unmute);
                }

                holder.voiceBtn.setOnClickListener(e->{
                    if(listener != null) {
                        listener.onClickVoice(position);
                    }
                });

                holder.videoBtn.setOnClickListener(e->{
                    Log.d(TAG, "11111111videoBtn:::::::::::::::::::::::::::::::::");
                    if(listener != null) {
                        listener.onClickVideo(position);
                    }
                });
            } else {
                // With no stream yet, fixed icons are used and the click listeners are cleared.
                // Recycled holders could otherwise keep listeners left over from another row.
                holder.videoBtn.setBackgroundResource(R.drawable.btn_closevideo_black);
                holder.voiceBtn.setBackgroundResource(R.drawable.btn_unmute);
                holder.voiceBtn.setOnClickListener(null);
                holder.videoBtn.setOnClickListener(null);
            }

            holder.moreBtn.setOnClickListener(e->{
                Log.d(TAG, "moreBtn:::::::::::::::::::::::::::::::::");
                if(listener != null) {
                    listener.onClickMore(position);
                }
            });
        } else {
            // Remote users are matched to their media state by connId.
            Signal signal = mediaMessageReceiverManager.getSignalDataByConnId(user.connId);

            // With no signal, the default icons are shown and taps are disabled. The early return
            // is safe here because the more button was already wired above.
            if(signal == null) {
                Log.d(TAG, "signal is NULL:::::::::::::::::::::::::::::::::");
                holder.videoBtn.setBackgroundResource(R.drawable.btn_openvideo_black);
                holder.voiceBtn.setBackgroundResource(R.drawable.btn_unmute);
                holder.voiceBtn.setOnClickListener(null);
                holder.videoBtn.setOnClickListener(null);
                return;
            }

            // The signal's vEnable and aEnable flags choose the same drawables as the local-user
            // branch.
            if(signal.vEnable) {
                holder.videoBtn.setBackgroundResource(R.drawable.btn_closevideo_black);
            } else {
                holder.videoBtn.setBackgroundResource(R.drawable.btn_openvideo_black);
            }

            if(signal.aEnable) {
                holder.voiceBtn.setBackgroundResource(R.drawable.btn_mute_black);
            } else {
                holder.voiceBtn.setBackgroundResource(R.drawable.btn_unmute);
            }

            holder.voiceBtn.setOnClickListener(e->{
                Log.d(TAG, "voiceBtn:::::::::::::::::::::::::::::::::");
                if(listener != null) {
                    listener.onClickVoice(position);
                }
            });

            holder.videoBtn.setOnClickListener(e->{
                Log.d(TAG, "videoBtn:::::::::::::::::::::::::::::::::");
                if(listener != null) {
                    listener.onClickVideo(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so rebinding does not call
     * findViewById again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView name;
        TextView role;

        View isMainView;
        View voiceBtn;
        View videoBtn;

        View moreBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.meeting_members_item_avatar);
            name = itemView.findViewById(R.id.meeting_members_item_name);
            role = itemView.findViewById(R.id.meeting_members_item_role);
            isMainView = itemView.findViewById(R.id.meeting_members_item_main_view);

            voiceBtn = itemView.findViewById(R.id.meeting_members_item_btn_voice);
            videoBtn = itemView.findViewById(R.id.meeting_members_item_btn_video);
            moreBtn = itemView.findViewById(R.id.meeting_members_item_btn_more);


        }
    }


    /**
     * Every callback receives the adapter position, which the host maps back to its own member
     * list.
     */
    public interface OnItemClickListener{
        void onClickVoice(int position);
        void onClickVideo(int position);
        void onClickMore(int position);
    }

    /**
     * May be null. Each click handler checks it, so taps made before setOnItemClickListener do
     * nothing.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
