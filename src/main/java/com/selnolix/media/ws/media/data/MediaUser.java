/*
 * Describes one participant of a media session, built either directly from connection id, uid and
 * name or from a server JSON object, and answers role and device questions about it. Users are
 * ordered by weight and then join time, while equality and hashing use connId alone, so two
 * objects with the same connId count as one user in hash-based collections.
 */
package com.selnolix.media.ws.media.data;

import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

public class MediaUser {
    public final static String admin = "admin";
    public final static String attendee2 = "attendee2";

    /**
     * Sort key for compareTo; every new user starts at 99, and neither the constructors nor the
     * JSON parser change it.
     */
    public int weight = 99;

    public String connId;
    public String uuId;
    public String name;
    public String role;
    public String icon;
    public String p;
    public long joinTime;
    public boolean self;


    public MediaUser(){

    }
    public MediaUser(String connId, String uuId, String name) {
        this(connId, uuId, name, false);
    }

    /**
     * Sets icon to the empty string and p to "v", so users built this way report isTvDevice true;
     * role stays null, so isAdminUser is false.
     */
    public MediaUser(String connId, String uuId, String name, boolean self) {
        this.connId = connId;
        this.uuId = uuId;
        this.name = name;
        this.icon = "";
        this.p = "v";
        this.self = self;
    }

    /**
     * Maps the JSON keys id, uid and uname onto connId, uuId and name; self stays false and weight
     * stays 99.
     */
    public static MediaUser jsonObject2MediaUser(JSONObject jsonObject) {
        MediaUser u = new MediaUser();
        u.connId = jsonObject.getString("id");
        u.uuId = jsonObject.getString("uid");
        u.name = jsonObject.getString("uname");
        u.role = jsonObject.getString("role");
        u.icon = jsonObject.getString("icon");
        u.p = jsonObject.getString("p");
        u.joinTime = jsonObject.getLong("joinTime");
        return u;
    }

    public boolean isAdminUser() {
        return admin.equals(role);
    }

    public boolean isTvDevice() {
        return "v".equals(p);
    }

    /**
     * Combines two independent flags, admin role and self, into one of four labels; when neither
     * holds the result is the empty string.
     */
    public String getRoleStr() {
        if (admin.equals(role)) {
            if (isSelf()){
                return "(主持人, 我)";
            }else {
                return "(主持人)";
            }
        } else {
            if (isSelf()){
                return "(我)";
            }else {
                return "";
            }
        }
    }


    /**
     * Orders by weight first, then by earlier joinTime. For example, with equal weights and
     * joinTimes 1000 and 1500 this returns a negative value. The class does not implement Comparable, so
     * callers invoke this directly.
     */
    public int compareTo(MediaUser o) {
        if (weight == o.weight) {
            return Long.compare(joinTime, o.joinTime);
        } else {
            return weight - o.weight;
        }
    }

    public boolean isSelf(){
        return self;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == null){
            return false;
        }
        if (o == this){
            return true;
        }
        if (getClass() != o.getClass()){
            return false;
        }
        MediaUser u = (MediaUser) o;
        return this.connId.equals(u.connId);

    }

    /**
     * Uses the same single field as equals, so equal users share a hash; a null connId hashes to
     * 0.
     */
    @Override
    public int hashCode() {
        return connId == null ? 0 : connId.hashCode();
    }
}
