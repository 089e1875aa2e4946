/*
 * Displays the remote screen-share stream and lets the user capture its current frame for
 * annotation. init() finds the view, registers a handler with the media receiver manager and wires
 * the start-annotation button. On join, that handler also registers itself on the screen-share
 * receptor so it hears when the receptor's stream is added. A click grabs a frame from the
 * renderer, writes it as a JPEG into the app's files directory, then uploads it on ExcutorPool.
 * The result and the URL in picUrl come back through a Handler, which dismisses the loading dialog
 * and either calls OnStartCommentCallback with the URL or shows a toast.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.media.WebRTCReceptor;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.dialog.LoadingDialog;
import com.selnolix.tvapp.medias.Medias;
import com.selnolix.utils.ExcutorPool;
import com.selnolix.webrtc.view.WebRTCView;
import com.selnolix.whiteboard.network.request.UploadBgRequest;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.webrtc.EglRenderer;

public class MeetingScreenShareController {
    private static final String TAG                    = "MeetingScreenShareController";
    private static final int    HANDLERMSG_UPLOADPICSUCCESS    = 1;
    private static final int    HANDLERMSG_UPLOADPICFAILED     = 2;

    private View rootView;
    private Activity activity;
    private WebRTCView webRTCViewScreenShare;
    private Medias medias;
    private WebRTCReceptor screenShareReceptor;
    private MediaMessageHandler mediaMessageHandler;
    private MediaMessageReceiverManager mediaMessageReceiverManager;
    private View viewStartComment;
    private OnStartCommentCallback onStartCommentCallback;
    private LoadingDialog progressDialog;
    private String picUrl = "";

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that constructs the controller; both the frame callback and the upload worker use it
     * to get back to that thread. Any what other than success, including failure, takes the error
     * branch.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == HANDLERMSG_UPLOADPICSUCCESS) {
                progressDialog.dismiss();
                if(onStartCommentCallback != null){
                    onStartCommentCallback.onStartComment(picUrl);
                }
            }else{
                progressDialog.dismiss();
                Toast.makeText(rootView.getContext(), "截图失败，请重新尝试进入批注", Toast.LENGTH_LONG).show();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Guards show() and hide() so repeated calls don't rebind or unbind the stream.
     */
    private boolean isShow = false;

    public MeetingScreenShareController(Activity activity, View rootView, Medias medias, MediaMessageReceiverManager mediaMessageReceiverManager) {
        this.rootView = rootView;
        this.activity = activity;
        this.medias = medias;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
    }

    public void setOnStartCommentCallback(OnStartCommentCallback onStartCommentCallback){
        this.onStartCommentCallback = onStartCommentCallback;
    }

    /**
     * Must run before show(), hide() or any incoming message, since they use webRTCViewScreenShare
     * and progressDialog, which are created here.
     */
    public void init(){
        progressDialog = new LoadingDialog(rootView.getContext());
        webRTCViewScreenShare = rootView.findViewById(R.id.webrtcview_screenshare);
        mediaMessageHandler = new MediaMessageHandler();
        mediaMessageReceiverManager.addMessageHandler(mediaMessageHandler);
        viewStartComment = rootView.findViewById(R.id.button_startcomment);
        viewStartComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                // The loading dialog is dismissed only by the handler, which the save-failure
                // branch and the upload worker both send messages to.
                webRTCViewScreenShare.getSurfaceViewRenderer().requestBitmap(new EglRenderer.FrameListener() {
                    @Override
                    public void onFrame(Bitmap bitmap) {
                        //保存图片到文件
                        File file = new File(rootView.getContext().getApplicationContext().getFilesDir(),System.currentTimeMillis()+".jpg");
                        // The file name is the current time in milliseconds plus .jpg, so each
                        // capture gets its own file under getFilesDir().
                        try {
                            file.createNewFile();
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                // Saves as JPEG at quality 90. A false return from compress is
                                // turned into an IOException so it takes the same failure path as
                                // a write error, and the finally block closes the stream either
                                // way.
                                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                                    throw new IOException("compress failed");
                                }
                                fileOutputStream.flush();
                            } finally {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "save frame failed", e);
                            // The bitmap is recycled on both the failure and success paths, and
                            // the failure message ends the loading dialog.
                            bitmap.recycle();
                            handler.sendEmptyMessage(HANDLERMSG_UPLOADPICFAILED);
                            return;
                        }

                        bitmap.recycle();

                        // The upload is a blocking request, so it runs on the pool rather than
                        // inside this frame callback.
                        ExcutorPool.submit(new UploadBgRunnable(file));
                    }
                });
            }
        });

    }

    public void show(){
        if(!isShow){
            rootView.setVisibility(View.VISIBLE);
            webRTCViewScreenShare.setVisibility(View.VISIBLE);
            // The stream is bound only if the whole chain from medias to the MediaStream exists;
            // otherwise the view stays empty until an onAddedStream message binds it.
            if(medias != null && medias.getScreenShareRectpr() != null && medias.getScreenShareRectpr().getWebRTCMediaStream() != null && medias.getScreenShareRectpr().getWebRTCMediaStream().getMediaStream() != null){
                webRTCViewScreenShare.setStream(medias.getScreenShareRectpr().getWebRTCMediaStream().getMediaStream());
            }
            isShow = true;
        }
    }

    public void hide(){
        if(isShow) {
            rootView.setVisibility(View.GONE);
            // Clearing the stream detaches the renderer while hidden; show() binds it again.
            webRTCViewScreenShare.setStream(null);
            webRTCViewScreenShare.setVisibility(View.GONE);
            isShow = false;
        }
    }

    private class MediaMessageHandler extends MessageHandler {
        public MediaMessageHandler() {
            handleredAction.add("onJoinHub");
            handleredAction.add("onAddedStream");
        }

        @Override
        public boolean handlerMessage(HandlerMessage message) {
            // The same handler instance is registered on the screen-share receptor, so that
            // receptor's onAddedStream messages also reach this method.
            if(message.action.equals("onJoinHub")){
                if(medias.getScreenShareRectpr() != null){
                    medias.getScreenShareRectpr().addMessageHandler(mediaMessageHandler);
                }
            }else if(message.action.equals("onAddedStream")){
                // Reference comparison keeps only stream events from the current screen-share
                // receptor. The binding then re-checks visibility on the UI thread, so a stream
                // added while hidden is not attached.
                if(message.data == medias.getScreenShareRectpr()){
                    activity.runOnUiThread(()->{
                        if(rootView.getVisibility() == View.VISIBLE && medias != null && medias.getScreenShareRectpr() != null && medias.getScreenShareRectpr().getWebRTCMediaStream() != null && medias.getScreenShareRectpr().getWebRTCMediaStream().getMediaStream() != null){
                            webRTCViewScreenShare.setStream(medias.getScreenShareRectpr().getWebRTCMediaStream().getMediaStream());
                        }
                    });
                }
            }
            return false;
        }
    }

    private class UploadBgRunnable implements Runnable{
        private File file;

        public UploadBgRunnable(File file){
            this.file = file;
        }

        @Override
        public void run() {
            // A code of 0 means success, and data then holds the uploaded image URL. picUrl is
            // written before the message is sent so the handler reads the new value; on failure it
            // is reset to empty.
            ResponseData responseData = new UploadBgRequest(file).syncRequest();
            if(responseData.code == 0){
                picUrl = (String)responseData.data;
                Log.d(TAG, "upload bg image success:::::::::::::::::::::::::::::::" + picUrl);
                handler.sendEmptyMessage(HANDLERMSG_UPLOADPICSUCCESS);
            }else{
                picUrl = "";
                handler.sendEmptyMessage(HANDLERMSG_UPLOADPICFAILED);
            }
        }
    }

    public interface OnStartCommentCallback{
        public void onStartComment(String picUrl);
    }
}
