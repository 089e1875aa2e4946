/*
 * Shared helpers for finding the Activity behind a wrapped Context, the default Glide options for
 * round user icons, and the display width of a text.
 */
package com.selnolix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.bumptech.glide.request.RequestOptions;
import com.selnolix.tvapp.R;

public class DefaultOptUtil {

    public static Activity scanForActivity(Context context) {
        // Peels ContextWrapper layers one at a time. The result is null when the chain ends at a
        // context that is neither an Activity nor a wrapper.
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static RequestOptions getIconDefaultOpt() {
        // The user icon shows while loading and on failure, and every result is cropped to a
        // circle.
        return new RequestOptions().placeholder(R.drawable.icon_user).error(R.drawable.icon_user).circleCrop();
    }

    /** Display width of a text: a character outside ASCII (a CJK one) counts as two. */
    public static int getLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            // For example "ab中" gives 1 + 1 + 2 = 4.
            length += text.charAt(i) < 128 ? 1 : 2;
        }
        return length;
    }
}
