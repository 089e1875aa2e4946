/*
 * Claims the actions listed in handleredAction. handlerMessage returns false here, so a subclass
 * must override it to accept a message.
 */
package com.selnolix.media.ws;

import java.util.ArrayList;
import java.util.List;

public class MessageHandler {
    protected List<String> handleredAction = new ArrayList<>();
    public boolean is2HandlerMessage( String action ){
        if(  handleredAction.contains(action) ){
            return true;
        }
        return false;
    }
    public boolean handlerMessage( HandlerMessage message ){
        return false;
    }
}
