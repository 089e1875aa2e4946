/*
 * Keeps the server addresses the app uses. A static object holds built-in defaults. A
 * user-editable list of Address entries, together with a flag and the index of the entry in use,
 * is saved as fastjson text under "addresses" in the package-named private preferences, and on
 * load it is rebuilt field by field.
 */
package com.selnolix.whiteboard.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RequestAddressUtils {
    // =======================================静态配置的地址============================================
    public static StatciAddress statciAddress = new StatciAddress();

    // ===========================用于保存地址的类，实现Serializable==========================
    public static class AddressArray implements Serializable {
        /**
         * Read with getBoolean when loading.
         */
        public boolean isUseDefine;
        public List<Address> addressList;
        /**
         * Position in addressList of the entry chosen for use.
         */
        public int usedIndex;
    }

    public static class Address {
        public String host;
        public String apiAddress;
        public String authAddress;
        public String localFileServerAddress;
        public String wsAddress;
        public String webAddress;
        public String bbsAddress;
    }

    /**
     * The defaults are assigned in the constructor, so the shared static instance holds them from
     * class load; since the fields are public, they can be changed at run time.
     */
    public static class StatciAddress extends Address {
        public StatciAddress() {
            host = "service.example";
            apiAddress = "http://service.example/api";
            authAddress = "http://service.example/auth";
            wsAddress = "ws://service.example/whiteboard/websocket";
            localFileServerAddress = "http://convert.service.example";
            webAddress = "http://service.example";
            bbsAddress = "http://bbs.service.example";
        }
    }

    /**
     * 从配置文件加载
     */
    public static AddressArray loadAddressArray(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String addressJosnStr = sharedPreferences.getString("addresses", "");
        // When nothing has been saved yet, the result is null rather than an empty array.
        if(addressJosnStr == null || addressJosnStr.equals("")) return null;
        JSONObject jobj = JSON.parseObject(addressJosnStr);
        if(jobj == null) return null;
        AddressArray addressArray = new AddressArray();
        addressArray.addressList = new ArrayList<Address>();
        addressArray.isUseDefine = jobj.getBoolean("isUseDefine");
        // getIntValue reads a missing usedIndex as 0.
        addressArray.usedIndex = jobj.getIntValue("usedIndex");
        JSONArray jarr = jobj.getJSONArray("addressList");
        // Each element is copied into a new Address by field name; any field absent from the JSON
        // stays null.
        for (int i = 0; i < jarr.size(); i++) {
            JSONObject jo = jarr.getJSONObject(i);
            Address address = new Address();
            address.host = jo.getString("host");
            address.apiAddress = jo.getString("apiAddress");
            address.authAddress = jo.getString("authAddress");
            address.localFileServerAddress = jo.getString("localFileServerAddress");
            address.wsAddress = jo.getString("wsAddress");
            address.webAddress = jo.getString("webAddress");
            address.bbsAddress = jo.getString("bbsAddress");
            addressArray.addressList.add(address);
        }
        return addressArray;
    }

    public static void saveAddressArray(Context context, AddressArray addressArray) {
        if(addressArray == null || addressArray.equals("")) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // fastjson serializes the public fields, including each Address in addressList, so the
        // names written here match the keys that loadAddressArray reads back.
        editor.putString("addresses", JSON.toJSONString(addressArray));
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }
}
