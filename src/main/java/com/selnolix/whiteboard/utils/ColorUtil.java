package com.selnolix.whiteboard.utils;

public class ColorUtil {
    /** "#AARRGGBB", as Color.parseColor reads it back. */
    public static String int2Hex(int color) {
        return String.format("#%08X", color);
    }
}
