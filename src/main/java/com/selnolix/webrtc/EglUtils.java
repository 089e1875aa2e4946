/*
 * Lazily builds one process-wide EglBase and shares it. It tries EGL14 first and falls back to
 * EGL10. The lock makes concurrent first calls end up with the same instance.
 */
package com.selnolix.webrtc;

import android.os.Build;
import android.util.Log;

import org.webrtc.EglBase;

public class EglUtils {
    /**
     * Stays null if both EGL versions failed, so the next call tries again.
     */
    private static org.webrtc.EglBase rootEglBase;

    public static synchronized org.webrtc.EglBase getRootEglBase() {
        Throwable error = null;
        if (rootEglBase == null) {
            try {
                // EGL14 is only tried from API 18; on older devices the EGL10 path below is used
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    rootEglBase = org.webrtc.EglBase.createEgl14(EglBase.CONFIG_PLAIN);
                }
            } catch (RuntimeException e) {
                error = e;
            }

            // Fall back to EGL10 when EGL14 is unavailable or failed
            if (rootEglBase == null) {
                try {
                    rootEglBase = org.webrtc.EglBase.createEgl10(EglBase.CONFIG_PLAIN);
                } catch (RuntimeException e) {
                    error = e;
                }
            }

            // Also logs when EGL14 failed but EGL10 then worked, since error keeps the first
            // failure.
            if (error != null) {
                Log.e(EglUtils.class.getName(), "Failed to create EglBase", error);
            }
        }

        return rootEglBase;
    }

    public static org.webrtc.EglBase.Context getRootEglBaseContext() {
        org.webrtc.EglBase eglBase = getRootEglBase();
        // Returns null instead of throwing when no EglBase could be created.
        return eglBase == null ? null : eglBase.getEglBaseContext();
    }
}
