package com.selnolix.common.draw.accelerator;

import android.graphics.Bitmap;

/**
 * Hardware drawing for the whiteboard. Used only when the hand-writing licence
 * (AuthorUtils.HWAUTHOR_RESULT) is granted.
 */
public interface DrawAccelerator {
    void clear();

    void update(Bitmap bitmap);
}
