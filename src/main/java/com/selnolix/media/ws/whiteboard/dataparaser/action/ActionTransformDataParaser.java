/*
 * Converts a transform action into an ActionTransformData record, from a fastjson JSONObject, from
 * a plain Map whose list values are JSONArray, or from a live FActionTransform. The parase entry
 * point picks a route by runtime type, and any exception becomes a logged stack trace with a null
 * result, so callers must check for null. Incoming matrices are copied as received. Outgoing
 * matrices come from Android Matrix objects: scale and skew are copied unchanged, and translation
 * is converted to 1920-based coordinates through PointScaleUtil. Every six-float matrix uses the
 * layout [scaleX, skewY, skewX, scaleY, transX, transY].
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import android.graphics.Matrix;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionTransformData;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.action.FActionTransform;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionTransformDataParaser implements ActionDataParaser {

    private final static String TAG = "ActionTransformData";

    public ActionTransformDataParaser() {

    }

    /**
     * JSONObject is tested before Map because fastjson's JSONObject implements Map; reversing the
     * two tests would send JSON input down the Map route. Any other input type, including null,
     * returns null, and so does a ClassCastException raised anywhere below.
     */
    @Override
    public ActionData parase(Object actionJsonMapOrAction) {
        try {
            if (actionJsonMapOrAction instanceof JSONObject) {
                return paraseJsonObject((JSONObject) actionJsonMapOrAction);
            } else if (actionJsonMapOrAction instanceof Map) {
                return paraseMapObject((Map<String, Object>) actionJsonMapOrAction);
            } else if (actionJsonMapOrAction instanceof FAction) {
                return paraseActionObject((FAction) actionJsonMapOrAction);
            }
        } catch (Exception ex) {
            Log.e(TAG, "parase action transform got an exception::::::");
            ex.printStackTrace();
        }
        return null;
    }

    private ActionData paraseJsonObject(JSONObject jsonObject) {
        ActionTransformData data = new ActionTransformData();
        // The keys "i", "s" and "p" are read whether or not they are present.
        data.i = jsonObject.getString("i");
        data.s = jsonObject.getInteger("s");
        data.p = jsonObject.getInteger("p");

        // g always starts as a non-null empty list, so a message without ids still gives consumers
        // a list to iterate.
        data.g = new ArrayList<String>();
        if(jsonObject.containsKey("g")){
            JSONArray ids = jsonObject.getJSONArray("g");
            for (int i = 0; i < ids.size(); ++i) {
                String id = ids.getString(i);
                data.g.add(id);
            }
        }
        // When both keys are present, "gids" wins: the list filled from "g" is cleared first, so
        // g=[a,b] with gids=[c] yields [c].
        if(jsonObject.containsKey("gids")){
            JSONArray ids = jsonObject.getJSONArray("gids");
            data.g.clear();
            for (int i = 0; i < ids.size(); ++i) {
                String id = ids.getString(i);
                data.g.add(id);
            }
        }

        // Here m stays null when the key is absent, whereas the Map route defaults to identity.
        // Fewer than six values leave the remaining slots at zero. More than six overrun the
        // array, and parase then returns null.
        if(jsonObject.containsKey("m")) {
            data.m = new float[6];
            JSONArray matrixArray = jsonObject.getJSONArray("m");
            for (int i = 0; i < matrixArray.size(); ++i) {
                data.m[i] = matrixArray.getFloat(i);
            }
        }

        return data;
    }

    /**
     * The casts for i, s and p sit outside the inner try, so a value of the wrong type aborts the
     * whole parse to null. Failures among the optional fields below are only printed, and the
     * partly filled record is still returned.
     */
    private ActionData paraseMapObject(Map<String, Object> jsonObject) {
        ActionTransformData data = new ActionTransformData();
        data.i = (String) jsonObject.get("i");
        data.s = (Integer) jsonObject.get("s");
        data.p = (Integer) jsonObject.get("p");

        data.g = new ArrayList<String>();
        try {
            // iwb is read only on this route; the JSONObject route never sets it.
            if(jsonObject.containsKey("iwb")) {
                data.iwb = (Integer)jsonObject.get("iwb");
            }
            if(jsonObject.containsKey("g")){
                JSONArray ids = (JSONArray) jsonObject.get("g");
                for (int i = 0; i < ids.size(); ++i) {
                    String id = ids.getString(i);
                    data.g.add(id);
                }
            }
            if(jsonObject.containsKey("gids")){
                JSONArray ids = (JSONArray) jsonObject.get("gids");
                data.g.clear();
                for (int i = 0; i < ids.size(); ++i) {
                    String id = ids.getString(i);
                    data.g.add(id);
                }
            }
            // m defaults to the identity matrix, so it is never null here, and a short array
            // overwrites only its leading slots: m=[2,0] gives [2,0,0,1,0,0].
            data.m = new float[]{1, 0, 0, 1, 0, 0};
            if(jsonObject.containsKey("m")) {
                JSONArray matrixArray = (JSONArray) jsonObject.get("m");
                for (int i = 0; i < matrixArray.size(); ++i) {
                    data.m[i] = matrixArray.getFloat(i);
                }
            }

            // gtm holds one matrix per entry, in entry order. Each matrix starts from zeros rather
            // than identity, so an entry [1,0,0,1] becomes [1,0,0,1,0,0] and an empty entry
            // becomes all zeros.
            if(jsonObject.containsKey("gtm")) {
                JSONArray graphicTransforms = (JSONArray) jsonObject.get("gtm");
                data.gtm = new ArrayList<float[]>();
                for(int i = 0; i < graphicTransforms.size(); ++i){
                    float[] matrix = new float[6];
                    JSONArray transform = graphicTransforms.getJSONArray(i);
                    for(int j = 0; j < transform.size(); ++j){
                        matrix[j] = transform.getFloat(j);
                    }
                    data.gtm.add(matrix);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * The cast fails for anything other than an FActionTransform, and parase turns that failure
     * into null. The action name "transform" is set only on this outgoing route.
     */
    private ActionData paraseActionObject(FAction actionTransform) {
        FActionTransform transform = (FActionTransform) actionTransform;
        ActionTransformData data = new ActionTransformData();

        data.action = "transform";

        data.s = transform.getState();
        data.i = transform.getId();
        data.p = transform.getPage().getIndex();

        // Ids are listed in the order getSelectedGraphic returns the graphics.
        List<FGraphic> graphicList = transform.getSelectedGraphic();
        data.g = new ArrayList<String>();
        for (int i = 0; i < graphicList.size(); ++i) {
            data.g.add(graphicList.get(i).getId());
        }

        // While the gesture runs (START or DOING), only the latest delta matrix is sent. The
        // terminal states send the accumulated total plus each graphic's own matrix. Any other
        // state leaves m and gtm null.
        if (transform.getState() == FActionState.FSTATE_START || transform.getState() == FActionState.FSTATE_DOING) {
            data.m = new float[6];
            Matrix matrix = transform.getLastDeltaMatrix();
            float[] values = new float[9];
            matrix.getValues(values);

            data.m[0] = values[Matrix.MSCALE_X];
            data.m[1] = values[Matrix.MSKEW_Y];
            data.m[2] = values[Matrix.MSKEW_X];
            data.m[3] = values[Matrix.MSCALE_Y];
            data.m[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(values[Matrix.MTRANS_X]);
            data.m[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(values[Matrix.MTRANS_Y]);
        } else if (transform.getState() == FActionState.FSTATE_FINISH || transform.getState() == FActionState.FSTATE_REDO || transform.getState() == FActionState.FSTATE_UNDO) {
            data.m = new float[6];
            Matrix matrix = transform.getTotalMatrix();
            float[] values = new float[9];
            matrix.getValues(values);

            data.m[0] = values[Matrix.MSCALE_X];
            data.m[1] = values[Matrix.MSKEW_Y];
            data.m[2] = values[Matrix.MSKEW_X];
            data.m[3] = values[Matrix.MSCALE_Y];
            data.m[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(values[Matrix.MTRANS_X]);
            data.m[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(values[Matrix.MTRANS_Y]);

            // gtm is built from the selection list in the same order as g, so gtm[i] belongs to
            // the graphic whose id is g[i] as long as the selection has not changed between the
            // two calls.
            List<FGraphic> selectedGraphics = transform.getSelectedGraphic();
            data.gtm = new ArrayList<float[]>();
            for(int i = 0; i < selectedGraphics.size(); ++i){
                Matrix graphicMatrix = selectedGraphics.get(i).getTransformMatrix();
                float[] values2 = new float[9];
                float[] graphicActionMatrix = new float[6];
                graphicMatrix.getValues(values2);
                graphicActionMatrix[0] = values2[Matrix.MSCALE_X];
                graphicActionMatrix[1] = values2[Matrix.MSKEW_Y];
                graphicActionMatrix[2] = values2[Matrix.MSKEW_X];
                graphicActionMatrix[3] = values2[Matrix.MSCALE_Y];
                graphicActionMatrix[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(values2[Matrix.MTRANS_X]);
                graphicActionMatrix[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(values2[Matrix.MTRANS_Y]);
                data.gtm.add(graphicActionMatrix);
            }
        }
        return data;
    }
}
