/*
 * Loads the Times New Roman typeface from the app assets into a shared static field.
 */
package com.selnolix.whiteboard;

import android.content.Context;
import android.graphics.Typeface;

public class Resources {

    public static Typeface Font_Times_New_Roman;

    /**
     * Must run before Font_Times_New_Roman is read; until then the field is null.
     */
    public static void load(Context context) {
        Font_Times_New_Roman = Typeface.createFromAsset(context.getAssets(), "fonts/Times New Roman.ttf");
    }
}
