/*
 * Describes a user's private room: its identity, template, timing and media flags, with helpers
 * that answer purchase and expiry questions from those fields. Both expiry helpers add
 * serverDeltaTime to the server's expireTime before comparing it with the device clock.
 */
package com.selnolix.whiteboard.network.data;

import java.util.ArrayList;
import java.util.List;

public class PrivateRoomData {

    public static class Price {
        public int hours;
        public int price;
    }
    public String id;                               // 用户包间id
    public String memberId;                             // 成员Id
    public String modelId;                              // 模板id
    public String modelName;                            // 模板名称
    public String roomCode;                             // 房间号
    public String roomName;                             // 房间名称
    public long createTime = 0;                          // 用户添加包间的时间 (时间戳)
    public long expireTime = 0;                          // 过期时间
    public boolean isOpen = false;                               // 房间是否开门
    public int onceCount = 0;                                    // 购买次数
    public String bgImage;                              // 背景图
    public boolean isSupportVideo = false;
    public boolean isSupportAudio = false;
    public int points = -1;
    /**
     * Added to expireTime by getMachineExpireTime and isOutOfDate; the default 0 leaves the server
     * time unchanged.
     */
    public long serverDeltaTime = 0;
    public List<Price> priceList = new ArrayList<>();

    /**
     * 获取包间的过期时间
     * @return
     */
    public long getMachineExpireTime() {
        // Example: expireTime 10000 and serverDeltaTime 500 give 10500.
        return expireTime + serverDeltaTime;
    }

    /**
     * 是否已经购买
     * @return true，已经购买
     */
    public boolean isBuyed() {
        // True for any non-null, non-empty id, so it is the exact negation of isNeed2Buy.
        return id != null && !id.equals("");
    }

    /**
     * 包间是否过期
     * @return true，已经过期
     */
    public boolean isOutOfDate() {
        // Same as now > expireTime + serverDeltaTime. With expireTime 1000 and delta 200, now 1300
        // gives 100 > 0 and counts as expired, while now 1200 gives 0 and does not. With the
        // default expireTime 0, any current time counts as expired.
        return (System.currentTimeMillis() - expireTime - serverDeltaTime) > 0;
    }

    /**
     * 是否需要购买
     * 即从未购买过
     * @return true，需要购买，false无需购买
     */
    public boolean isNeed2Buy() {
        // A null or empty id means the room was never bought.
        return id == null || id.equals("");
    }

    /**
     * 房间是否使用过
     * @return
     */
    public boolean isUsedByOnce() {
        return onceCount > 0;
    }

    /**
     * 房间是否已经开门
     * @return true，房间已经开门
     */
    public boolean isRoomOpen() {
        return isOpen;
    }

    /**
     * Copies the identity, timing, open state, count, background and template fields from rd;
     * isSupportVideo, isSupportAudio, points, serverDeltaTime and priceList keep their current
     * values.
     */
    public void set(PrivateRoomData rd) {
        this.id = rd.id;
        this.createTime = rd.createTime;
        this.expireTime = rd.expireTime;
        this.isOpen = rd.isOpen;
        this.memberId = rd.memberId;
        this.onceCount = rd.onceCount;
        this.bgImage = rd.bgImage;
        this.modelId = rd.modelId;
        this.modelName = rd.modelName;
        this.roomCode = rd.roomCode;
        this.roomName = rd.roomName;
    }
}
