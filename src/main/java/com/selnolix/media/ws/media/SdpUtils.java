/*
 * Converts WebRTC session description types to and from the strings used in signaling messages.
 */
package com.selnolix.media.ws.media;

import org.webrtc.SessionDescription;

public class SdpUtils {

    /**
     * OFFER and ANSWER map to lowercase names; any other type, such as PRANSWER, yields an empty
     * string.
     */
    public static String sdpType2String(SessionDescription sessionDescription) {
        if (sessionDescription.type.equals(SessionDescription.Type.OFFER)) {
            return "offer";
        } else if (sessionDescription.type.equals(SessionDescription.Type.ANSWER)) {
            return "answer";
        } else {
            return "";
        }
    }

    /**
     * Only the exact string "offer" gives OFFER; every other string, including "pranswer", becomes
     * ANSWER, and a null type throws.
     */
    public static SessionDescription.Type string2SdpType(String type) {
        if (type.equals("offer")) {
            return SessionDescription.Type.OFFER;
        } else {
            return SessionDescription.Type.ANSWER;
        }
    }
}
