/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
