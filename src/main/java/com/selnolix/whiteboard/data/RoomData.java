/*
 * Holds a nickname for entering a room; unset by default.
 */
package com.selnolix.whiteboard.data;

public class RoomData {
    public String nickName;

    public RoomData() {
    }
}
