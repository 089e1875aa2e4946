/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

/** No EGL here: an EglBase only hands out a context object that capturers are created with. */
public class EglBase {
    public interface Context {
    }

    public static final int[] CONFIG_PLAIN = {};

    private final Context context = new Context() {
    };

    public static EglBase createEgl14(int[] configAttributes) {
        return new EglBase();
    }

    public static EglBase createEgl10(int[] configAttributes) {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
