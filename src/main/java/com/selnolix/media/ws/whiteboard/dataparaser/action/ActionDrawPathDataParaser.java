/*
 * Converts draw-path (stroke) actions in both directions. Wire data that arrives as a fastjson
 * JSONObject or as a generic Map becomes an ActionDrawPathData, and a local FActionDrawPath
 * becomes one for sending. parase picks the reader by the runtime type of its argument, and
 * returns null for any other type or when reading throws. Inbound point coordinates go through
 * PointScaleUtil.the1920Coordiate2ScreenCoordiate, while outbound points and stroke width go
 * through the screen-to-1920 helpers, so the two directions use opposite conversions. Each
 * outbound message carries at most one point, which is the action's last point.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import android.graphics.PointF;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDrawPathData;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDrawPath;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.utils.ColorUtil;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;
import java.util.Map;

public class ActionDrawPathDataParaser implements ActionDataParaser{
    private static final String TAG = "ActionDrawPathParaser";
    @Override
    public ActionData parase(Object object) {
        ActionData actionData = null;
        try {
            // fastjson's JSONObject is itself a Map, so this test must come before the Map test,
            // or JSON input would take the Map reader.
            if (object instanceof JSONObject)
                actionData = paraseJsonObject((JSONObject) object);
            else if (object instanceof Map) {
                actionData = paraseMapObject((Map<String, Object>) object);
            } else if (object instanceof FAction){
                actionData = paraseActionObject((FAction) object);
            }
        } catch (Exception e) {
            Log.e(TAG, "parase action drawpath got an exception:::::::");
            e.printStackTrace();
            return null;
        }
        return actionData;
    }

    /**
     * Reads only the header fields i, s and p, the gids list and the optional pt; no points or
     * brush values are taken from this form.
     */
    private ActionData paraseJsonObject(JSONObject jsonObject) {
        ActionDrawPathData actionData = new ActionDrawPathData();
        actionData.i = jsonObject.getString("i");
        actionData.s = jsonObject.getInteger("s");
        actionData.p = jsonObject.getInteger("p");
        // gids is always a list, left empty when the key is absent.
        actionData.gids = new ArrayList<String>();
        if (jsonObject.containsKey("gids")) {
            JSONArray jsonArrayGids = jsonObject.getJSONArray("gids");
            for (int i = 0; i < jsonArrayGids.size(); i++) {
                actionData.gids.add(jsonArrayGids.getString(i));
            }
        }
        if(jsonObject.containsKey("pt")){
            actionData.pt = jsonObject.getInteger("pt");
        }
        return actionData;
    }

    /**
     * Map form, which carries the full drawing payload. Each value is cast directly, so a value of
     * the wrong type throws and parase returns null.
     */
    private ActionData paraseMapObject(Map<String, Object> jsonObject) {
        ActionDrawPathData actionData = new ActionDrawPathData();
        actionData.i = (String) jsonObject.get("i");
        actionData.s = (Integer) jsonObject.get("s");
        actionData.p = (Integer) jsonObject.get("p");
        if(jsonObject.containsKey("iwb")) actionData.iwb = (Integer)jsonObject.get("iwb");
        // g is always a list, and it stays empty when the key is absent.
        actionData.g = new ArrayList<>();
        if (jsonObject.containsKey("g")) {
            JSONArray jsonArrayGraphics = (JSONArray) jsonObject.get("g");
            for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                actionData.g.add(jsonArrayGraphics.getString(i));
            }
        }
        if (jsonObject.containsKey("p")) {
            actionData.p = (Integer) jsonObject.get("p");
        }
        if(jsonObject.containsKey("gIndex")){
            actionData.gIndex = (Integer)jsonObject.get("gIndex");
        }
        // Brush parameters are copied as they arrive, and the only value rewritten is the one
        // literal color.
        actionData.b = new ArrayList<Object>();
        if (jsonObject.containsKey("b")) {
            JSONArray jsonArrayParams = (JSONArray) jsonObject.get("b");
            for (int i = 0; i < jsonArrayParams.size(); i++) {
                Object o = jsonArrayParams.get(i);
                // this color arrives as RGBA, convert it to ARGB
                if("#F8E71C59".equals(o))o = "#59F8E71C";
                actionData.b.add(o);
            }
        }
        // Each entry of c is itself an array. x and y are converted per point, and the list keeps
        // input order.
        actionData.c = new ArrayList<float[]>();
        if (jsonObject.containsKey("c")) {
            JSONArray jsonArrayPoints = (JSONArray) jsonObject.get("c");
            for (int i = 0; i < jsonArrayPoints.size(); i++) {
                JSONArray jsonArrayPoint = (JSONArray) jsonArrayPoints.get(i);
                float[] point = null;
               // With three or more values the entry is read as x, y and a pressure; any values
               // past the third are dropped.
               if(jsonArrayPoint.size()>=3){
                   point = new float[3];
                   point[0] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(jsonArrayPoint.getFloat(0));
                   point[1] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(jsonArrayPoint.getFloat(1));
                   // The pressure is stored without conversion. A null or non-numeric third value
                   // makes the read throw, and the point falls back to 1.0 instead of failing the
                   // whole message.
                   try {
                       point[2] = jsonArrayPoint.getFloat(2);
                   }catch (Exception e){
                       point[2] = 1.0f;
                   }
               }else {
                   // Two values give a plain x, y pair. An array with fewer than two values makes
                   // getFloat throw, which parase turns into a null result.
                   point = new float[]{
                           PointScaleUtil.the1920Coordiate2ScreenCoordiate(jsonArrayPoint.getFloat(0)),
                           PointScaleUtil.the1920Coordiate2ScreenCoordiate(jsonArrayPoint.getFloat(1))
                   };
               }

                actionData.c.add(point);
            }
        }
        if(jsonObject.containsKey("pt")){
            actionData.pt = (Integer)jsonObject.get("pt");
        }
        return actionData;
    }

    /**
     * Outbound path that builds the message for the action's current state s. It handles only
     * FActionDrawPath instances; any other action gives null.
     */
    private ActionData paraseActionObject(FAction action) {
        if(!(action instanceof FActionDrawPath)) return null;
        FActionDrawPath actionDrawPath = (FActionDrawPath) action;
        ActionDrawPathData actionData = new ActionDrawPathData();
        actionData.action = "draw";
        actionData.p = action.getPage().getIndex();
        actionData.i = action.getId();
        actionData.s = action.getState();
        // t is 0 for paths, whereas the picture parser sets 1.
        actionData.t = 0;
        // State 0 sends the brush settings (pt and b), the graphic's id in g, and the last point.
        if (actionData.s == 0) {
            FGraphicPath graphicPath = actionDrawPath.getDrawPathGraphic();

            // pt is 1 when the action uses a brush, and 0 otherwise.
            actionData.pt = actionDrawPath.isUseBrush()?1:0;

            actionData.b = new ArrayList<Object>();
            // b holds [stroke width, color hex]. The converted width is truncated to int, so 3.9
            // becomes 3.
            actionData.b.add((int)PointScaleUtil.screenStrokeTo1920Stroke(graphicPath.getStrokeSize()));
            actionData.b.add(ColorUtil.int2Hex(graphicPath.getPaintColor()));

            actionData.g = new ArrayList<String>();
            actionData.g.add(actionDrawPath.getDrawPathGraphic().getId());

            // Only the last recorded point is sent, converted with screenPointTo1920Point.
            GraphicPathPoint lastPoint = actionDrawPath.getLastPoint();
            PointF point = PointScaleUtil.screenPointTo1920Point(lastPoint.point);

            actionData.c = new ArrayList<float[]>();

            float[] arrPoint = null;
            // Without a pressure the point has two values, and with one it has three, which are
            // the two shapes paraseMapObject accepts on the way back.
            if(lastPoint.pressure==null) {
                arrPoint = new float[]{point.x, point.y};
            }else{
                arrPoint = new float[]{point.x, point.y,lastPoint.pressure};
            }

            actionData.c.add(arrPoint);
        } else if (actionData.s == 1) {
            // State 1 carries only the newest point.
            GraphicPathPoint lastPoint = actionDrawPath.getLastPoint();
            PointF point = PointScaleUtil.screenPointTo1920Point(lastPoint.point);
            float[] arrPoint = null;
            if(lastPoint.pressure==null) {
                arrPoint = new float[]{point.x, point.y};
            }else{
                arrPoint = new float[]{point.x, point.y,lastPoint.pressure};
            }


            actionData.c = new ArrayList<float[]>();
            actionData.c.add(arrPoint);
        } else if (actionData.s == 2) {
            // State 2 repeats the brush and the last point, and names the graphic in gids rather
            // than in g.
            FGraphicPath graphicPath = actionDrawPath.getDrawPathGraphic();

            actionData.gids = new ArrayList<String>();
            actionData.gids.add(actionDrawPath.getDrawPathGraphic().getId());

            actionData.b = new ArrayList<Object>();
            actionData.b.add((int)PointScaleUtil.screenStrokeTo1920Stroke(graphicPath.getStrokeSize()));
            actionData.b.add(ColorUtil.int2Hex(graphicPath.getPaintColor()));

            GraphicPathPoint lastPoint = actionDrawPath.getLastPoint();
            PointF point = PointScaleUtil.screenPointTo1920Point(lastPoint.point);

            float[] arrPoint = null;
            if(lastPoint.pressure==null) {
                arrPoint = new float[]{point.x, point.y};
            }else{
                arrPoint = new float[]{point.x, point.y,lastPoint.pressure};
            }

            actionData.c = new ArrayList<float[]>();
            actionData.c.add(arrPoint);

        } else if (actionData.s == 3){
            // States 3 and 4 carry only the header fields set above.
            return actionData;
        } else if(actionData.s == 4){
            return actionData;
        }

        // Any other state value also returns just the header.
        return actionData;
    }

}
