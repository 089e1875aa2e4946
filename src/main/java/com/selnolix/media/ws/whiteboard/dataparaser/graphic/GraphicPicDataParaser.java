/*
 * Converts picture graphics into GraphicPicData records, from JSON or from a live FGraphicPic,
 * carrying an address (a), optional local and remote URLs, and a six-float matrix. Empty or null
 * URLs from JSON are treated as absent. On the outgoing route, a non-empty remote URL replaces the
 * address. There is no exception handling here, so parsing failures reach the caller.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.graphic;

import android.graphics.Matrix;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicPicData;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.utils.PointScaleUtil;

public class GraphicPicDataParaser implements GraphicDataParaser {

    @Override
    public GraphicData parase(Object picJsonObjectOrGraphic) {
        if (picJsonObjectOrGraphic instanceof JSONObject) {
            return paraseJSONObject((JSONObject) picJsonObjectOrGraphic);
        } else if (picJsonObjectOrGraphic instanceof FGraphic) {
            return paraseGraphicObject((FGraphic) picJsonObjectOrGraphic);
        }
        return null;
    }

    /**
     * id, delete, i and a are read unconditionally. The matrix stays null when "m" is absent.
     */
    private GraphicData paraseJSONObject(JSONObject graphicData) {
        GraphicPicData graphic = new GraphicPicData();
        graphic.id = graphicData.getString("id");
        graphic.delete = graphicData.getInteger("delete");
        graphic.i = graphicData.getInteger("i");
        graphic.a = graphicData.getString("a");
        // An empty or null URL leaves lurl at its default, so consumers never receive an empty
        // string from this route.
        if (graphicData.containsKey("lurl")) {
            String lurl = graphicData.getString("lurl");
            if (lurl != null && !lurl.equals("")) {
                graphic.lurl = lurl;
            }
        }

        if (graphicData.containsKey("rurl")) {
            String rurl = graphicData.getString("rurl");
            if (rurl != null && !rurl.equals("")) {
                graphic.rurl = rurl;
            }
        }
        if (graphicData.containsKey("m")) {
            JSONArray matrix = graphicData.getJSONArray("m");
            graphic.m = new float[6];
            for (int j = 0; j < matrix.size(); j++) {
                // More than six matrix values overrun the array; fewer than six leave the
                // remaining slots at zero.
                graphic.m[j] = matrix.getFloat(j);
            }
        }
        return graphic;
    }

    /**
     * Anything other than an FGraphicPic returns null; the type code is fixed at 1 for pictures.
     */
    private GraphicData paraseGraphicObject(FGraphic graphicData) {
        GraphicPicData graphicPicData = new GraphicPicData();

        if (graphicData instanceof FGraphicPic) {
            FGraphicPic graphicPic = (FGraphicPic) graphicData;

            graphicPicData.delete = graphicPic.isInvalidate() == true ? 1 : 0;
            graphicPicData.id = graphicPic.getId();
            graphicPicData.t = 1;

            graphicPicData.a = graphicPic.getUrl();
            graphicPicData.lurl = graphicPic.getLocalUrl();
            graphicPicData.rurl = graphicPic.getRemoteUrl();
            // A non-empty remote URL overrides the address. With url "x" and an empty rurl, a
            // stays "x"; with rurl "y", a becomes "y".
            if(graphicPicData.rurl != null && ! graphicPicData.rurl.equals("")) {
                graphicPicData.a = graphicPicData.rurl;
            }

            // Only the translation values are converted to 1920-based coordinates; scale and skew
            // are copied unchanged.
            Matrix drawMatrix = graphicPic.getTransformMatrix();
            float[] values = new float[9];
            drawMatrix.getValues(values);
            float[] matrix = new float[6];
            matrix[0] = values[Matrix.MSCALE_X];
            matrix[1] = values[Matrix.MSKEW_Y];
            matrix[2] = values[Matrix.MSKEW_X];
            matrix[3] = values[Matrix.MSCALE_Y];
            matrix[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(values[Matrix.MTRANS_X]);
            matrix[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(values[Matrix.MTRANS_Y]);
            graphicPicData.m = matrix;
            return graphicPicData;
        }
        return null;
    }
}
