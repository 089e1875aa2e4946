package com.selnolix.media.ws.whiteboard.data.action;

import java.util.List;

//线擦
public class ActionLineErasureData extends ActionData {
    public List<String> g; //list of graphic id

    /**
     * Adds only g; nothing here converts or checks the ids.
     */
    public ActionLineErasureData(){
    }
}
