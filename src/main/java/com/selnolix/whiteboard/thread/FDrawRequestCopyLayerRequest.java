/*
 * Draw request that carries a source layer, a target layer and a graphic id. One factory fills all
 * three for a layer copy. The other two set only the graphic id, so both layer fields stay 0.
 */
package com.selnolix.whiteboard.thread;

public class FDrawRequestCopyLayerRequest extends FDrawRequestData {
    public int fromLayer;
    public int toLayer;
    public String graphicId = "";
    /**
     * The return type is the base class, so callers must cast to read fromLayer, toLayer or
     * graphicId.
     */
    public static FDrawRequestData constructCopyRequestDrawData(int fromLayer, int toLayer, String graphicId){
        FDrawRequestCopyLayerRequest drawData = new FDrawRequestCopyLayerRequest();
        drawData.action = ACTION_COPYLAYER;
        drawData.fromLayer = fromLayer;
        drawData.toLayer = toLayer;
        drawData.graphicId = graphicId;
        return drawData;
    }

    public static FDrawRequestCopyLayerRequest constructRemoveHWGraphicData(String graphicId){
        FDrawRequestCopyLayerRequest drawData = new FDrawRequestCopyLayerRequest();
        drawData.action = ACTION_REMOVEHWGRAPHIC;
        drawData.graphicId = graphicId;
        return drawData;
    }

    public static FDrawRequestCopyLayerRequest constructFromHwGraphicData(String graphicId){
        FDrawRequestCopyLayerRequest drawData = new FDrawRequestCopyLayerRequest();
        drawData.action = ACTION_COPYFROMHW;
        drawData.graphicId = graphicId;
        return drawData;
    }

}
