/*
 * Builds FileShareListData from a generic map, a fastjson JSONObject or an existing list, handing
 * each file entry to a FileShareDataParaser. The map and JSON paths read only the keys that are
 * present and leave missing ones at their defaults. Copying an existing list produces a new list
 * of new FileShareData objects, so changes to the result's lists do not reach the source.
 */
package com.selnolix.media.ws.fileshare.dataparaser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.fileshare.data.FileShareData;
import com.selnolix.media.ws.fileshare.data.FileShareListData;

import java.util.ArrayList;
import java.util.Map;

public class FileShareListDataParaser {
    private FileShareDataParaser fileShareDataParaser;

    public FileShareListDataParaser() {
        this.fileShareDataParaser = new FileShareDataParaser();
    }

    public FileShareListDataParaser(FileShareDataParaser paraser) {
        this.fileShareDataParaser = paraser;
    }

    /**
     * Other input types, and null, give null.
     */
    public FileShareListData parase(Object object) {
        if (object instanceof Map) {
            return paraseMapObject((Map) object);
        } else if (object instanceof FileShareListData) {
            return paraseFileShareListData((FileShareListData) object);
        } else if (object instanceof JSONObject) {
            return paraseJSONObject((JSONObject) object);
        }
        return null;
    }

    public FileShareListData paraseJSONObject(JSONObject jsonObject) {
        FileShareListData listData = new FileShareListData();
        if (jsonObject.containsKey("state")) {
            listData.state = jsonObject.getInteger("state");
        }
        // pageno and optuser are read only when current is present; pageno must then hold a value,
        // since getInteger's result is unboxed into an int.
        if (jsonObject.containsKey("current")) {
            listData.current = jsonObject.getString("current");
            listData.pageno = jsonObject.getInteger("pageno");
            listData.optuser = jsonObject.getString("optuser");
        }
        if (jsonObject.containsKey("files")) {
            // Each element is fetched as a JSONObject and sent through parase, where it takes the
            // map route.
            JSONArray filesArr = jsonObject.getJSONArray("files");
            listData.files = new ArrayList<>();
            for (int i = 0; i < filesArr.size(); i++) {
                FileShareData fileShareData = fileShareDataParaser.parase(filesArr.getJSONObject(i));
                listData.files.add(fileShareData);
            }
        }
        return listData;
    }

    /**
     * Scalars are copied as values and each file is copied through parase; a null element in the
     * source gives null there and is left out of the new list. The source files list itself must
     * be non-null.
     */
    public FileShareListData paraseFileShareListData(FileShareListData fileShareListData) {
        FileShareListData listData = new FileShareListData();
        listData.current = fileShareListData.current;
        listData.pageno = fileShareListData.pageno;
        listData.state = fileShareListData.state;
        listData.optuser = fileShareListData.optuser;
        listData.state = fileShareListData.state;

        listData.files = new ArrayList<>();
        for (int i = 0; i < fileShareListData.files.size(); i++) {
            FileShareData fileShareData = fileShareListData.files.get(i);
            fileShareData = fileShareDataParaser.parase(fileShareData);
            if (fileShareData != null) {
                listData.files.add(fileShareData);
            }
        }
        return listData;
    }

    /**
     * Mirrors paraseJSONObject but casts raw map values, so state and pageno must be Integer and
     * files a fastjson JSONArray.
     */
    private FileShareListData paraseMapObject(Map<String, Object> map) {
        FileShareListData listData = new FileShareListData();
        if (map.containsKey("state")) {
            listData.state = (int) map.get("state");
        }
        if (map.containsKey("current")) {
            listData.current = (String) map.get("current");
            listData.pageno = (int) map.get("pageno");
            listData.optuser = (String) map.get("optuser");
        }
        if (map.containsKey("files")) {
            JSONArray filesArr = (JSONArray) map.get("files");
            listData.files = new ArrayList<>();
            for (int i = 0; i < filesArr.size(); i++) {
                FileShareData fileShareData = fileShareDataParaser.parase(filesArr.getJSONObject(i));
                listData.files.add(fileShareData);
            }
        }
        return listData;
    }
}
