/*
 * Lazily created process-wide holder for the latest-version data; the getter returns null until
 * setLastVersion has stored a value.
 */
package com.selnolix.tvapp.constans;

import com.selnolix.tvapp.network.data.LastVersionData;

public class LastVersionConstance {
    private static LastVersionConstance lastVersionConstance;

    /**
     * Stores the reference passed to setLastVersion, with no copy.
     */
    private LastVersionData lastVersionData;

    public static LastVersionConstance get() {
        if (lastVersionConstance == null) {
            lastVersionConstance = new LastVersionConstance();
        }
        return lastVersionConstance;
    }

    public void setLastVersion(LastVersionData _lastVersionData) {
        lastVersionData = _lastVersionData;
    }

    public LastVersionData getLastVersion() {
        return lastVersionData;
    }
}
