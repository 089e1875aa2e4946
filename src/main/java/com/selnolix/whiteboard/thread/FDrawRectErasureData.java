/*
 * Draw request for a rectangular erase. It carries an extra state value alongside the layer to act
 * on and the layers to clear, all set by the one factory.
 */
package com.selnolix.whiteboard.thread;

public class FDrawRectErasureData extends FDrawRequestUpdateData {
    public int state;

    public static FDrawRectErasureData constructRectErasureDrawData(int drawLayer, int need2ClearLayers, int state){
        FDrawRectErasureData drawDataRect = new FDrawRectErasureData();
        drawDataRect.action = ACTION_RECTERASURE;
        drawDataRect.actionLayer = drawLayer;
        drawDataRect.need2ClearLayers = need2ClearLayers;
        drawDataRect.state = state;
        return drawDataRect;
    }
}
