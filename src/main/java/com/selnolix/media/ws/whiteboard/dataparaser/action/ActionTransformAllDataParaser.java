/*
 * Converts transform-all actions between wire data and ActionTransformAllData, carrying graphic
 * ids and affine matrices in a six-value form. Inbound JSONObject and Map data are read as sent,
 * with no coordinate conversion. Outbound, a local FActionTransformAll is flattened from Android
 * 3x3 Matrix values, and only the translation parts pass through screenCoordiateTo1920Coordiate.
 * The state decides what is sent: ids at start, the latest delta while doing, and the total matrix
 * plus each graphic's own transform at finish, undo and redo.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.action;

import android.graphics.Matrix;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionTransformAllData;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.action.FActionTransformAll;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionTransformAllDataParaser implements ActionDataParaser{
    @Override
    public ActionData parase(Object object) {
        ActionData actionData = null;
        // JSONObject is tested first because it is also a Map; FAction sits between the two and
        // overlaps neither.
        if (object instanceof JSONObject) actionData = paraseJsonObject((JSONObject) object);
        else if(object instanceof FAction) actionData = paraseAction((FAction) object);
        else if (object instanceof Map) actionData = paraseMapObject((Map<String, Object>) object);
        return actionData;
    }

    private ActionData paraseJsonObject(JSONObject jsonObject) {
        ActionTransformAllData actionData = new ActionTransformAllData();
        actionData.i = jsonObject.getString("i");
        actionData.s = jsonObject.getInteger("s");
        actionData.p = jsonObject.getInteger("p");
        // g is always a list.
        actionData.g = new ArrayList<String>();
        if (jsonObject.containsKey("g")) {
            JSONArray jsonArrayGraphics = jsonObject.getJSONArray("g");
            if(jsonArrayGraphics != null){
                for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                    actionData.g.add(jsonArrayGraphics.getString(i));
                }
            }
        }

        // gids replaces g entirely when both are present and gids is non-null. For example, g
        // ["a","b"] with gids ["c"] leaves ["c"].
        if (jsonObject.containsKey("gids")) {
            JSONArray jsonArrayGraphics = jsonObject.getJSONArray("gids");
            if (jsonArrayGraphics != null) {
                actionData.g.clear();
                for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                    actionData.g.add(jsonArrayGraphics.getString(i));
                }
            }
        }

        // m is created only when the key exists, and it starts zero-filled. A short array
        // therefore leaves zeros, so [2, 0] gives [2, 0, 0, 0, 0, 0], and values past the sixth
        // are ignored.
        if(jsonObject.containsKey("m")){
            JSONArray jsonArrayMatrix = jsonObject.getJSONArray("m");
            actionData.m = new float[6];
            for(int i = 0;i < jsonArrayMatrix.size() && i < actionData.m.length;++i){
                actionData.m[i] = jsonArrayMatrix.getFloat(i);
            }
        }
        return actionData;
    }

    private ActionData paraseMapObject(Map<String, Object> jsonObject) {
        ActionTransformAllData actionData = new ActionTransformAllData();
        actionData.i = (String) jsonObject.get("i");
        actionData.s = (Integer)jsonObject.get("s");
        actionData.p = (Integer) jsonObject.get("p");
        // Unlike the JSON form, this reader also takes iwb and the per-graphic gtm matrices.
        actionData.g = new ArrayList<String>();
        if(jsonObject.containsKey("iwb")) actionData.iwb = (Integer)jsonObject.get("iwb");
        if (jsonObject.containsKey("g")) {
            JSONArray jsonArrayGraphics = (JSONArray) jsonObject.get("g");
            for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                actionData.g.add(jsonArrayGraphics.getString(i));
            }
        }

        if (jsonObject.containsKey("gids")) {
            JSONArray jsonArrayGraphics = (JSONArray) jsonObject.get("gids");
            actionData.g.clear();
            for (int i = 0; i < jsonArrayGraphics.size(); i++) {
                actionData.g.add(jsonArrayGraphics.getString(i));
            }
        }

        // identity affine transform
        actionData.m = new float[]{1,0,0,1,0,0};
        // Because m starts from the identity, a short m keeps the identity's remaining values: [2,
        // 0] gives [2, 0, 0, 1, 0, 0], unlike the JSON form. An absent m leaves the identity in
        // place.
        if(jsonObject.containsKey("m")){
            JSONArray jsonArrayMatrix = (JSONArray)jsonObject.get("m");
            for(int i = 0; i < jsonArrayMatrix.size() && i < actionData.m.length; ++i){
                actionData.m[i] = jsonArrayMatrix.getFloat(i);
            }
        }

        // gtm holds one six-value matrix per inner array, in order. Each inner array is
        // zero-padded or cut to six values, and gtm is not created without the key.
        if(jsonObject.containsKey("gtm")){
            JSONArray jsonArrayMatrix = (JSONArray)jsonObject.get("gtm");
            actionData.gtm = new ArrayList<>();
            for(int i = 0; i < jsonArrayMatrix.size(); ++i){
                float[] trm = new float[6];
                JSONArray jsonArrayTrm = jsonArrayMatrix.getJSONArray(i);
                for(int j = 0; j < jsonArrayTrm.size() && j < trm.length; ++j){
                    float value = jsonArrayTrm.getFloat(j);
                    trm[j] = value;
                }
                actionData.gtm.add(trm);
            }
        }
        return actionData;
    }

    /**
     * Outbound path that casts to FActionTransformAll and fills the header for every state; the
     * payload that follows depends on the state.
     */
    private ActionData paraseAction(FAction action) {
        FActionTransformAll faction = (FActionTransformAll) action;
        ActionTransformAllData actionData = new ActionTransformAllData();
        actionData.action = "transformAll";
        actionData.s = faction.getState();
        actionData.i = faction.getId();
        actionData.p = faction.getPage().getIndex();
        final List<FGraphic> lstGraphics = faction.getSelectedGraphics();
        // Start sends only the ids of the selected graphics.
        if(action.getState() == FActionState.FSTATE_START){
            actionData.g = new ArrayList<>();
            for (int i = 0; i < lstGraphics.size(); i++) {
                final FGraphic fGraphic = lstGraphics.get(i);
                actionData.g.add(fGraphic.getId());
            }
        } else if(action.getState() == FActionState.FSTATE_DOING){
            // 3x3 matrix values to 6-value affine form, translation scaled to 1920 space
            actionData.m = new float[6];
            final float[] trmValues = new float[9];
            // Android Matrix.getValues yields row-major [scaleX, skewX, transX, skewY, scaleY,
            // transY, persp0, persp1, persp2]. The copy below reorders these to [scaleX, skewY,
            // skewX, scaleY, transX, transY] and drops the perspective row. For example, a pure
            // translation by (10, 20) on screen gives [1, 0, 0, 1, t(10), t(20)], where t is
            // screenCoordiateTo1920Coordiate.
            faction.getLastDeltaMatrix().getValues(trmValues);
            actionData.m[0] = trmValues[0];
            actionData.m[1] = trmValues[3];
            actionData.m[2] = trmValues[1];
            actionData.m[3] = trmValues[4];
            actionData.m[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(trmValues[2]);
            actionData.m[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(trmValues[5]);

        } else if(faction.getState() == FActionState.FSTATE_FINISH || faction.getState() == FActionState.FSTATE_REDO || faction.getState() == FActionState.FSTATE_UNDO){
            actionData.m = new float[6];
            final float[] trmValues = new float[9];
            // Finish, redo and undo send the accumulated total matrix in the same layout, rather
            // than the last delta.
            faction.getTotalMatrix().getValues(trmValues);
            actionData.m[0] = trmValues[0];
            actionData.m[1] = trmValues[3];
            actionData.m[2] = trmValues[1];
            actionData.m[3] = trmValues[4];
            actionData.m[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(trmValues[2]);
            actionData.m[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(trmValues[5]);


            List<FGraphic> selectedGraphics = faction.getSelectedGraphics();

            // g lists the selected ids in list order.
            actionData.g = new ArrayList<>();
            for (int i = 0; i < lstGraphics.size(); i++) {
                final FGraphic fGraphic = lstGraphics.get(i);
                actionData.g.add(fGraphic.getId());
            }

            // gtm gets one entry per selected graphic: that graphic's own transform matrix,
            // flattened the same way. Entry k belongs to the k-th graphic of the selection.
            actionData.gtm = new ArrayList<>();
            for(int i = 0; i < selectedGraphics.size(); ++i){
                final FGraphic fGraphic = selectedGraphics.get(i);
                final Matrix transform = fGraphic.getTransformMatrix();
                final float[] trActMatrix = new float[9];
                transform.getValues(trActMatrix);
                float[] trm = new float[6];
                trm[0] = trActMatrix[0];
                trm[1] = trActMatrix[3];
                trm[2] = trActMatrix[1];
                trm[3] = trActMatrix[4];
                trm[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(trActMatrix[2]);
                trm[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(trActMatrix[5]);
                actionData.gtm.add(trm);
            }
        }
        // Any other state returns the header alone, with none of m, g or gtm assigned here.
        return actionData;
    }

}
