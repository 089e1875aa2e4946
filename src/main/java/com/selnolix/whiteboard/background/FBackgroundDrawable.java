/*
 * Something that paints a background, can redraw itself on request and frees its resources.
 */
package com.selnolix.whiteboard.background;

import android.graphics.Canvas;

public interface FBackgroundDrawable {
    void draw(Canvas canvas);

    void drawForBitmap(Canvas canvas);

    void requestDraw();

    void release();
}
