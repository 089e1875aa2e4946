/*
 * Adds a target layer and a need2ClearLayers value to the base request. Its factories build draw,
 * redraw, background-update and clear-layer requests.
 */
package com.selnolix.whiteboard.thread;

public class FDrawRequestUpdateData extends FDrawRequestData {
    public int actionLayer;
    public int need2ClearLayers;

    /**
     * When FDrawThread handles an ACTION_DRAW message, it drops every same-action message still
     * queued. A burst of these requests therefore runs the handler only for the first one taken
     * from the queue, and the others are lost.
     */
    public static FDrawRequestUpdateData constructDrawRequestDrawData(int drawLayer, int need2ClearLayers){
        FDrawRequestUpdateData drawData = new FDrawRequestUpdateData();
        drawData.action = FDrawRequestData.ACTION_DRAW;
        drawData.actionLayer = drawLayer;
        drawData.need2ClearLayers = need2ClearLayers;
        return drawData;
    }

    public static FDrawRequestUpdateData constructReDrawRequestDrawData(int drawLayer, int need2ClearLayers){
        FDrawRequestUpdateData drawData = new FDrawRequestUpdateData();
        drawData.action = FDrawRequestData.ACTION_REDRW;
        drawData.actionLayer = drawLayer;
        drawData.need2ClearLayers = need2ClearLayers;
        return drawData;
    }

    /**
     * actionLayer and need2ClearLayers are left at their default of 0.
     */
    public static FDrawRequestUpdateData constructUpdateBackgroundData(){
        FDrawRequestUpdateData drawData = new FDrawRequestUpdateData();
        drawData.action = ACTION_UPDATEBACKGROUND;
        return drawData;
    }

    /**
     * need2ClearLayers is left at 0, so only the given layer is named.
     */
    public static FDrawRequestUpdateData constructClearLayerData(int layer){
        FDrawRequestUpdateData drawData = new FDrawRequestUpdateData();
        drawData.action = ACTION_CLEARLAYER;
        drawData.actionLayer = layer;
        return drawData;
    }
}
