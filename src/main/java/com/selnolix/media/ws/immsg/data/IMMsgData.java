/*
 * Message record with content, source, send time, service code and type, and an optional sender
 * holding id and name.
 */
package com.selnolix.media.ws.immsg.data;

public class IMMsgData {
    public String content;
    public int msgSource;
    public long sendTime;
    public String serviceCode;
    public String serviceType;
    public Sender sender;

    public static class Sender {
        public String id;
        public String name;
    }
}
