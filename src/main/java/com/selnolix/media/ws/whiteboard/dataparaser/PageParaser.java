/*
 * Converts one whiteboard page into a PageData holding the page settings, a list of graphics and
 * an operation queue, from either a fastjson JSONObject or a live FPage. Each graphic and action
 * is handed to a GraphicDataParaser and an ActionDataParaser. These default to the proxy
 * implementations, or the second constructor can supply its own. paraseObject picks a path by
 * runtime type. The JSON path reads each optional key only when it is present. The FPage paths
 * read the page, its bitmap drawable and its graphic and action managers. The trimmed FPage
 * variant also skips invalidated graphics and leaves optQue unset.
 */
package com.selnolix.media.ws.whiteboard.dataparaser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;
import com.selnolix.media.ws.whiteboard.dataparaser.action.ActionDataParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.action.ActionDataParaserProxy;
import com.selnolix.media.ws.whiteboard.dataparaser.graphic.GraphicDataParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.graphic.GraphicDataParaserProxy;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.page.FPage;

import java.util.ArrayList;
import java.util.List;

public class PageParaser {

    private ActionDataParaser actionDataParaser;
    private GraphicDataParaser graphicDataParaser;

    public PageParaser(){
        actionDataParaser = new ActionDataParaserProxy();
        graphicDataParaser = new GraphicDataParaserProxy();
    }


    public PageParaser(ActionDataParaser actionDataParaser, GraphicDataParaser graphicDataParaser){
        this.actionDataParaser = actionDataParaser;
        this.graphicDataParaser = graphicDataParaser;
    }


    /**
     * Any other type, including null (instanceof is false for null), returns null rather than
     * throwing.
     */
    public PageData paraseObject(Object obj){
        if(obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) obj;
            return paraseJSONObject(jsonObj);
        }else if(obj instanceof FPage){
            FPage fpage = (FPage)obj;
            return paraseFPageObject(fpage);

        }else{
            return null;
        }
    }



    public PageData paraseJSONObject(JSONObject jsonObj){
        PageData pageData = new PageData();
        // index is the only page key read without a containsKey check, so the input is expected to
        // carry it; every other key below keeps the PageData default when absent.
        pageData.index = jsonObj.getInteger("index");
        if(jsonObj.containsKey("optIndex")){
            pageData.optIndex = jsonObj.getInteger("optIndex");
        }
        if(jsonObj.containsKey("name")){
            pageData.name = jsonObj.getString("name");
        }
        if(jsonObj.containsKey("bgImg")){
            pageData.bgImg = jsonObj.getString("bgImg");
        }
        if(jsonObj.containsKey("iwb")){
            pageData.iwb = jsonObj.getInteger("iwb");
        }
        if(jsonObj.containsKey("bgImgRotate")){
            pageData.bgImgRotate = jsonObj.getInteger("bgImgRotate");
        }
        if(jsonObj.containsKey("layoutType")){
            pageData.layoutType = jsonObj.getString("layoutType");
        }

        if(jsonObj.containsKey("scaleFactor")){
            pageData.scaleFactor = jsonObj.getFloat("scaleFactor");
        }

        // graphics is always set to a list, so a page without a "graphics" key comes back with an
        // empty list, not null. Each element goes to the graphic parser as-is, and its result is
        // added even when it is null.
        pageData.graphics = new ArrayList<GraphicData>();
        if(jsonObj.containsKey("graphics")) {
            JSONArray graphics = jsonObj.getJSONArray("graphics");
            for (int i = 0; i < graphics.size(); i++) {
                Object graphicObj = graphics.get(i);
                GraphicData graphicData = graphicDataParaser.parase(graphicObj);
                pageData.graphics.add(graphicData);
            }
        }

        pageData.optQue = new ArrayList<ActionData>();
        // Entries the action parser returns null for, such as an unknown action name, are dropped,
        // so optQue can be shorter than the source array.
        if(jsonObj.containsKey("optQue")) {
            JSONArray optQue = jsonObj.getJSONArray("optQue");
            for (int i = 0; i < optQue.size(); i++) {
                Object optObj = optQue.get(i);
                ActionData actionData = actionDataParaser.parase(optObj);
                if(actionData != null ) {
                    pageData.optQue.add(actionData);
                }
            }
        }
        return pageData;
    }


    /**
     * A full snapshot of a live page. optIndex comes from the action manager's current active
     * action index, and name is always the same fixed literal.
     */
    public PageData paraseFPageObject(FPage fpage){

        PageData pageData = new PageData();
        pageData.index = fpage.getIndex();
        pageData.optIndex = fpage.getActionManager().getCurrentActiveActionIndex();
        pageData.name = "bbbb";
        pageData.graphics = new ArrayList<>();
        pageData.bgImg =fpage.getBitmapDrawable().getBitmapUrl();
        pageData.bgImgRotate = fpage.getBitmapDrawable().getRotate();
        pageData.scaleFactor = fpage.getPanelScale();
        List<FGraphic> fGraphicList = fpage.getGraphicManager().getGraphics();
        for(int i=0;i<fGraphicList.size();i++){
            FGraphic fGraphic = fGraphicList.get(i);
            GraphicData graphicData = graphicDataParaser.parase(fGraphic);
            if(graphicData != null) {
                // i records the graphic's position in the page's list and counts entries that
                // converted to null, so indices can have gaps. For example, if graphic 1 of three
                // yields null, the results carry i=0 and i=2.
                graphicData.i = i;
                pageData.graphics.add(graphicData);
            }
        }
        List<FAction> acList = fpage.getActionManager().getActions();
        pageData.optQue = new ArrayList<>();
        for(int i =0; i < acList.size();i++){
            FAction fAction = acList.get(i);
            // The proxy chooses a parser by action type; unsupported types, or states a parser
            // rejects, come back null and are left out.
            ActionData actionData = actionDataParaser.parase(fAction);
            if(actionData != null) {
                pageData.optQue.add(actionData);
            }
        }
        return pageData;

    }

    /**
     * Same header fields as paraseFPageObject, but no action queue is built, so optQue is never
     * assigned here.
     */
    public PageData paraseFPageObjcetWithoutActionAndGraphic(FPage fpage) {
        PageData pageData = new PageData();
        pageData.index = fpage.getIndex();
        pageData.optIndex = fpage.getActionManager().getCurrentActiveActionIndex();
        pageData.name = "bbbb";
        pageData.graphics = new ArrayList();
        pageData.bgImg = fpage.getBitmapDrawable().getBitmapUrl();
        pageData.bgImgRotate = fpage.getBitmapDrawable().getRotate();
        pageData.scaleFactor = fpage.getPanelScale();
        List<FGraphic> fGraphicList = fpage.getGraphicManager().getGraphics();
        for(int i = 0; i < fGraphicList.size(); ++i) {
            FGraphic fGraphic = (FGraphic)fGraphicList.get(i);
            // Graphics whose isInvalidate() is true are skipped before conversion. i still comes
            // from the list position, so skipped graphics leave gaps.
            if (!fGraphic.isInvalidate()) {
                GraphicData graphicData = graphicDataParaser.parase(fGraphic);
                if (graphicData != null) {
                    graphicData.i = i;
                    pageData.graphics.add(graphicData);
                }
            }
        }

        return pageData;
    }
}
