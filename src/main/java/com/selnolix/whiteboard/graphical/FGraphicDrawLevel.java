/*
 * Integer constants for canvas draw layers, a layer count and a draw-all flag.
 */
package com.selnolix.whiteboard.graphical;

public class FGraphicDrawLevel {

    //最低绘图层
    public static final int LEVEL_BOTTOM = 1;
    //主绘图层
    public static final int LEVEL_MIDDLE = 2;

    public static final int MAX_LAYER_LEVEL = 3;

    public static final int LEVEL_DRAW_ALL = 0x100;

}
