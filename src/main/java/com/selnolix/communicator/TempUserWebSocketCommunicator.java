package com.selnolix.communicator;

import android.content.Context;

/**
 * 临时用户的WebSocket连接
 */
public class TempUserWebSocketCommunicator extends OKHttpWebSocketCommunicator{
    /**
     * Only passes the context up; connection, retry and ping behavior are inherited unchanged.
     */
    public TempUserWebSocketCommunicator(Context context) {
        super(context);
    }
}
