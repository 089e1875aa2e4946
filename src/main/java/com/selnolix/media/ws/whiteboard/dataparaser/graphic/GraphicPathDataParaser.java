/*
 * Converts freehand path graphics into GraphicPathData records, from JSON or from a live
 * FGraphicPath. On the incoming route, the x and y of each point are scaled from 1920-based to
 * screen coordinates, while any third value is copied without scaling. On the outgoing route,
 * stroke size and matrix translation are scaled to 1920-based values, and the paint colour becomes
 * a hex string through ColorUtil. parase catches every exception, logs it and returns null, so a
 * single malformed field discards the whole graphic.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.graphic;

import android.graphics.Matrix;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicPathData;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.utils.ColorUtil;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;

public class GraphicPathDataParaser implements GraphicDataParaser {

    private final static String TAG = "GraphicPathDataParaser";

    @Override
    public GraphicData parase(Object pathJsonObjectOrGraphic) {
        try {
            if (pathJsonObjectOrGraphic instanceof JSONObject) {
                return paraseJsonObject((JSONObject) pathJsonObjectOrGraphic);
            } else if (pathJsonObjectOrGraphic instanceof FGraphic) {
                return paraseGraphicObject((FGraphic) pathJsonObjectOrGraphic);
            }
        } catch (Exception ex) {
            Log.e(TAG, "graphic path data parase failed:::::::");
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * id, pc, ps, delete, path and i are read unconditionally. points is always a non-null list,
     * even when the key is absent.
     */
    private GraphicData paraseJsonObject(JSONObject graphicData) {
        GraphicPathData graphic = new GraphicPathData();
        graphic.id = graphicData.getString("id");
        graphic.pc = graphicData.getString("pc");
        // this colour arrives with alpha last; store it with alpha first
        if ("#F8E71C59".equals(graphic.pc)) {
            graphic.pc = "#59F8E71C";
        }
        graphic.ps = graphicData.getInteger("ps");
        graphic.delete = graphicData.getInteger("delete");
        graphic.path = graphicData.getString("path");
        graphic.i = graphicData.getInteger("i");
        graphic.points = new ArrayList<float[]>();

        if (graphicData.containsKey("points")) {
            JSONArray points = graphicData.getJSONArray("points");
            for (int j = 0; j < points.size(); ++j) {
                JSONArray p = (JSONArray) points.get(j);
                // Each point array takes the length of its entry, so an empty entry yields an
                // empty array, and values beyond the third stay zero.
                float[] point = new float[p.size()];
                if (p.size() >= 1) {
                    // A null x or y fails the cast-and-unbox here; parase catches the failure and
                    // drops the whole graphic.
                    point[0] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(((java.lang.Float) p.getFloat(0)).floatValue());
                }
                if (p.size() >= 2) {
                    point[1] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(((java.lang.Float) p.getFloat(1)).floatValue());
                }
                if (p.size() >= 3) {
                    try {
                        // If reading the third value fails, for example because it is null, it
                        // falls back to 1.0 instead of dropping the graphic.
                        point[2] = java.lang.Float.valueOf(p.getFloat(2)).floatValue();
                    } catch (Exception e) {
                        point[2] = 1.0f;
                    }
                }
                graphic.points.add(point);
            }
        }

        // m stays null when absent. More than six values overrun the array, and parase then
        // returns null.
        if (graphicData.containsKey("m")) {
            JSONArray matrix = graphicData.getJSONArray("m");
            graphic.m = new float[6];
            for (int j = 0; j < matrix.size(); ++j) {
                graphic.m[j] = matrix.getFloat(j);
            }
        }
        // pt keeps its default unless the key is present.
        if (graphicData.containsKey("pt")) {
            graphic.pt = graphicData.getInteger("pt");
        }
        return graphic;
    }

    /**
     * Only FGraphicPath instances are converted; anything else returns null. The type code is
     * fixed at 0 on this route, and pt is 1 when the path uses the brush.
     */
    private GraphicData paraseGraphicObject(FGraphic graphicData) {
        if (graphicData instanceof FGraphicPath) {
            GraphicPathData graphic = new GraphicPathData();
            FGraphicPath graphicPath = (FGraphicPath) graphicData;
            graphic.delete = graphicData.isInvalidate() == true ? 1 : 0;
            graphic.id = graphicData.getId();
            // The scaled stroke is truncated toward zero by the int cast, so a scaled width of 3.9
            // is sent as 3.
            graphic.ps = (int) PointScaleUtil.screenStrokeTo1920Stroke(graphicPath.getStrokeSize());
            graphic.pc = ColorUtil.int2Hex(graphicPath.getPaintColor());
            graphic.t = 0;
            graphic.pt = graphicPath.isUseBrush() == true ? 1 : 0;
            graphic.points = GraphicPathData.graphicPathPoint2Array(graphicPath.getSourcePointList());

            // Scale and skew are copied unchanged, and only translation is rescaled to 1920-based
            // coordinates.
            Matrix drawMatrix = graphicPath.getTransformMatrix();
            float[] values = new float[9];
            drawMatrix.getValues(values);
            float[] matrix = new float[6];
            matrix[0] = values[Matrix.MSCALE_X];
            matrix[1] = values[Matrix.MSKEW_Y];
            matrix[2] = values[Matrix.MSKEW_X];
            matrix[3] = values[Matrix.MSCALE_Y];
            matrix[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(values[Matrix.MTRANS_X]);
            matrix[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(values[Matrix.MTRANS_Y]);
            graphic.m = matrix;
            return graphic;
        }
        return null;
    }
}
