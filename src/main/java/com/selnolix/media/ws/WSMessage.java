/*
 * JSON envelope for websocket traffic, where address selects receivers, action names the operation
 * and body holds the payload.
 */
package com.selnolix.media.ws;

import java.util.Map;

public class WSMessage {
    public String address = "";
    public String action = "";

    public Map<String,Object> body;
}
