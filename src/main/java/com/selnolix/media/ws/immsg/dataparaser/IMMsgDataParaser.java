/*
 * Fills an IMMsgData from either a fastjson JSONObject or a plain map using the same keys; the
 * sender block is read only when its key is present, and sender stays null otherwise.
 */
package com.selnolix.media.ws.immsg.dataparaser;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.immsg.data.IMMsgData;

import java.util.Map;

public class IMMsgDataParaser {

    public IMMsgData paraseJSONObject(JSONObject jsonObject) {
        IMMsgData msgData = new IMMsgData();
        msgData.content = jsonObject.getString("content");
        // msgSource and sendTime are unboxed into primitives, so both keys must be present with
        // numeric values.
        msgData.msgSource = jsonObject.getInteger("msgSource");
        msgData.sendTime = jsonObject.getLong("sendTime");
        msgData.serviceCode = jsonObject.getString("serviceCode");
        msgData.serviceType = jsonObject.getString("serviceType");
        if (jsonObject.containsKey("sender")) {
            msgData.sender = new IMMsgData.Sender();
            JSONObject senderJSONObject = jsonObject.getJSONObject("sender");
            msgData.sender.id = senderJSONObject.getString("id");
            msgData.sender.name = senderJSONObject.getString("name");
        }
        return msgData;
    }

    public IMMsgData paraseMapObject(Map<String, Object> map) {
        IMMsgData msgData = new IMMsgData();
        msgData.content = (String) map.get("content");
        // These casts unbox directly, so the map must already hold an Integer for msgSource and a
        // Long for sendTime; any other boxed type throws ClassCastException.
        msgData.msgSource = (int) map.get("msgSource");
        msgData.sendTime = (long) map.get("sendTime");
        msgData.serviceCode = (String) map.get("serviceCode");
        msgData.serviceType = (String) map.get("serviceType");
        if (map.containsKey("sender")) {
            msgData.sender = new IMMsgData.Sender();
            JSONObject senderJSONObject = (JSONObject) map.get("sender");
            msgData.sender.id = senderJSONObject.getString("id");
            msgData.sender.name = senderJSONObject.getString("name");
        }
        return msgData;
    }
}
