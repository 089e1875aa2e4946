/*
 * Serializable base holding the fields shared by whiteboard action messages; iwb starts at -1
 * unless set.
 */
package com.selnolix.media.ws.whiteboard.data.action;

import java.io.Serializable;

public class ActionData implements Serializable {
    public String i;
    public String action;
    public int p;
    public int s;
    public int iwb = -1;
}
