package com.selnolix.whiteboard.utils;

import java.util.concurrent.Future;

/** The whiteboard's name for the app's shared task pool. */
public class ExcutorPool {
    public static Future submit(Runnable runnable) {
        return com.selnolix.utils.ExcutorPool.submit(runnable);
    }
}
