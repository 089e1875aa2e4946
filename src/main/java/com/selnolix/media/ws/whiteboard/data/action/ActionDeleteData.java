/*
 * Adds a string list g to the ActionData fields; the constructor does nothing.
 */
package com.selnolix.media.ws.whiteboard.data.action;

import java.util.List;

//删除一系列的图形
public class ActionDeleteData extends ActionData {
    public List<String> g;

    public ActionDeleteData(){

    }

}
