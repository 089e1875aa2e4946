/*
 * Converts a rectangle-erasure action into an ActionRectErasureData record, from a JSONObject, a
 * plain Map or a live FActionRectErasure. The record carries the ids of deleted graphics (dgid)
 * and the graphics the erasure created (ag); the created graphics are parsed through a
 * GraphicDataParaserProxy that this instance owns and reuses. On outgoing START and DOING states
 * only the latest pointer point is sent in c. In every other state the deleted ids and created
 * graphics are sent instead. Points in c are scaled between screen and 1920-based coordinates, and
 * there is no exception handling here, so failed casts propagate to the caller.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import android.graphics.PointF;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionRectErasureData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;
import com.selnolix.media.ws.whiteboard.dataparaser.graphic.GraphicDataParaserProxy;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionRectErasure;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FActionRectErasureDataParaser implements ActionDataParaser {

    /**
     * Created once in the constructor and shared by all three routes to parse created graphics.
     */
    private GraphicDataParaserProxy graphicDataParaserProxy;

    public FActionRectErasureDataParaser() {
        graphicDataParaserProxy = new GraphicDataParaserProxy();
    }

    /**
     * JSONObject must be tested before Map because fastjson's JSONObject is itself a Map. Unknown
     * input types, including null, return null.
     */
    @Override
    public ActionData parase(Object actionJsonMapOrAction) {
        if (actionJsonMapOrAction instanceof JSONObject) {
            return paraseJSONObject((JSONObject) actionJsonMapOrAction);
        } else if (actionJsonMapOrAction instanceof FAction) {
            return paraseActionObject((FAction) actionJsonMapOrAction);
        } else if (actionJsonMapOrAction instanceof Map) {
            return paraseMapObject((Map<String, Object>) actionJsonMapOrAction);
        }
        return null;
    }

    /**
     * This route fills agid, which is always a non-null list and may be empty, but it never reads
     * "c". dgid and ag stay null when their keys are missing.
     */
    public ActionData paraseJSONObject(JSONObject action) {
        ActionRectErasureData data = new ActionRectErasureData();
        data.i = action.getString("i");
        data.s = action.getInteger("s");
        data.p = action.getInteger("p");

        data.agid = new ArrayList<String>();
        if (action.containsKey("agid")) {
            JSONArray array = action.getJSONArray("agid");
            for (int i = 0; i < array.size(); ++i) {
                String gid = array.getString(i);
                data.agid.add(gid);
            }
        }

        if (action.containsKey("dgid")) {
            JSONArray array = action.getJSONArray("dgid");
            data.dgid = new ArrayList<String>();
            for (int i = 0; i < array.size(); ++i) {
                String gid = array.getString(i);
                data.dgid.add(gid);
            }
        }

        if (action.containsKey("ag")) {
            JSONArray ags = (JSONArray) action.get("ag");
            data.ag = new ArrayList<GraphicData>();
            for (int i = 0; i < ags.size(); ++i) {
                // Each "ag" element must be a JSON object. The proxy returns null for an unknown
                // type code, so ag may contain null entries.
                GraphicData ag = graphicDataParaserProxy.parase(ags.getJSONObject(i));
                data.ag.add(ag);
            }
        }
        return data;
    }

    /**
     * This route never reads "agid", but unlike the JSONObject route it decodes the "c" points.
     */
    public ActionData paraseMapObject(Map<String, Object> action) {
        ActionRectErasureData data = new ActionRectErasureData();
        data.i = (String) action.get("i");

        data.s = (Integer) action.get("s");

        data.p = (Integer) action.get("p");

        if (action.containsKey("dgid")) {
            JSONArray array = (JSONArray) action.get("dgid");
            data.dgid = new ArrayList<String>();
            for (int i = 0; i < array.size(); ++i) {
                String gid = array.getString(i);
                data.dgid.add(gid);
            }
        }

        if (action.containsKey("ag")) {
            JSONArray ags = (JSONArray) action.get("ag");
            data.ag = new ArrayList<GraphicData>();
            for (int i = 0; i < ags.size(); ++i) {
                GraphicData ag = graphicDataParaserProxy.parase(ags.getJSONObject(i));
                data.ag.add(ag);
            }
        }

        // Each point entry must hold at least two numbers; only the first two are read, and both
        // are scaled from 1920-based to screen coordinates.
        if (action.containsKey("c")) {
            data.c = new ArrayList<float[]>();
            JSONArray points = (JSONArray) action.get("c");
            for (int i = 0; i < points.size(); ++i) {
                JSONArray point = (JSONArray) points.get(i);
                float[] p = new float[2];
                p[0] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(point.getFloat(0));
                p[1] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(point.getFloat(1));
                data.c.add(p);
            }
        }

        return data;
    }

    /**
     * The cast throws for any action that is not an FActionRectErasure, and since parase has no
     * catch, the exception reaches the caller.
     */
    public ActionData paraseActionObject(FAction actionObject) {
        FActionRectErasure actionRectErasure = (FActionRectErasure) actionObject;
        ActionRectErasureData action = new ActionRectErasureData();

        action.action = "rerasure";
        action.p = actionObject.getPage().getIndex();
        action.i = actionObject.getId();

        action.s = actionObject.getState();

        // START and DOING send one point, the last move point converted to 1920-based coordinates.
        // Every other state, not only FINISH, takes the else branch and sends the erasure's
        // results.
        if (actionObject.getState() == FActionState.FSTATE_START || actionObject.getState() == FActionState.FSTATE_DOING) {
            PointF point = PointScaleUtil.screenPointTo1920Point(actionRectErasure.getLastMovePoint());
            action.c = new ArrayList<float[]>();
            float[] p = new float[]{point.x, point.y};
            action.c.add(p);
        } else {
            List<FGraphic> deletedGraphicList = actionRectErasure.getDeletedGraphicList();
            action.dgid = new ArrayList<String>();
            for (int j = 0; j < deletedGraphicList.size(); ++j) {
                FGraphic deletedGraphic = deletedGraphicList.get(j);
                action.dgid.add(deletedGraphic.getId());
            }
            List<FGraphic> createdGraphicList = actionRectErasure.getCreatedGraphicList();
            action.ag = new ArrayList<GraphicData>();
            for (int i = 0; i < createdGraphicList.size(); ++i) {
                FGraphic g = createdGraphicList.get(i);
                // The proxy yields null for graphics that are not path, picture or text, so ag can
                // contain null entries.
                GraphicData ag = graphicDataParaserProxy.parase(g);
                action.ag.add(ag);
            }
        }
        return action;
    }
}
