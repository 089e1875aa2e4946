/*
 * Turns a server JSON description of a media signal into a Signal. Keys other than address, id and
 * name are read only when present, so absent flags stay false and an absent type or connId stays
 * null.
 */
package com.selnolix.media.ws.media.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class Signal {
    public String address;
    public boolean aEnable;
    public boolean vEnable;
    public String id;
    public String name;
    public boolean hasVideo;
    public boolean hasAudio;
    public String type;
    public String connId;

    public static Signal jsonObject2Signal(JSONObject jsonObject) {
        Signal s = new Signal();
        s.address = jsonObject.getString("address");
        if (jsonObject.containsKey("aEnable")) {
            s.aEnable = jsonObject.getBoolean("aEnable");
        }
        if (jsonObject.containsKey("vEnable")) {
            s.vEnable = jsonObject.getBoolean("vEnable");
        }
        s.id = jsonObject.getString("id");
        s.name = jsonObject.getString("name");
        if (jsonObject.containsKey("hasAudio")) {
            s.hasAudio = jsonObject.getBoolean("hasAudio");
        }
        if (jsonObject.containsKey("hasVideo")) {
            s.hasVideo = jsonObject.getBoolean("hasVideo");
        }
        if (jsonObject.containsKey("type")) {
            s.type = jsonObject.getString("type");
        }
        if (jsonObject.containsKey("connId")) {
            s.connId = jsonObject.getString("connId");
        }
        return s;
    }

    /**
     * Expects the description nested under the "signal" key of a message body; the value is cast
     * to JSONObject, so any other type there throws ClassCastException.
     */
    public static Signal map2Signal(Map<String, Object> body) {
        return jsonObject2Signal((JSONObject) body.get("signal"));
    }

}
