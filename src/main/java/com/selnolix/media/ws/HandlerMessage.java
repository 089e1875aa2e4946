/*
 * Carries an action name and a payload to a MessageHandler.
 */
package com.selnolix.media.ws;

public class HandlerMessage {
    public String action;
    public Object data;
}
