/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    /** Set by PeerConnectionFactory.initialize, as the real library does. */
    static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
