/*
 * Callback that FDrawThread hands each message on its drawing thread, plus a release hook that
 * FDrawThread.stop calls.
 */
package com.selnolix.whiteboard.thread;

import android.os.Message;

public abstract class FDrawRunnable {
    private final static String TAG = "FDrawRunnable";

    public abstract void handlerMessage(Message msg);
    public abstract void release();
}
