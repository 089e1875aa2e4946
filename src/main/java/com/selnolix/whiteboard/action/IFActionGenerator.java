/*
 * Creates actions from an id, a type code and a page, and builds action ids from a device id.
 */
package com.selnolix.whiteboard.action;

import com.selnolix.whiteboard.page.FPage;

public interface IFActionGenerator
{
    FAction generateAction(String actionId, int type, FPage page);
    
    String generateActionId(String deviceId);
}
