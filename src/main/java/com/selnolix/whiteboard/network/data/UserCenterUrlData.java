/*
 * Holds a URL together with an integer expire value.
 */
package com.selnolix.whiteboard.network.data;

public class UserCenterUrlData {
    public String url;
    public int expire;
}
