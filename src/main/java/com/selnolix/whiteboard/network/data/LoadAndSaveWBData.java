/*
 * Holds a URL together with an integer expire value.
 */
package com.selnolix.whiteboard.network.data;

public class LoadAndSaveWBData {
    public int expire;
    public String url;
}
