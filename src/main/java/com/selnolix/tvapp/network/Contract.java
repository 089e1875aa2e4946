/*
 * Serializable holder of session data: token, expiry, signing time, role and media capability
 * flags, each with a default set on the field.
 */
package com.selnolix.tvapp.network;

import java.io.Serializable;

/**
 * All fields are public and mutable, and Serializable lets instances go through Java serialization
 * as they are.
 */
public class Contract implements Serializable {
    // 令牌
    public String accessToken = "";
    public String appId = "";
    public String deviceType = "";
    // 过期时间
    public long expiryTime = 0;
    public String id = "";
    public boolean isP2P = false;
    public boolean p2P = false;
    public int points = 5;

    // 默认权限
    public String role = "admin";
    public String server = "";

    // 签名时间
    public long signTime = 0;

    public boolean supportAudio = true;
    public boolean supportVideo = true;
    public boolean supportvss = false;

    public int videoLevel = 1;

    public int vssLevel = 1;
}
