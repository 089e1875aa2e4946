/*
 * Contract for converting a JSON object or whiteboard graphic into GraphicData.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.graphic;

import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;

public interface GraphicDataParaser {

    GraphicData parase(Object jsonObjectOrGraphic);

}
