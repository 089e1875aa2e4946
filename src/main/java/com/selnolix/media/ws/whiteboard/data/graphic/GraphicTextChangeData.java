/*
 * Describes edits to a text graphic: lists of text and style changes per line, plus a length, a
 * size and a background string. The ints start at -1. loadBgColor turns bg into a color int and
 * treats null, empty or "transparent" as fully transparent white.
 */
package com.selnolix.media.ws.whiteboard.data.graphic;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class GraphicTextChangeData {
    public int textLength = -1;
    public String bg;
    public int w = -1;
    public int h = -1;

    public List<TxtChangeInfo> changeInfoList = new ArrayList<TxtChangeInfo>();
    public List<StyleChangeInfo> styleChangeInfoList = new ArrayList<StyleChangeInfo>();



    public static class TxtChangeInfo {
        /**
         * -1 is the starting value until a line index is set.
         */
        public int textLine = -1;
        public int changeState;
        public Object changeContent;
    }

    public static class StyleChangeInfo {
        public int textLine = -1;
        public int changeState;
        public Object changeContent;
    }

    //加载背景颜色
    public int loadBgColor() {
        // Null and empty values return here and never reach parseColor.
        if (bg == null || bg.equals("")) {
            return Color.parseColor("#00FFFFFF");
        }
        if(bg.equals("transparent")){
            return Color.parseColor("#00FFFFFF");
        }
        return Color.parseColor(bg);
    }
}
