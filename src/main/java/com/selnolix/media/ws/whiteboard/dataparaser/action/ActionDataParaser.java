/*
 * Contract for turning one raw action object into ActionData, or null.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import com.selnolix.media.ws.whiteboard.data.action.ActionData;

public interface ActionDataParaser {
    public ActionData parase(Object obj);
}
