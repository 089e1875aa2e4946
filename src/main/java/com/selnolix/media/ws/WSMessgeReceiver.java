/*
 * Base class for receivers that a WSProxy feeds by address and that pass work on to
 * MessageHandlers by action. Subclasses implement onMessage. dispatchHandlerMsg2Handlers offers a
 * HandlerMessage to each handler in registration order and stops at the first one that claims the
 * action and returns true.
 */
package com.selnolix.media.ws;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public  abstract class WSMessgeReceiver {
    protected List<String> receiveAddresses = new ArrayList<>();
    protected List<MessageHandler> messageHandlers = new ArrayList<>();
    public boolean is2RecieveAddress( String address ){
        if(  receiveAddresses.contains(address)){
            return true;
        }
        return false;
    }

    public void setRecieveAddresses(String[] addresses) {
        // The list becomes a fixed-size view over the given array and replaces any earlier
        // addresses. Later writes to that array show through it.
        receiveAddresses = Arrays.asList(addresses);
    }


    public void addMessageHandler( MessageHandler handler ){
        if( !messageHandlers.contains(handler) ){
            messageHandlers.add( handler );
        }
    }

    public void removeMessageHandler( MessageHandler handler ){
        messageHandlers.remove( handler );
    }

    public boolean dispatchHandlerMsg2Handlers( HandlerMessage message ){
        boolean ret = false;
        for( int index=0;index<messageHandlers.size();index++){
            if( messageHandlers.get(index).is2HandlerMessage(message.action)){
                if( messageHandlers.get(index).handlerMessage(message) ){
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public abstract boolean onMessage(WSMessage message);
}
