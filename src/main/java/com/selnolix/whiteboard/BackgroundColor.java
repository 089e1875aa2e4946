/*
 * Pairs a background color with a grid color as one mutable value.
 */
package com.selnolix.whiteboard;

public class BackgroundColor {

    public int backgroundColor;
    public int gridColor;

    public BackgroundColor(int backgroundColor, int gridColor) {
        this.backgroundColor = backgroundColor;
        this.gridColor = gridColor;
    }
}
