/*
 * Runs a repeating heartbeat on ExcutorPool: about every 30 seconds it sends a
 * DeviceHeartBeatRequest with the stored login token and a conference status of 1 or 2.
 * startHeartBeast always stops any earlier loop first, and stopHeartBeast clears that loop's flag
 * and cancels its Future.
 */
package com.selnolix.tvapp.constans;

import android.util.Log;

import com.selnolix.tvapp.network.request.DeviceHeartBeatRequest;
import com.selnolix.utils.ExcutorPool;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeartBeastInstance {

    private static final String TAG = "HeartBeastInstance";
    public static HeartBeastInstance instance;
    private AtomicBoolean isStarted = new AtomicBoolean(false);
    private Future task = null;

    public static HeartBeastInstance get() {
        if (instance == null) {
            instance = new HeartBeastInstance();
        }
        return instance;
    }

    public void startHeartBeast() {
        stopHeartBeast();
        // Each loop gets its own flag, so a stopped loop's flag stays false even after a restart.
        final AtomicBoolean running = new AtomicBoolean(true);
        isStarted = running;
        task = ExcutorPool.submit(new Runnable() {
            @Override
            public void run() {
                while (running.get()) {
                    Log.d(TAG, "request heart break::::::");
                    requestHeartBeast();
                    try {
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    public void stopHeartBeast() {
        // The flag is cleared before cancel interrupts the thread, so once the interrupted sleep
        // is caught the loop test fails and the loop exits.
        isStarted.set(false);
        if (task != null) {
            task.cancel(true);
        }
        task = null;
    }

    private void requestHeartBeast() {
        // setDeviceAuthorData must have run first; isInConference returns false, so status 2 is
        // sent.
        DeviceHeartBeatRequest heartBeatRequest = new DeviceHeartBeatRequest(DeviceLoginInfoConstance.get().getDeviceAuthorData().token, ConferenceStatusInstance.get().isInConference() ? 1 : 2);
        heartBeatRequest.syncRequest();
    }
}
