/*
 * Runs a max-priority HandlerThread. Each FDrawRequestData posted is wrapped in a Message under
 * the Bundle key "value", with what set to its action, and passed to the current FDrawRunnable on
 * that thread. start must run before handleDrawMessage, because the handler is created there. Both
 * the handler and stop take the instance lock around drawRunnable, so release cannot overlap a
 * message being handled.
 */
package com.selnolix.whiteboard.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class FDrawThread {
    private final static String TAG = "FDrawThread";

    private HandlerThread drawingThread = null;
    private Handler handler = null;

    private FDrawRunnable drawRunnable = null;

    public void start(){
        drawingThread  = new HandlerThread("drawThread");
        drawingThread.setPriority(Thread.MAX_PRIORITY);
        drawingThread.start();
        handler = new UpdateHandler(drawingThread.getLooper());
    }

    public void setDrawRunnable(FDrawRunnable drawRunnable){
        this.drawRunnable = drawRunnable;
    }

    private class UpdateHandler extends Handler{
        public UpdateHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving when no runnable is set are discarded. The removeMessages calls
            // also drop delayed messages of the same action that are still pending.
            synchronized (FDrawThread.this) {
            if(drawRunnable != null){
                if(msg.what == FDrawRequestData.ACTION_DRAW){
                    //丢弃队列中尚未处理的同类请求
                    handler.removeMessages(msg.what);
                } else if(msg.what == FDrawRequestData.ACTION_REQUESTDRALLALL) {
                    //丢弃队列中尚未处理的同类请求
                    handler.removeMessages(msg.what);
                }
                drawRunnable.handlerMessage(msg);
            }
            }
            super.handleMessage(msg);
        }
    }

    public void handleDrawMessage(FDrawRequestData data){
        Bundle data1 = new Bundle();
        data1.putSerializable("value", data);
        Message msg = new Message();
        msg.what = data.action;
        msg.setData(data1);
        // A delay of 0 posts the message at once. Any other value delays it by that many
        // milliseconds.
        if(data.delayTime == 0)
            handler.sendMessage(msg);
        else
            handler.sendMessageDelayed(msg, data.delayTime);
    }

    /**
     * Quitting the looper first discards queued messages. The lock then waits for any message in
     * progress before release runs. A runnable must be set before this is called.
     */
    public  void stop(){
        drawingThread.quit();
        synchronized (this) {
            drawRunnable.release();
            drawRunnable = null;
        }
        drawingThread = null;
    }
}
