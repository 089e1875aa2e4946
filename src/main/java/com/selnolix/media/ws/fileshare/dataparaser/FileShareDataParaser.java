/*
 * Builds FileShareData objects from a fastjson JSONObject, a generic map or an existing
 * FileShareData. The entry point parase routes by runtime type, and because a fastjson JSONObject
 * is itself a Map, passing one to parase uses the map path. Page entries go through a PageParaser,
 * which can be supplied through the constructor, and any page it returns as null is dropped.
 * Copying an existing FileShareData yields a separate object whose lists can change without
 * touching the original.
 */
package com.selnolix.media.ws.fileshare.dataparaser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.fileshare.data.FileShareData;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.media.ws.whiteboard.dataparaser.PageParaser;
import com.selnolix.whiteboard.page.FPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileShareDataParaser {

    /**
     * Shared by every page conversion in this parser; the no-argument constructor makes its own.
     */
    private PageParaser pageParaser;

    public FileShareDataParaser() {
        pageParaser = new PageParaser();
    }

    public FileShareDataParaser(PageParaser pageParaser) {
        this.pageParaser = pageParaser;
    }

    /**
     * Anything that is neither a Map nor a FileShareData gives null, including null itself.
     */
    public FileShareData parase(Object object) {
        if (object instanceof Map) {
            return paraseMapObject((Map) object);
        } else if (object instanceof FileShareData) {
            return paraseFileShareData((FileShareData) object);
        } else {
            return null;
        }
    }

    public FileShareData paraseJSONObject(JSONObject jsonObject) {
        FileShareData fileShareData = new FileShareData();
        fileShareData.id = jsonObject.getString("id");
        fileShareData.owner = jsonObject.getString("owner");
        fileShareData.fileName = jsonObject.getString("fileName");
        fileShareData.format = jsonObject.getString("format");
        fileShareData.http = jsonObject.getString("http");

        // files and icons are read unconditionally, so both arrays must be present; pages is
        // optional and stays null when the key is absent.
        JSONArray filesArr = jsonObject.getJSONArray("files");
        for (int i = 0; i < filesArr.size(); i++) {
            fileShareData.files.add(filesArr.getString(i));
        }

        JSONArray iconsArr = jsonObject.getJSONArray("icons");
        for (int i = 0; i < iconsArr.size(); i++) {
            fileShareData.icons.add(iconsArr.getString(i));
        }

        if (jsonObject.containsKey("pages")) {
            JSONArray pagesArr = jsonObject.getJSONArray("pages");
            fileShareData.pages = new ArrayList<>();
            for (int i = 0; i < pagesArr.size(); i++) {
                JSONObject pageObject = pagesArr.getJSONObject(i);
                PageData pageData = pageParaser.paraseObject(pageObject);
                if (pageData != null) {
                    fileShareData.pages.add(pageData);
                }
            }
        }
        return fileShareData;
    }

    /**
     * Without a page manager the plain clone is enough; with one, pages are rebuilt from the
     * manager's current FPage list, in its order, instead of from the stored pages field.
     */
    public FileShareData paraseFileShareData(FileShareData fileShareData) {
        if(fileShareData.pageManager == null){
            return fileShareData.clone();
        }
        List<FPage> fPageList = fileShareData.pageManager.getPageList();

        // Built field by field rather than through clone, so the copy's pageManager stays null.
        FileShareData copyFileShareData = new FileShareData();
        copyFileShareData.id = fileShareData.id;
        copyFileShareData.fileName = fileShareData.fileName;
        copyFileShareData.format = fileShareData.format;
        copyFileShareData.files = new ArrayList<>();
        copyFileShareData.files.addAll(fileShareData.files);
        copyFileShareData.icons = new ArrayList<>();
        copyFileShareData.icons.addAll(fileShareData.icons);
        copyFileShareData.http = fileShareData.http;
        copyFileShareData.owner = fileShareData.owner;
        copyFileShareData.pages = new ArrayList<>();
        for (int i = 0; i < fPageList.size(); i++) {
            FPage fPage = fPageList.get(i);
            PageData pageData = pageParaser.paraseFPageObjcetWithoutActionAndGraphic(fPage);
            if (pageData != null) {
                copyFileShareData.pages.add(pageData);
            }
        }
        return copyFileShareData;
    }

    /**
     * Same field mapping as paraseJSONObject, but read through Map.get with casts, so files, icons
     * and pages must already be fastjson JSONArrays and the scalar fields strings; a wrong type
     * throws ClassCastException.
     */
    private FileShareData paraseMapObject(Map<String, Object> map) {
        FileShareData fileShareData = new FileShareData();
        fileShareData.id = (String) map.get("id");
        fileShareData.owner = (String) map.get("owner");
        fileShareData.fileName = (String) map.get("fileName");
        fileShareData.format = (String) map.get("format");
        fileShareData.http = (String) map.get("http");

        JSONArray filesArr = (JSONArray) map.get("files");
        for (int i = 0; i < filesArr.size(); i++) {
            fileShareData.files.add(filesArr.getString(i));
        }

        JSONArray iconsArr = (JSONArray) map.get("icons");
        for (int i = 0; i < iconsArr.size(); i++) {
            fileShareData.icons.add(iconsArr.getString(i));
        }

        if (map.containsKey("pages")) {
            JSONArray pagesArr = (JSONArray) map.get("pages");
            fileShareData.pages = new ArrayList<>();
            for (int i = 0; i < pagesArr.size(); i++) {
                JSONObject pageObject = pagesArr.getJSONObject(i);
                PageData pageData = pageParaser.paraseObject(pageObject);
                if (pageData != null) {
                    fileShareData.pages.add(pageData);
                }
            }
        }
        return fileShareData;
    }
}
