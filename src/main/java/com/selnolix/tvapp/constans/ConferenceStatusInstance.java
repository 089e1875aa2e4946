/*
 * Lazily created shared object reporting conference status; isInConference returns false on every
 * call, so callers always see "not in a conference".
 */
package com.selnolix.tvapp.constans;

public class ConferenceStatusInstance {
    public static ConferenceStatusInstance instance;

    public static ConferenceStatusInstance get() {
        if (instance == null) {
            instance = new ConferenceStatusInstance();
        }
        return instance;
    }

    public boolean isInConference() {
        return false;
    }
}
