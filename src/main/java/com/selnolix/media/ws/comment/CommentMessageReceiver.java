/*
 * Listens on the "screen" address and, on each onJoinHub message, replaces the cached screen page
 * with one parsed from the body's screenPage entry, or clears it to null when that entry is
 * absent; every message, joining or not, then goes through the inherited whiteboard handling.
 */
package com.selnolix.media.ws.comment;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSProxy;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageReceiver;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.media.ws.whiteboard.dataparaser.PageParaser;

//评论信息接收器
public class CommentMessageReceiver extends WhiteboardMessageReceiver {
    private PageData screenPageData;
    private PageParaser pageParaser = new PageParaser();

    public CommentMessageReceiver(WSProxy wsProxy) {
        super(wsProxy);
        String[] addresses = { "screen" };
        this.setRecieveAddresses(addresses);
    }

    @Override
    public boolean onMessage(WSMessage msg) {
        if (msg.action.equals("onJoinHub")) {
            if (msg.body.containsKey("screenPage")) {
                JSONObject body = (JSONObject)msg.body.get("screenPage");
                screenPageData = pageParaser.paraseJSONObject(body);
            } else {
                screenPageData = null;
            }
        }
        // The base result is returned unchanged, so this override only adds the caching step.
        return super.onMessage(msg);
    }

    public PageData getScreenPageData() {
        return screenPageData;
    }

}
