/*
 * Carries only the inherited ActionData fields and adds nothing of its own.
 */
package com.selnolix.media.ws.whiteboard.data.action;

//清除选择记录
public class ActionClearSelectData extends ActionData {
    public ActionClearSelectData(){
    }
}
