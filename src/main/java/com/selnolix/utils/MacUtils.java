/*
 * Delegates to SystemUtils.getMacAddress and returns its MAC-or-Android-id string unchanged.
 */
package com.selnolix.utils;

import android.content.Context;

public class MacUtils {
    public static String getMacAddress(Context context) {
        return SystemUtils.getMacAddress(context);
    }
}
