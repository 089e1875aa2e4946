/*
 * Builds a WhiteboardData describing a whole board, from either a response Map or a live
 * FWhiteboard, and hands each page to a PageParaser. That PageParaser is held in a public field
 * and is either default-constructed or supplied. Map input copies address, board id, selected page
 * index, colours and a fastjson pages array. FWhiteboard input derives the background colour and
 * selected page from the board. Its pages use the trimmed conversion, so they carry header fields
 * and valid graphics but no actions.
 */
package com.selnolix.media.ws.whiteboard.dataparaser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.media.ws.whiteboard.data.WhiteboardData;
import com.selnolix.whiteboard.FWhiteboard;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.utils.ColorUtil;
import com.selnolix.whiteboard.view.drawable.FBackgroundDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WhiteboardParaser {

    public PageParaser pageParaser;

    public WhiteboardParaser(){
        pageParaser = new PageParaser();
    }


    public WhiteboardParaser(PageParaser pageParaser){
        this.pageParaser = pageParaser;
    }

    /**
     * The Map test comes first, and since fastjson's JSONObject implements Map, a JSONObject takes
     * the Map path. Null and any other type return null.
     */
    public WhiteboardData parase(Object obj){

        if(obj instanceof Map){
            return paraseMapObject((Map<String,Object>)obj);

        }else if(obj instanceof FWhiteboard){

            return paraseWhiteboardObject((FWhiteboard) obj);
        }
        return null;
    }

    private WhiteboardData paraseMapObject(Map<String,Object> rsp){
        WhiteboardData whiteboardData = new WhiteboardData();
        whiteboardData.address = (String) rsp.get("address");
        if(rsp.containsKey("iwbId")){
            // The cast needs an Integer value, or a ClassCastException is thrown; the "iwbId" key
            // is stored in the iwdId field.
            whiteboardData.iwdId = (Integer) rsp.get("iwbId");
        }
        whiteboardData.pageIndex = (Integer) rsp.get("pageIndex");
        whiteboardData.bgcolor = (String) rsp.get("bgcolor");
        whiteboardData.linecolor = (String) rsp.get("linecolor");
        if(rsp.containsKey("pages")) {
            // "pages" must be a fastjson JSONArray for this cast. When the key is absent, pages is
            // never assigned and keeps the WhiteboardData default.
            JSONArray pages = (JSONArray) rsp.get("pages");
            whiteboardData.pages = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                JSONObject pageObj = pages.getJSONObject(i);
                PageData pageData = pageParaser.paraseObject(pageObj);
                if(pageData != null) {
                    whiteboardData.pages.add(pageData);
                }
            }
        }
        return whiteboardData;
    }

    private WhiteboardData paraseWhiteboardObject(FWhiteboard whiteboard){
        WhiteboardData whiteboardData = new WhiteboardData();
        // The background drawable is cast to FBackgroundDrawable, and its grid colour int is
        // turned into a hex string. A live board has no address and marks its id as -1.
        whiteboardData.bgcolor = ColorUtil.int2Hex(((FBackgroundDrawable)whiteboard.getBackgroundDrawable()).getGridBackgroundColor());
        whiteboardData.address = "";
        whiteboardData.iwdId = -1;
        whiteboardData.pageIndex =whiteboard.getPageManager().getSelectedPage().getIndex();
        List<FPage> pageList = whiteboard.getPageManager().getPageList();
        whiteboardData.pages = new ArrayList<>();
        for(int i =0;i<pageList.size();i++){
            FPage fPage = pageList.get(i);
            // Actions and invalidated graphics are left out of every page taken from a live board.
            PageData pageData = pageParaser.paraseFPageObjcetWithoutActionAndGraphic(fPage);
            if(pageData != null) {
                whiteboardData.pages.add(pageData);
            }
        }
        return whiteboardData;
    }
}
