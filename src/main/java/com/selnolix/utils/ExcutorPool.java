package com.selnolix.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's shared task pool. Some tasks never end (heartbeat, message queues, stats polling),
 * so the pool grows as needed instead of holding a fixed number of threads.
 */
public class ExcutorPool {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static Future submit(Runnable runnable) {
        return pool.submit(runnable);
    }
}
