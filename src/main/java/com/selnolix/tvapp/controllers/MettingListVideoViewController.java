/*
 * Runs a conference screen with one large main video view and a side list of small per-participant
 * video tiles that a button can show or hide. The constructor only stores references, so init()
 * must run before show(), hide(), adjustMainView() or any event, because it looks up the views and
 * registers the inner MediaMessageHandler with the receiver manager. Events from the manager and
 * the receptors reach handlerMessage, which mostly posts work to the UI thread to reload a copy of
 * the user list and rebind the main view. The fields selfSignalId, mainViewConnId and
 * mainWindowMediaUser are written by events and clicks and read by the rebinding code. Remote
 * video comes from three receptors held by Medias, picked by list position modulo 3 for tiles and
 * for the main view alike.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.media.WebRTCReceptor;
import com.selnolix.media.ws.media.WebRTCSignal;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.media.ws.media.data.Signal;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.medias.Medias;
import com.selnolix.tvapp.view.WebRTCVideoView;
import com.selnolix.tvapp.view.WebRTCViewProxy;
import com.selnolix.utils.DefaultOptUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the show/hide button and as the item click listener for the
 * tile list; both are wired up in init().
 */
public class MettingListVideoViewController implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "MettingListVideoViewController";
    /**
     * Large video view; the MediaUser attached to it is what onItemSelected and the onConnLeft and
     * onLocalMediaEnableChange handlers compare against.
     */
    private WebRTCVideoView webRTCMainView;

    private MediaMessageHandler mediaMessageHandler;

    private Activity activity;
    private View rootView;
    private View buttonShowAndHide;
    private View buttonShowAndHideLeftImg;
    private View buttonShowAndHideRightImg;

    private ListView listViewVideos;
    private FrameLayout layoutVideoLists;
    /**
     * Own signal id, written only by the onSignalStart event; until then it is null and every
     * self-stream lookup is passed that null.
     */
    private String selfSignalId;
    private ListViewUsersAdapter listViewUsersAdapter;

    private Medias medias;
    /**
     * Guards show() and hide() so a repeated call to either does nothing.
     */
    private boolean isShow = false;


    private MediaMessageReceiverManager mediaMessageReceiverManager;
    /**
     * Connection id the conference asks to show in the main view, from the onJoinHub data or an
     * onMainViewChange event; null or empty means none is set, and self is shown instead.
     */
    private String mainViewConnId;
    /**
     * User whose video the main view is meant to show; set by switchMainViewVideo(MediaUser, int)
     * and by the onJoinHub fallback, and read by event branches to decide whether to rebind or
     * clear the main view.
     */
    private MediaUser mainWindowMediaUser;

    public MettingListVideoViewController(Activity activity
            , View view
            , MediaMessageReceiverManager mediaMessageReceiverManager
            , Medias medias) {
        this.activity = activity;
        this.rootView = view;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
        // The adapter starts with no user list, so getCount() returns 0 and no rows are built
        // until setMediaUsers() is called.
        this.listViewUsersAdapter = new ListViewUsersAdapter();
        this.medias = medias;
    }


    /**
     * Must run once after construction; the view lookups come before handler registration because
     * any event handled after registration touches these views.
     */
    public void init() {
        webRTCMainView = rootView.findViewById(R.id.webrtc_mainview);
        webRTCMainView.setIsMainView(true);
        buttonShowAndHide = rootView.findViewById(R.id.button_showandhide);
        buttonShowAndHideLeftImg = buttonShowAndHide.findViewById(R.id.button_showandhide_left);
        buttonShowAndHideRightImg = buttonShowAndHide.findViewById(R.id.button_showandhide_right);
        listViewVideos = rootView.findViewById(R.id.listview_videos);
        layoutVideoLists = rootView.findViewById(R.id.layout_videolists);

        buttonShowAndHide.setOnClickListener(this);

        mediaMessageHandler = new MediaMessageHandler();
        mediaMessageReceiverManager.addMessageHandler(mediaMessageHandler);

        listViewVideos.setAdapter(listViewUsersAdapter);
        listViewVideos.setOnItemClickListener(this);
    }

    /**
     * Sizes the main view to a 16:9 box that covers the root on both axes; measured sizes are only
     * valid after a layout pass. Example: a 1920x1200 root has ratio 1.6, not above 1.778, so
     * width becomes 1200*16/9 = 2133 by integer division and height stays 1200.
     */
    public void adjustMainView() {
        int viewWidth = rootView.getMeasuredWidth();
        int viewHeight = rootView.getMeasuredHeight();

        if (viewWidth * 1.0f / viewHeight > 16.0f / 9.0f) { //height adjust to width
            viewHeight = viewWidth * 9 / 16;
        } else { //width adjust to height
            viewWidth = viewHeight * 16 / 9;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        webRTCMainView.setLayoutParams(layoutParams);
    }

    /**
     * Attaches the own stream and self user first as a default, then asks
     * switchMainViewVideo(String) to move to the manager's main-view connection; if the adapter
     * list is unset or that id is not in it, self stays on the main view.
     */
    public void show() {
        if (!isShow) {

            rootView.setVisibility(View.VISIBLE);
            webRTCMainView.setVisibility(View.VISIBLE);

            WebRTCSignal selfSignal = mediaMessageReceiverManager.getSignalById(selfSignalId);
            if (selfSignal != null && selfSignal.getWebRTCMediaStream() != null
                    && selfSignal.getWebRTCMediaStream().getMediaStream() != null) {
                webRTCMainView.attachMediamStream(selfSignal.getWebRTCMediaStream().getMediaStream());
            }

            webRTCMainView.attachMediaUser(mediaMessageReceiverManager.getSelfMediaUser());

            // Rebinds the visible tiles, whose streams hide() cleared through
            // resetListViewState().
            listViewUsersAdapter.notifyDataSetChanged();

            isShow = true;

            // On the UI thread runOnUiThread runs the switch at once, so the main view is settled
            // before show() returns.
            switchMainViewVideo(mediaMessageReceiverManager.getMainViewConnId());
        }
    }

    public void hide() {
        if (isShow) {
            // Detaches the tile streams before the list becomes hidden, and the main view stream
            // is detached too, so nothing stays attached while hidden.
            resetListViewState();
            rootView.setVisibility(View.GONE);
            webRTCMainView.attachMediamStream(null);
            webRTCMainView.setVisibility(View.GONE);
            isShow = false;
        }
    }

    /**
     * Walks only the row views the ListView has currently created, hiding each tile and dropping
     * its stream; getView makes the tile visible again and reattaches a stream on its next bind,
     * which is why handlers call this right before refreshing the adapter.
     */
    private void resetListViewState() {
        for (int i = 0; i < listViewVideos.getChildCount(); i++) {
            WebRTCViewProxy webRTCViewProxy = listViewVideos.getChildAt(i).findViewById(R.id.webrtcview_video);
            webRTCViewProxy.setVisibility(View.INVISIBLE);
            webRTCViewProxy.setStream(null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_showandhide) {
            // Opening only rebinds the rows; closing first strips every tile's stream so the
            // hidden list holds none. The left and right arrow images are swapped in each branch
            // so exactly one shows.
            if (layoutVideoLists.getVisibility() != View.VISIBLE) {

                layoutVideoLists.setVisibility(View.VISIBLE);
                listViewUsersAdapter.notifyDataSetChanged();
                buttonShowAndHideRightImg.setVisibility(View.GONE);
                buttonShowAndHideLeftImg.setVisibility(View.VISIBLE);
            } else {
                resetListViewState();
                listViewUsersAdapter.notifyDataSetChanged();
                layoutVideoLists.setVisibility(View.GONE);
                buttonShowAndHideRightImg.setVisibility(View.VISIBLE);
                buttonShowAndHideLeftImg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the first list entry with this connection id and posts the switch to the UI thread
     * with that entry's index, which decides the receptor used. Example: list [self, A, B] and B's
     * id gives index 2. No match, or a null list, changes nothing.
     */
    public void switchMainViewVideo(String connId) {
        final List<MediaUser> mUserList = listViewUsersAdapter.getMediaUserList();
        // the user list is only set once the hub has been joined
        if (mUserList == null) {
            return;
        }
        for (int i = 0; i < mUserList.size(); i++) {
            MediaUser mediaUser = mUserList.get(i);
            if (mediaUser.connId.equals(connId)) {
                final MediaUser user = mediaUser;
                final int index = i;
                activity.runOnUiThread(() -> {
                    switchMainViewVideo(user, index);
                    // When the manager reports a main view is set, every row is disabled so the
                    // user cannot pick another tile by clicking.
                    listViewUsersAdapter.enableItemChoser(!mediaMessageReceiverManager.hasSetMainView());
                });
                break;
            }
        }
    }

    /**
     * Records the user and attaches it, then picks the stream: for self, the own signal's stream;
     * for a remote user, only when a signal exists with video enabled and the receptor at index %
     * 3 has a stream, after giving that receptor the signal id; otherwise the main view gets no
     * stream. The adapter's highlighted row is not changed here.
     */
    public void switchMainViewVideo(MediaUser mediaUser, int index) {
        mainWindowMediaUser = mediaUser;
        webRTCMainView.attachMediaUser(mediaUser);
        if (mediaUser.isSelf()) {
            WebRTCSignal selfSignal = mediaMessageReceiverManager.getSignalById(selfSignalId);
            if (selfSignal != null && selfSignal.getWebRTCMediaStream() != null
                    && selfSignal.getWebRTCMediaStream().getMediaStream() != null) {
                webRTCMainView.attachMediamStream(selfSignal.getWebRTCMediaStream().getMediaStream());
            } else {
                webRTCMainView.attachMediamStream(null);
            }
        } else {
            Signal signal = mediaMessageReceiverManager.getSignalDataByConnId(mediaUser.connId);
            if (signal == null) {
                webRTCMainView.attachMediamStream(null);
            } else {
                if (signal.vEnable) {
                    // three receptors are shared by the list positions
                    int index2 = index % 3;
                    WebRTCReceptor webRTCReceptor = medias.getWebRTCReceptorList().get(index2);
                    if (webRTCReceptor != null && webRTCReceptor.getWebRTCMediaStream() != null
                            && webRTCReceptor.getWebRTCMediaStream().getMediaStream() != null) {
                        webRTCReceptor.changeSource(signal.id);
                        webRTCMainView.attachMediamStream(webRTCReceptor.getWebRTCMediaStream().getMediaStream());
                    } else {
                        webRTCMainView.attachMediamStream(null);
                    }
                } else {
                    webRTCMainView.attachMediamStream(null);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        onItemSelected(i);
    }

    /**
     * Ignores positions past the end of the list and the user already on the main view; otherwise
     * moves the highlight, redraws the rows and switches the main view. The onConnLeft handler
     * calls it with 0 to fall back to the first entry.
     */
    private void onItemSelected(int i) {
        if (i >= listViewUsersAdapter.getMediaUserList().size()) {
            return;
        }
        MediaUser mediaUser = listViewUsersAdapter.getMediaUserList().get(i);
        MediaUser currentMediaUser = webRTCMainView.getMediaUser();
        if (mediaUser.equals(currentMediaUser)) {
            return;
        }

        listViewUsersAdapter.setSelectedPosition(i);
        listViewUsersAdapter.notifyDataSetChanged();

        switchMainViewVideo(mediaUser, i);
    }

    /**
     * Binds one row per MediaUser from a private copy of the manager's list; one flag enables or
     * disables every row at once.
     */
    public class ListViewUsersAdapter extends BaseAdapter {
        /**
         * A copy of the manager's list (which the socket thread changes), taken on the UI thread;
         * it is set again after each membership or signal event.
         */
        private List<MediaUser> mediaUserList;
        /**
         * Row 0 is highlighted until a selection moves it.
         */
        private int selectedPosition = 0;
        /**
         * When false, isEnabled() reports every row disabled, and the ListView then delivers no
         * item clicks.
         */
        private boolean isAllItemEnable = true;

        public void setMediaUsers(List<MediaUser> mediaUserList) {
            // Copies into a new ArrayList so later changes to the manager's list only show after
            // the next call; the MediaUser objects themselves are shared, not copied.
            this.mediaUserList = new ArrayList<>(mediaUserList);
        }

        public void enableItemChoser(boolean b) {
            this.isAllItemEnable = b;
            this.notifyDataSetChanged();
        }

        /**
         * Only stores the position; the caller must call notifyDataSetChanged() to redraw the
         * highlight.
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public boolean isEnabled(int position) {
            return isAllItemEnable;
        }

        @Override
        public int getCount() {
            if (mediaUserList == null) {
                return 0;
            }
            return mediaUserList.size();
        }

        public List<MediaUser> getMediaUserList() {
            return mediaUserList;
        }

        @Override
        public Object getItem(int i) {
            if (i >= mediaUserList.size()) {
                return null;
            }
            return mediaUserList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row gets id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when given; a new row is inflated with no parent.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_item_videolist, null);
            }

            View viewBg = view.findViewById(R.id.bg_view);

            View unMute = view.findViewById(R.id.videogrid_videolist_user_unmute);
            View mute = view.findViewById(R.id.videogrid_videolist_user_mute);
            View mc = view.findViewById(R.id.videogrid_videolist_user_mc);
            TextView userName = view.findViewById(R.id.videogrid_videolist_user_name);
            userName.setSingleLine();
            WebRTCViewProxy webRTCVideoView = view.findViewById(R.id.webrtcview_video);
            // Undoes the INVISIBLE set by resetListViewState() before the row is filled in.
            webRTCVideoView.setVisibility(View.VISIBLE);

            // Returns the reused row unfilled when the position is past the end of the list.
            if (i >= mediaUserList.size()) {
                return view;
            }

            if (selectedPosition == i) {
                viewBg.setSelected(true);
            } else {
                viewBg.setSelected(false);
            }

            MediaUser mUser = mediaUserList.get(i);
            webRTCVideoView.setMediaUser(mUser);
            String showUserName;
            // Names longer than 10 chars keep the first 9 - n chars plus "...", where n is
            // DefaultOptUtil.getLength of the first 10 chars capped at 4; so n = 2 keeps 7 chars,
            // and any n of 4 or more keeps 5. Shorter names are cut to 5 chars plus "..." only
            // when both the length and getLength exceed 5.
            if (mUser.name.length() > 10) {
                String subName = mUser.name.substring(0, 10);
                int subName2Length = DefaultOptUtil.getLength(subName);
                if (subName2Length > 4) {
                    subName2Length = 4;
                }
                subName = subName.substring(0, 9 - subName2Length);
                showUserName = subName + "...";
            } else {
                showUserName = mUser.name;
                if (showUserName.length() > 5 && DefaultOptUtil.getLength(showUserName) > 5) {
                    showUserName = showUserName.substring(0, 5) + "...";
                }
            }
            userName.setText(showUserName);

            // The mc view is shown only for admin users.
            if (mUser.isAdminUser()) {
                mc.setVisibility(View.VISIBLE);
            } else {
                mc.setVisibility(View.GONE);
            }

            if (!mUser.isSelf()) {
                Signal mSignal = mediaMessageReceiverManager.getSignalDataByConnId(mUser.connId);
                // A remote user with no signal gets no stream, video off and the unMute view.
                if(mSignal == null){
                    mute.setVisibility(View.GONE);
                    unMute.setVisibility(View.VISIBLE);

                    webRTCVideoView.setStream(null);
                    webRTCVideoView.setVideoEnable(false);

                }else {
                    // With video off only the icons are set from aEnable: the mute view when true,
                    // the unMute view when false; no stream is set in this branch.
                    if (!mSignal.vEnable) {
                        if (mSignal.aEnable) {
                            mute.setVisibility(View.VISIBLE);
                            unMute.setVisibility(View.GONE);
                        } else {
                            mute.setVisibility(View.GONE);
                            unMute.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // three receptors are shared by the list positions
                        int index = i % 3;
                        WebRTCReceptor webRTCReceptor = medias.getWebRTCReceptorList().get(index);
                        if (webRTCReceptor != null && webRTCReceptor.getWebRTCMediaStream() != null
                                && webRTCReceptor.getWebRTCMediaStream().getMediaStream() != null) {
                            webRTCReceptor.changeSource(mSignal.id);
                            webRTCVideoView.setStream(webRTCReceptor.getWebRTCMediaStream().getMediaStream());
                            if (mSignal.aEnable) {
                                mute.setVisibility(View.VISIBLE);
                                unMute.setVisibility(View.GONE);
                            } else {
                                mute.setVisibility(View.GONE);
                                unMute.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A receptor with no stream yet shows the mute view and leaves the
                            // tile without a stream.
                            mute.setVisibility(View.VISIBLE);
                            unMute.setVisibility(View.GONE);
                            webRTCVideoView.setStream(null);
                        }
                    }
                    // Every remote user with a signal gets the tile's video flag from that signal,
                    // whichever branch ran above.
                    webRTCVideoView.setVideoEnable(mSignal.vEnable);
                }

            } else {
                // The own tile uses the own signal's stream, with the icons following that
                // stream's audio flag; with no stream it shows unMute.
                WebRTCSignal selfSignal = mediaMessageReceiverManager.getSignalById(selfSignalId);
                if (selfSignal != null && selfSignal.getWebRTCMediaStream() != null
                        && selfSignal.getWebRTCMediaStream().getMediaStream() != null) {
                    webRTCVideoView.setStream(selfSignal.getWebRTCMediaStream().getMediaStream());
                    if (selfSignal.getWebRTCMediaStream().isAudioEnable()) {
                        mute.setVisibility(View.VISIBLE);
                        unMute.setVisibility(View.GONE);
                    } else {
                        mute.setVisibility(View.GONE);
                        unMute.setVisibility(View.VISIBLE);
                    }
                } else {
                    webRTCVideoView.setStream(null);
                    mute.setVisibility(View.GONE);
                    unMute.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }

    /**
     * Receives the action names listed in its constructor; handlerMessage branches on the action
     * string, and every path returns false.
     */
    private class MediaMessageHandler extends MessageHandler {
        public MediaMessageHandler() {
            // These strings must match the ones compared in handlerMessage for a branch to run.
            handleredAction.add("onSignalStart");
            handleredAction.add("onJoinHub");
            handleredAction.add("onRemoteSignalStart");
            handleredAction.add("onRemoteSignalStop");
            handleredAction.add("onNewConn");
            handleredAction.add("onConnLeft");
            handleredAction.add("onLocalMediaEnableChange");
            handleredAction.add("onRemoteMediaEnableChange");
            handleredAction.add("onLocalMediaEnableChange");
            handleredAction.add("onLocalCameraUnavalible");
            handleredAction.add("onAdminChange");
            handleredAction.add("onAddedStream");
            handleredAction.add("onMainViewChange");
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_ONCANCELMAINVIEW);


        }

        @Override
        public boolean handlerMessage(HandlerMessage handlerMessage) {
            if (handlerMessage.action.equals("onJoinHub")) {

                // Registers this same handler with receptors 0 to 2, so the receptor list must
                // hold at least three entries by the time onJoinHub arrives.
                for (int i = 0; i < 3; i++) {
                    medias.getWebRTCReceptorList().get(i).addMessageHandler(mediaMessageHandler);
                }

                // The data is a map whose optional mainViewConnId key overwrites the field; if the
                // key is absent the previous value is kept.
                Map map = (Map) handlerMessage.data;
                if (map.containsKey("mainViewConnId")) {
                    mainViewConnId = (String) map.get("mainViewConnId");
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetListViewState();
                        listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                        listViewUsersAdapter.notifyDataSetChanged();

                        // With a main view set, the switch finds its user in the list just loaded;
                        // otherwise self becomes both the tracked and the attached user.
                        if (mainViewConnId != null && !mainViewConnId.equals("")) {
                            switchMainViewVideo(mainViewConnId);
                        } else {
                            mainWindowMediaUser = mediaMessageReceiverManager.getSelfMediaUser();

                            webRTCMainView.attachMediaUser(mediaMessageReceiverManager.getSelfMediaUser());
                        }
                    }
                });


            } else if (handlerMessage.action.equals("onSignalStart")) {
                // The data is the own signal id; it is stored before posting so the runnable reads
                // the new value.
                selfSignalId = (String) handlerMessage.data;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetListViewState();
                        listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                        listViewUsersAdapter.notifyDataSetChanged();

                        // Attaches the own stream only when no main view is set or the set one is
                        // self; the self user is attached only if the main window is unset or
                        // already self, so a chosen remote user keeps its label.
                        if (mainViewConnId == null || mainViewConnId.equals("")) {
                            WebRTCSignal selfSignal = mediaMessageReceiverManager.getSignalById(selfSignalId);
                            if (selfSignal != null && selfSignal.getWebRTCMediaStream() != null
                                    && selfSignal.getWebRTCMediaStream().getMediaStream() != null) {
                                webRTCMainView.attachMediamStream(selfSignal.getWebRTCMediaStream().getMediaStream());
                            }
                            if(mainWindowMediaUser == null || mainWindowMediaUser.isSelf()){
                                webRTCMainView.attachMediaUser(mediaMessageReceiverManager.getSelfMediaUser());
                            }
                        } else if (mediaMessageReceiverManager.getSelfMediaUser().connId.equals(mainViewConnId)) {
                            WebRTCSignal selfSignal = mediaMessageReceiverManager.getSignalById(selfSignalId);
                            if (selfSignal != null && selfSignal.getWebRTCMediaStream() != null
                                    && selfSignal.getWebRTCMediaStream().getMediaStream() != null) {
                                webRTCMainView.attachMediamStream(selfSignal.getWebRTCMediaStream().getMediaStream());
                            }
                            if(mainWindowMediaUser == null || mainWindowMediaUser.isSelf()){
                                webRTCMainView.attachMediaUser(mediaMessageReceiverManager.getSelfMediaUser());
                            }
                        }
                    }
                });

            } else if (handlerMessage.action.equals("onNewConn")) {
                // A new connection only needs a fresh copy of the list and a redraw.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetListViewState();
                        listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                        listViewUsersAdapter.notifyDataSetChanged();
                    }
                });
            } else if (handlerMessage.action.equals("onConnLeft")) {
                // Does nothing, not even a list reload, until the main view has a user. The data
                // is the departed connection id; if it matches the main view user,
                // onItemSelected(0) takes row 0 of the new copy and redraws the rows itself.
                activity.runOnUiThread(() -> {
                    if (webRTCMainView != null && webRTCMainView.getMediaUser() != null) {
                        Object leftConnId = handlerMessage.data;
                        MediaUser mainViewMediaUser = webRTCMainView.getMediaUser();
                        listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                        if (mainViewMediaUser.connId.equals(leftConnId)) {
                            onItemSelected(0);
                        } else {
                            listViewUsersAdapter.notifyDataSetChanged();
                        }

                    }

                });


            } else if (handlerMessage.action.equals("onRemoteSignalStart")) {
                // Rebinds the main view only if the tracked user now has a signal, so its stream
                // can be picked up.
                if ((mainWindowMediaUser != null) && (mediaMessageReceiverManager.getSignalDataByConnId(mainWindowMediaUser.connId) != null)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switchMainViewVideo(mainWindowMediaUser.connId);
                        }
                    });
                }

                // Runnables posted from another thread run in posting order, so the main-view
                // switch, the list reload and the final redraw happen in that sequence.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetListViewState();
                        listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                        listViewUsersAdapter.notifyDataSetChanged();
                    }
                });
                activity.runOnUiThread(() -> {
                    resetListViewState();
                    listViewUsersAdapter.notifyDataSetChanged();
                });

            } else if (handlerMessage.action.equals("onAddedStream")) {
                // Rebinds the main view to the tracked user first, then reloads and redraws the
                // tiles.
                activity.runOnUiThread(() -> {
                    if (mainWindowMediaUser != null) {
                        switchMainViewVideo(mainWindowMediaUser.connId);
                    }
                    resetListViewState();
                    listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                    listViewUsersAdapter.notifyDataSetChanged();
                });
            } else if (handlerMessage.action.equals("onLocalMediaEnableChange")) {
                activity.runOnUiThread(() -> {
                    listViewUsersAdapter.notifyDataSetChanged();
                    // Touches the main view only while it shows self; the audio flag comes from
                    // Medias' own camera signal, and with no such signal or stream the main view
                    // stream is dropped.
                    if (webRTCMainView.getMediaUser() != null &&
                            webRTCMainView.getMediaUser().connId.equals(mediaMessageReceiverManager.getSelfMediaUser().connId)) {
                        WebRTCSignal webRTCSignal = medias.getSelfCameraSignal();
                        if (webRTCSignal != null && webRTCSignal.getWebRTCMediaStream() != null) {
                            webRTCMainView.setAudioEanble(webRTCSignal.isAudioEnable());
                        } else {
                            webRTCMainView.attachMediamStream(null);
                        }
                    }
                });
            } else if (handlerMessage.action.equals("onRemoteMediaEnableChange")) {
                // The data is a signal id; the main view flags change only if it is the tracked
                // user's current signal, while the tiles are redrawn in every case.
                String remoteSignalId = (String) handlerMessage.data;
                activity.runOnUiThread(() -> {

                    if (mainWindowMediaUser != null && !TextUtils.isEmpty(mainWindowMediaUser.connId)) {
                        Signal signal = mediaMessageReceiverManager.getSignalDataByConnId(mainWindowMediaUser.connId);
                        if (signal != null && signal.id.equals(remoteSignalId)) {
                            webRTCMainView.setAudioEanble(signal.aEnable);
                            webRTCMainView.setVideoEnable(signal.vEnable);
                        }
                    }
                    listViewUsersAdapter.notifyDataSetChanged();

                });

            } else if (handlerMessage.action.equals("onMainViewChange")) {
                // The data map carries the id under connId; the local variable shadows the field,
                // so the field is written through the outer instance. No runOnUiThread is needed
                // here because switchMainViewVideo(String) posts its own work.
                Map map = (Map) handlerMessage.data;
                String mainViewConnId = (String) map.get("connId");
                MettingListVideoViewController.this.mainViewConnId = mainViewConnId;
                switchMainViewVideo(mainViewConnId);
            } else if ((handlerMessage.action.equals("onLocalCameraUnavalible"))) {
                // The main view stream is dropped when self is on it or no user is tracked; the
                // list is reloaded in all three branches.
                if (mainWindowMediaUser != null) {
                    if (mainWindowMediaUser.isSelf()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webRTCMainView.attachMediamStream(null);
                                resetListViewState();
                                listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                                listViewUsersAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetListViewState();
                                listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                                listViewUsersAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webRTCMainView.attachMediamStream(null);
                            resetListViewState();
                            listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());
                            listViewUsersAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else if (handlerMessage.action.equals("onRemoteSignalStop")) {
                // The main view is cleared only if the tracked user's signal is now gone; the list
                // is reloaded either way.
                if ((mainWindowMediaUser != null) && (mediaMessageReceiverManager.getSignalDataByConnId(mainWindowMediaUser.connId) == null)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webRTCMainView.attachMediamStream(null);
                        }
                    });
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetListViewState();
                        listViewUsersAdapter.setMediaUsers(mediaMessageReceiverManager.getMediaUsers());

                        listViewUsersAdapter.notifyDataSetChanged();
                    }
                });


            } else if (handlerMessage.action.equals("onAdminChange")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Redraws the rows to update the admin badge without reloading the list
                        // copy.
                        resetListViewState();
                        listViewUsersAdapter.notifyDataSetChanged();
                    }
                });
            } else if (handlerMessage.action.equals(MediaMessageReceiverManager.HANDLERMSG_ONCANCELMAINVIEW)) {
                // Falls back to the admin user on the main view; with no admin the main view is
                // left as it is.
                if (mediaMessageReceiverManager.getAdminMediaUser() != null) {
                    switchMainViewVideo(mediaMessageReceiverManager.getAdminMediaUser().connId);
                }
            }

            return false;
        }

    }
}
