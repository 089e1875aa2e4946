/*
 * Selection action whose only added field is the string list g.
 */
package com.selnolix.media.ws.whiteboard.data.action;

import java.util.List;

//选择图形
public class ActionSelectData extends ActionData {
    public List<String> g;

    public ActionSelectData(){
    }
}
