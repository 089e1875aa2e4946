/*
 * Base record for graphic snapshots, with a string id, an int delete flag and the ints t and i.
 */
package com.selnolix.media.ws.whiteboard.data.graphic;

public class GraphicData {
    public String id;
    public int delete;
    public int t;
    public int i;
}
