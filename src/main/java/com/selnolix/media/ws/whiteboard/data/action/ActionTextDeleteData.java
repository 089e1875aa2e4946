/*
 * Has no fields and no superclass besides Object, only an empty constructor.
 */
package com.selnolix.media.ws.whiteboard.data.action;

//删除文字
public class ActionTextDeleteData {
    public ActionTextDeleteData(){
    }
}
