/*
 * Shows a short toast from any thread: main-thread calls show it at once, and other threads post
 * the same call to a handler on the main looper.
 */
package com.selnolix.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    private static final ToastUtils instance = new ToastUtils();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ToastUtils get() {
        return instance;
    }

    public void showToast(String text, Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            // The toast shows after the caller returns, so the context must still be usable when
            // the posted call runs.
            handler.post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        }
    }
}
