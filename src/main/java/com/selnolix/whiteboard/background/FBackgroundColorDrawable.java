package com.selnolix.whiteboard.background;

/**
 * Solid-colour board background. It extends the view.drawable background, not this package's
 * FBackgroundDrawable interface, because the remote handler and the parser cast the board's
 * background to the view.drawable class.
 */
public class FBackgroundColorDrawable extends com.selnolix.whiteboard.view.drawable.FBackgroundDrawable {

    public FBackgroundColorDrawable(int color) {
        setGridBackgroundColor(color);
    }
}
