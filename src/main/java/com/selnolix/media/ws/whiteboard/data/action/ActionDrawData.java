/*
 * Base for drawing actions, adding the string lists g and gids plus the ints gIndex and t.
 */
package com.selnolix.media.ws.whiteboard.data.action;

import java.util.List;

//画笔或者形状在页面的Index
public class ActionDrawData extends ActionData {
    public List<String> g;
    public List<String> gids;
    public int gIndex;
    public int t;

}
