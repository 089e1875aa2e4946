package com.selnolix.utils;

/**
 * One-argument debug log with a global switch (openLog).
 */
public class Log {
    private static final String TAG = "selnolix";
    private static boolean open = true;

    public static void openLog(boolean isOpen) {
        open = isOpen;
    }

    public static void d(String msg) {
        if (open) {
            android.util.Log.d(TAG, String.valueOf(msg));
        }
    }
}
