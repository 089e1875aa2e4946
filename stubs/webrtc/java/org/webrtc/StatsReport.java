/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final Value[] values;

    StatsReport(Value[] values) {
        this.values = values;
    }
}
