package com.selnolix.common.draw.accelerator;

import android.graphics.Bitmap;

/**
 * Hardware handwriting overlay: the board pushes its in-progress stroke layer to it and clears it.
 */
public interface DrawAccelerator {

    void update(Bitmap bitmap);

    void clear();
}
