/*
 * Room entry returned after a room is collected; alias stays null when the server sends none.
 */
package com.selnolix.whiteboard.network.data;

public class CollectionRoom {
    public String roomName;                     // 会议室名称
    public String roomCode;                  // 会议室编号
    public String alias;                      // 昵称
}
