/*
 * Serializable base that carries a local database row id, which starts at -1.
 */
package com.selnolix.whiteboard.network.data;

import java.io.Serializable;

public class IWBData implements Serializable {
    /**************************************Data Field****************************************/
    public int selfId = -1;     // 本地数据库自增ID
}
