/*
 * Base draw request made of an action code and an optional delay in milliseconds. FDrawThread uses
 * the action as Message.what. The class is Serializable so it can travel inside a Bundle.
 */
package com.selnolix.whiteboard.thread;

import java.io.Serializable;

public class FDrawRequestData  implements Serializable {
    public int action;
    public long delayTime = 0;

    /**
     * Action codes run from 0 to 8. FDrawThreadManager posts its own control codes starting at
     * 0x1000 through the same field, so the two ranges do not collide.
     */
    public static int ACTION_DRAW = 0x0000;
    public static int ACTION_COPYLAYER = 0x0001;
    public static int ACTION_RECTERASURE = 0x0002;
    public static int ACTION_REQUESTDRALLALL = 0x0003;
    public static int ACTION_REDRW = 0x0004;
    public static int ACTION_UPDATEBACKGROUND = 0x0005;
    public static int ACTION_REMOVEHWGRAPHIC = 0x0006;
    public static int ACTION_COPYFROMHW = 0x0007;
    public static int ACTION_CLEARLAYER = 0x0008;

    /**
     * Layer numbers used by actionLayer and by the layer fields of the copy requests.
     */
    public static  int BACKGROUNDLAYER = 0;
    public static int DRAWLAYER1 = 1;
    public static int DRAWLAYER2 = 2;

    public static FDrawRequestData constructDrawData(int action){
        FDrawRequestData drawData = new FDrawRequestData();
        drawData.action = action;
        return drawData;
    }
}
