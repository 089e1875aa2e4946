/*
 * Holds one shared file's metadata, its file and icon name lists and its page data; the parsers
 * fill the public fields, and loadedPages later turns the stored pages into a page manager.
 */
package com.selnolix.media.ws.fileshare.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.utils.WhiteboardLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件共享数据
 */
public class FileShareData {
    public String id;
    public String owner;
    public String format;
    public String fileName;
    public List<String> files = new ArrayList<>();  //文件名
    public List<String> icons = new ArrayList<>();
    public String http;
    public List<PageData> pages;
    /**
     * Kept out of JSON output, so serialized data carries the pages list but not the manager built
     * from it.
     */
    @JSONField(serialize = false)
    public FPageManager pageManager;



    public void clearPages(){
    }

    @Override
    public FileShareData clone() {
        // The copy gets its own lists, so adding to or removing from them leaves the source
        // intact, but the PageData entries are shared and pageManager stays null.
        FileShareData other = new FileShareData();
        other.id = this.id;
        other.owner = this.owner;
        other.format = this.format;
        other.fileName = this.fileName;
        other.http = this.http;
        other.files = new ArrayList<>();
        other.files.addAll(this.files);
        other.icons = new ArrayList<>();
        other.icons.addAll(this.icons);
        other.pages = new ArrayList<>();
        other.pages.addAll(this.pages);
        return other;
    }

    public void loadedPages(){
        // Builds only once; later calls keep the first manager even if pages has changed since.
        if(pageManager == null){
            pageManager = new FPageManager(id,true);
            for (int i = 0; i < pages.size(); i++) {
                PageData pageData = pages.get(i);
                WhiteboardLoaderUtil.pageData2Page(pageData,pageManager).getBitmapDrawable().setIs2Center(true);
            }
        }
    }
}
