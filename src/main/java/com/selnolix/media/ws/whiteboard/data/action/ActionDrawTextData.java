/*
 * Extends ActionData directly, not ActionDrawData, and adds no fields.
 */
package com.selnolix.media.ws.whiteboard.data.action;

//添加文字
public class ActionDrawTextData extends ActionData {
    public ActionDrawTextData(){

    }
}
