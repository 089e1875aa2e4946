/*
 * Picture-drawing action adding position and size ints, a point-array list c and a string a.
 */
package com.selnolix.media.ws.whiteboard.data.action;

import java.util.ArrayList;
import java.util.List;

//添加图片
public class ActionDrawPicData extends ActionDrawData {
    public int x, y, width, height;
    public List<float[]> c = new ArrayList<>();
    public String a;

}
