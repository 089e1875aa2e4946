/*
 * Rebuilds a whiteboard from saved JSON. loadLocalWhiteboard reads a file, wires a page parser
 * built from action and graphic parser proxies into a whiteboard parser, and hands the resulting
 * WhiteboardData to doingWithEnterWhiteboard. That method empties the page manager and recreates
 * every page. Each page is built by pageData2Page, which converts all graphics first and then the
 * action queue, because each action finds its graphics by id in the page's graphic manager. Data
 * types with no matching branch, and draw actions whose graphic is missing, come back as null and
 * are skipped.
 */
package com.selnolix.whiteboard.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.media.ws.whiteboard.data.WhiteboardData;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDeleteData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDrawPathData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDrawPicData;
import com.selnolix.media.ws.whiteboard.data.action.ActionRectErasureData;
import com.selnolix.media.ws.whiteboard.data.action.ActionTransformData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicPathData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicPicData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicTextData;
import com.selnolix.media.ws.whiteboard.dataparaser.PageParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.WhiteboardParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.action.ActionDataParaserProxy;
import com.selnolix.media.ws.whiteboard.dataparaser.graphic.GraphicDataParaserProxy;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDelete;
import com.selnolix.whiteboard.action.FActionDrawPath;
import com.selnolix.whiteboard.action.FActionDrawPic;
import com.selnolix.whiteboard.action.FActionRectErasure;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.action.FActionTransform;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.graphical.FGraphicText;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.remote.GlobalDatas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WhiteboardLoaderUtil {
    private static final String TAG = "WhiteboardLoaderUtil";
    /**
     * Returns false when the file reads as empty or parsing gives no data, and true otherwise,
     * even if building the pages threw.
     */
    public static boolean loadLocalWhiteboard(FPageManager fPageManager, String filePath) {
        WhiteboardParaser paraser;
        ActionDataParaserProxy actionDataParaserProxy = new ActionDataParaserProxy();
        GraphicDataParaserProxy graphicDataParaserProxy = new GraphicDataParaserProxy();
        PageParaser pageParaser = new PageParaser(actionDataParaserProxy, graphicDataParaserProxy);
        paraser = new WhiteboardParaser(pageParaser);
        String whiteboardJson = paraseFile(filePath);
        // paraseFile returns "" for a missing or unreadable file, so this check covers read
        // failures as well as an empty file.
        if(whiteboardJson.equals("")) return false;
        JSONObject jsonObject = JSON.parseObject(whiteboardJson);
        WhiteboardData whiteboardData = paraser.parase(jsonObject);
        if(whiteboardData == null) return false;
        // Errors while building pages are only logged, which leaves the manager holding whatever
        // pages were built before the failure.
        try {
            doingWithEnterWhiteboard(fPageManager, whiteboardData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  true;
    }

    private static String paraseFile(String filePath) {
        String res = "";
        File file = new File(filePath);
        // Try-with-resources closes the stream; the content is read with one read call into a
        // buffer sized by available() and decoded with the platform default charset.
        try (FileInputStream fin = new FileInputStream(file)) {
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     *  处理进入白板的事情(拆分白板数据，生成每一页，和每一页的Acion，Graphic)
     */
    public static void doingWithEnterWhiteboard(FPageManager fPageManager, WhiteboardData whiteboardData) {
        doingWithEnterWhiteboard(fPageManager, whiteboardData, false);
    }
    /**
     * isRedraw adds a reload of each page after it is built; the short overload passes false.
     */
    public static void doingWithEnterWhiteboard(FPageManager fPageManager, WhiteboardData whiteboardData, boolean isRedraw) {

        // Clearing first means that entering a whiteboard replaces all existing pages instead of
        // adding to them.
        fPageManager.clear();
        // Records the whiteboard's id in the global conference data before any page is built.
        GlobalDatas.getInstance().conference.iwbData.selfId = whiteboardData.iwdId;

        for (int i = 0; i < whiteboardData.pages.size(); i++) {
            PageData pageData = whiteboardData.pages.get(i);
            // Null page entries, and pages that fail to build, are skipped without stopping the
            // loop.
            if(pageData == null) continue;
            FPage page = pageData2Page(pageData, fPageManager);
            if (page == null) {
                continue;
            }
            if(isRedraw) {
                page.reload();
            }
            // optIndex is applied after pageData2Page has added the whole action queue, so the
            // index refers to actions that already exist.
            page.getActionManager().setCurrentActiveAction(pageData.optIndex);
        }
        // Selection happens once, after all pages exist, using the page index from the data.
        fPageManager.selectPageById(whiteboardData.pageIndex, false);
    }

    /**
     *  通过PageData生成FPage
     */
    public static FPage pageData2Page(PageData pageData, FPageManager fPageManager) {
        // With a manager, the page is created there under the data's index; without one, a
        // standalone page gets the current time in milliseconds as its id.
        FPage page;
        if(fPageManager != null) {
            page = fPageManager.newPageById(pageData.index, true);
        }else {
            page = new FPage("" + System.currentTimeMillis());
        }

        // Background settings are applied only when present: a null layout type, a null or empty
        // image, or a negative rotation leaves the page's defaults in place.
        if (pageData.layoutType != null) {
            page.getBitmapDrawable().setLayoutType(pageData.layoutType);
        }
        if (pageData.bgImg != null && !pageData.bgImg.equals("")) {
            page.getBitmapDrawable().setBitmapUrl(pageData.bgImg);
        }

        if (pageData.bgImgRotate >= 0) {
            page.getBitmapDrawable().setRotate(pageData.bgImgRotate);
        }

        page.updatePanelScale(pageData.scaleFactor);
        // Graphics go in before actions so that the lookups in actionData2Action can find them.
        for (int i = 0; i < pageData.graphics.size(); i++) {
            GraphicData graphicData = pageData.graphics.get(i);
            if (graphicData == null) continue;
            FGraphic graphic = graphicData2Graphic(graphicData);
            if (graphic == null) continue;
            // Picture graphics also need the page and both URLs; the local URL is loaded when it
            // is set, and otherwise field a is used.
            if (graphic instanceof FGraphicPic) {
                GraphicPicData graphicPicData = (GraphicPicData) graphicData;
                FGraphicPic fGraphicPic = (FGraphicPic)graphic;
                fGraphicPic.attachPage(page);
                fGraphicPic.setLocalUrl(graphicPicData.lurl);
                fGraphicPic.setRemoteUrl(graphicPicData.rurl);
                if (graphicPicData.lurl == null || graphicPicData.lurl.equals("")) {
                    fGraphicPic.setUrl(graphicPicData.a, true);
                } else {
                    fGraphicPic.setUrl(graphicPicData.lurl, true);
                }
            }
            // Each graphic is placed at the position given by its i field rather than appended.
            page.getGraphicManager().push2Index(graphic, graphicData.i);
        }
        for (int i = 0; i < pageData.optQue.size(); i++) {
            ActionData actionData = pageData.optQue.get(i);
            if (actionData == null) continue;
            FAction action = actionData2Action(page, actionData);
            // Actions that can't be built, such as a draw action whose graphic was not found, are
            // left out of the queue.
            if (action == null) continue;
            page.getActionManager().addAction(action);
        }

        return page;
    }

    /**
     *  由GraphicData生成Graphic
     */
    public static FGraphic graphicData2Graphic(GraphicData data) {
        // Returns null for any GraphicData subclass other than path, picture and text.
        FGraphic graphic = null;
        if(data instanceof GraphicPathData) {
            GraphicPathData graphicPathData = (GraphicPathData) data;
            FGraphicPath fGraphicPath = new FGraphicPath(graphicPathData.id);
            // A positive pt turns the brush on and a positive delete marks the graphic invalid; 0
            // or a negative value leaves both off.
            fGraphicPath.setUseBrush(graphicPathData.pt > 0);
            fGraphicPath.setStrokeSize(graphicPathData.loadPaintSize());
            fGraphicPath.setPaintColor(graphicPathData.loadPaintColor());
            fGraphicPath.setPointList(graphicPathData.loadGraphicPathPoints());
            fGraphicPath.setInvalidate(data.delete > 0);
            fGraphicPath.setTransform(graphicPathData.loadMatrix());
            graphic = fGraphicPath;
        } else if (data instanceof GraphicPicData) {
            GraphicPicData graphicPicData = (GraphicPicData) data;
            FGraphicPic fGraphicPic = new FGraphicPic(graphicPicData.id);
            // Picture graphics get only their id, delete flag and transform here; pageData2Page
            // sets their page and URLs.
            fGraphicPic.setInvalidate(data.delete > 0);
            fGraphicPic.setTransform(graphicPicData.loadMatrix());
            graphic = fGraphicPic;
        } else if(data instanceof GraphicTextData) {
            GraphicTextData graphicTextData = (GraphicTextData) data;
            FGraphicText fGraphicText = new FGraphicText(graphicTextData.id);
            fGraphicText.setInvalidate(graphicTextData.delete > 0);
            fGraphicText.setTransform(graphicTextData.loadMatrix());
            // The text graphic also keeps the whole data object.
            fGraphicText.setGraphicData(graphicTextData);

            graphic = fGraphicText;
        }

        return graphic;
    }

    /**
     *  由ActionData生成Action
     */
    public static FAction actionData2Action(FPage fPage, ActionData data) {
        // Returns null for an unknown data type, or when the first graphic id of a draw-path or
        // draw-picture action does not resolve on the page.
        FAction action = null;
        if (data instanceof ActionDrawPathData) {
            ActionDrawPathData actionDrawPathData = (ActionDrawPathData) data;
            FActionDrawPath path = new FActionDrawPath(data.i, fPage);
            path.setIsOpenBrush(actionDrawPathData.pt > 0);
            path.setState(data.s);
            // Only the first id in gids is used, and that graphic must already be on the page.
            FGraphic fGraphic = fPage.getGraphicManager().getGraphic(actionDrawPathData.gids.get(0));
            if(fGraphic == null) return null;
            path.attachGraphic(fGraphic);
            path.change2RemoteAction();
            action = path;
        } else if (data instanceof ActionTransformData) {
            ActionTransformData actionTransformData = (ActionTransformData) data;
            FActionTransform transform = new FActionTransform(actionTransformData.i, fPage);
            transform.change2RemoteAction();
            transform.setState(data.s);
            List<FGraphic> selectedGraphic = new ArrayList<>();
            // When g is null, no selection is set at all; ids that don't resolve are dropped from
            // the selection.
            if (actionTransformData.g != null) {
                for (int i = 0; i < actionTransformData.g.size(); i++) {
                    String id = actionTransformData.g.get(i);
                    FGraphic fGraphic = fPage.getGraphicManager().getGraphic(id);
                    if (fGraphic != null) {
                        selectedGraphic.add(fGraphic);
                    }
                }
                transform.setSelectedGraphic(selectedGraphic);
            }
            // The total matrix is loaded only when m is present.
            if (actionTransformData.m != null) {
                transform.setTotalMatrix(actionTransformData.loadMatrix());
            }
            action = transform;
        } else if (data instanceof ActionDeleteData) {
            ActionDeleteData actionDeleteData = (ActionDeleteData) data;
            FActionDelete delete = new FActionDelete(actionDeleteData.i, fPage);
            delete.change2RemoteAction();
            delete.setState(data.s);
            List<FGraphic> graphics = new ArrayList<>();
            // As with transforms, unresolved ids are dropped and a null g leaves the selection
            // unset.
            if (actionDeleteData.g != null) {
                for (int i = 0; i < actionDeleteData.g.size(); i++) {
                    String id = actionDeleteData.g.get(i);
                    FGraphic fGraphic = fPage.getGraphicManager().getGraphic(id);
                    if (fGraphic != null) {
                        graphics.add(fGraphic);
                    }
                }
                delete.setSelectedGraphics(graphics);
            }
            action = delete;
        } else if (data instanceof ActionDrawPicData) {
            ActionDrawPicData actionDrawPathData = (ActionDrawPicData) data;
            FActionDrawPic path = new FActionDrawPic(actionDrawPathData.i, fPage);
            path.change2RemoteAction();
            // The state is always set to finished, whatever state the data holds.
            path.setState(FActionState.FSTATE_FINISH);
            // The graphic is cast to FGraphicPic, so the first id in g must name a picture
            // graphic.
            FGraphicPic fGraphic = (FGraphicPic) fPage.getGraphicManager().getGraphic(actionDrawPathData.g.get(0));
            if(fGraphic == null) return null;
            path.attachGraphicPic(fGraphic);
            path.setBitmapSize(actionDrawPathData.width, actionDrawPathData.height);
            action = path;
        } else if(data instanceof ActionRectErasureData) {
            ActionRectErasureData actionRectErasureData = (ActionRectErasureData) data;
            FActionRectErasure rectErasure = new FActionRectErasure(actionRectErasureData.i, fPage);
            List<FGraphic> removeGraphic = new ArrayList<>();

            // Each graphic listed in dgid is marked invalid; an id that doesn't resolve still adds
            // a null entry to the deleted list.
            if (actionRectErasureData.dgid != null) {
                for (int i = 0; i < actionRectErasureData.dgid.size(); i++) {
                    String id = actionRectErasureData.dgid.get(i);
                    FGraphic fGraphic = fPage.getGraphicManager().getGraphic(id);
                    if(fGraphic != null) {
                        fGraphic.setInvalidate(true);
                    }
                    removeGraphic.add(fGraphic);
                }
            }
            rectErasure.setDeletedGraphicList(removeGraphic);
            List<FGraphic> addgraphics = new ArrayList<>();
            if (actionRectErasureData.ag != null) {
                for (int i = 0; i < actionRectErasureData.ag.size(); i++) {
                    GraphicData graphicData = actionRectErasureData.ag.get(i);
                    // Only path graphics are taken from ag, and they are looked up by id on the
                    // page rather than created here.
                    if(! (graphicData instanceof  GraphicPathData)) continue;
                    FGraphic fGraphic = fPage.getGraphicManager().getGraphic(graphicData.id);
                    addgraphics.add(fGraphic);
                }
            }
            rectErasure.setAddedGraphicList(addgraphics);
            action = rectErasure;
        }
        return action;
    }
}
