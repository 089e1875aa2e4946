/*
 * Shows the meeting room header: the room code with an optional whiteboard-locked tag, a running
 * meeting-duration clock, a room-lock icon and a signal-strength icon. The constructor reads the
 * open-room data from the GlobalDatas conference. init() must run next to look up the views, start
 * the clock and register a media message handler with the conference's receiver manager.
 * Lock-state messages arrive through that handler and are applied on the UI thread, and the lock
 * tag is kept in stringIwbLocked so updateIwbLocked can rebuild the room-code text. After layout,
 * the root view's measured height is reported to the RoomInfoListener if one is set.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.network.data.OpenRoomData;
import com.selnolix.whiteboard.remote.GlobalDatas;

public class MeetingRoomInfoController {
    private View rootView;
    private Activity activity;
    Chronometer mChronometer ;
    TextView roomCodeTV;
    private ImageView roomLock;
    private ImageView signal;
    private String stringIwbLocked = "";
    private long    startTime;
    private OpenRoomData data;
    private MediaMessageReceiverManager mediaMessageReceiverManager;

    public MeetingRoomInfoController(Activity activity, View rootView){
        this.activity = activity;
        this.rootView = rootView;
        data = GlobalDatas.getInstance().conference.openRoomData;
        // signTime is the reference point for the duration display; the tick listener subtracts it
        // from System.currentTimeMillis(), so it is treated as an epoch-millisecond value.
        startTime = data.contract.signTime;
    }

    public void init(){
        roomLock = rootView.findViewById(R.id.room_lock);
        roomCodeTV = rootView.findViewById(R.id.meeting_room_code);
        signal = rootView.findViewById(R.id.signal);
        roomCodeTV.setText("会议号：" + data.roomCode);
        mChronometer = rootView.findViewById(R.id.meeting_room_chronometer);
        mChronometer.start();
        mChronometer.setBase(startTime);
        // Each tick replaces the chronometer's own text with the duration measured from startTime,
        // so what is shown depends on the wall clock and startTime rather than on the base set
        // above. For example, 3725 seconds after startTime it shows 会议时长：01:02:05.
        mChronometer.setOnChronometerTickListener((chronometer) -> {
            //计时器不停累加的 函数方法
            chronometer.setText("会议时长："+formatMiss((System.currentTimeMillis()-startTime)/1000));
        });
        mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
        mediaMessageReceiverManager.addMessageHandler(new MediaMessageHandler());
        // Posting defers the callback until after the view has been laid out, so getMeasuredHeight
        // returns the real height. The listener field is read only when the runnable runs, so a
        // listener set right after init() still receives the height.
        rootView.post(()->{
            if (roomInfoListener!=null){
                roomInfoListener.onMeasured(rootView.getMeasuredHeight());
            }
        });
    }

    public void setRoomInfoListener(RoomInfoListener roomInfoListener) {
        this.roomInfoListener = roomInfoListener;
    }

    private RoomInfoListener roomInfoListener;

    public static interface RoomInfoListener{
        void onMeasured(int height);
    }
    /**
     * Handles the join, whiteboard lock/unlock and room lock/unlock actions. Each view update is
     * wrapped in runOnUiThread so it is applied on the main thread whatever thread delivers the
     * message, and false is returned for every action.
     */
    private class MediaMessageHandler extends MessageHandler {
        public MediaMessageHandler() {
            handleredAction.add("onJoinHub");
            handleredAction.add("onIwbLocked");
            handleredAction.add("onIwbUnLocked");
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_REQUEST_LOCK_ROOM);
            handleredAction.add(MediaMessageReceiverManager.HANDLERMSG_REQUEST_UNLOCK_ROOM);
        }

        @Override
        public boolean handlerMessage(HandlerMessage message) {
            if(message.action.equals("onJoinHub")){
                //加入房间，更新白板锁定状态，显示在房间号后面
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mediaMessageReceiverManager.isIwbLocked()){
                            stringIwbLocked = "(白板已锁定)";
                        }else{
                            stringIwbLocked = "";
                        }
                        updateIwbLocked();
                    }
                });
            }else if(message.action.equals("onIwbLocked")){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stringIwbLocked = "(白板已锁定)";
                        updateIwbLocked();
                    }
                });
            }else if(message.action.equals("onIwbUnLocked")){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stringIwbLocked = "";
                        updateIwbLocked();
                    }
                });
            }else if(message.action.equals(MediaMessageReceiverManager.HANDLERMSG_REQUEST_LOCK_ROOM)){
                // Room lock only toggles the lock icon; it does not change the room-code text.
                activity.runOnUiThread(() -> roomLock.setVisibility(View.VISIBLE));
            }else if(message.action.equals(MediaMessageReceiverManager.HANDLERMSG_REQUEST_UNLOCK_ROOM)){
                activity.runOnUiThread(() -> roomLock.setVisibility(View.GONE));
            }
            return false;
        }
    }
    /**
     * Must run on the UI thread and after init(), since it writes to roomCodeTV; an empty
     * stringIwbLocked yields just the room code.
     */
    private void updateIwbLocked(){
        roomCodeTV.setText("会议号：" + data.roomCode + stringIwbLocked);
    }

    /**
     * Converts a count of seconds to hh:mm:ss, zero-padding each field below 10. For 3725: hours
     * 3725/3600=1 gives 01, minutes (3725%3600)/60=2 gives 02, seconds 125%60=5 gives 05, so the
     * result is 01:02:05. Hours are not capped, so 360000 seconds gives 100:00:00.
     */
    public static String formatMiss(long miss){
        String hh=miss/3600>9?miss/3600+"":"0"+miss/3600;
        String mm=(miss%3600)/60>9?(miss%3600)/60+"":"0"+(miss%3600)/60;
        String ss=(miss%3600)%60>9?(miss%3600)%60+"":"0"+(miss%3600)%60;
        return hh+":"+mm+":"+ss;
    }

    /**
     * Levels 1 to 4 select the matching drawable. Any other level leaves the current image
     * unchanged, and nothing happens if init() has not yet found the signal view.
     */
    public void updateSignal(int level) {
        activity.runOnUiThread(() -> {
            if (signal!=null){
                switch (level){
                    case 1:
                        signal.setImageResource(R.drawable.singal_level1);
                        break;
                    case 2:
                        signal.setImageResource(R.drawable.singal_level2);
                        break;
                    case 3:
                        signal.setImageResource(R.drawable.singal_level3);
                        break;
                    case 4:
                        signal.setImageResource(R.drawable.singal_level4);
                        break;
                }
            }
        });
    }
}
