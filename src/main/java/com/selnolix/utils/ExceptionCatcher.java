/*
 * Installs one process-wide default uncaught-exception handler. It logs the throwable with the
 * thread's name, then passes it to whatever default handler it replaced.
 */
package com.selnolix.utils;

import android.content.Context;

/**
 * Logs an uncaught exception, then hands it on to the handler that was there before.
 */
public class ExceptionCatcher implements Thread.UncaughtExceptionHandler {
    private static final ExceptionCatcher instance = new ExceptionCatcher();
    private Thread.UncaughtExceptionHandler previous;

    public static ExceptionCatcher getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The check stops a second init from recording this handler as its own predecessor, which
        // would make uncaughtException call itself in a loop.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        android.util.Log.e("ExceptionCatcher", "uncaught in " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
