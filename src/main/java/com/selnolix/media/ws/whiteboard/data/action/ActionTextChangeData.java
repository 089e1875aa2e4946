/*
 * Has no superclass besides Object and holds no fields, so it carries none of the ActionData
 * fields.
 */
package com.selnolix.media.ws.whiteboard.data.action;

//文字
public class ActionTextChangeData {
    public ActionTextChangeData(){
    }
}
