/*
 * Serializable account snapshot; DeviceAuthRequest fills it from the auth reply, and the account
 * fields keep their defaults when that reply has no user object.
 */
package com.selnolix.whiteboard.network.data;

import java.io.Serializable;

public class UserInfo implements Serializable {
    /************************Data Field************************/
    public String uuId;             // 成员Id
    /**
     * DeviceAuthRequest fills this from the server's "username" key, while uuId takes the server's
     * "id" key.
     */
    public String id;               // 成员名称
    public int balance = 0;             // 余额
    /**
     * Filled from the server's "asset" key.
     */
    public int aserts = 0;              // 资产
    public String nickName = "";         // 昵称
    public String token = "";            // token
    public int totalCost = 0;           // 累计消费
    public int integral = 0;
    public String adminPage = "";
    public String adminPageAssertLog = "";

    /************************Public Method***********************/
    public UserInfo() {

    }
}
