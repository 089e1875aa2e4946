/*
 * Routes a graphic to the path, picture or text parser. Incoming JSON is routed by its numeric "t"
 * code, and outgoing FGraphic objects by their subclass. Each proxy creates and owns its own three
 * parser instances, and each instance is reused for every call. Any unrecognised type code,
 * graphic subclass or input kind yields null rather than an error.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.graphic;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.graphical.FGraphicText;

public class GraphicDataParaserProxy implements GraphicDataParaser {

    private GraphicPathDataParaser graphicPathDataParaser;
    private GraphicPicDataParaser graphicPicDataParaser;
    private GraphicTextDataParaser graphicTextDataParaser;

    public GraphicDataParaserProxy() {
        graphicPathDataParaser = new GraphicPathDataParaser();
        graphicPicDataParaser = new GraphicPicDataParaser();
        graphicTextDataParaser = new GraphicTextDataParaser();
    }

    @Override
    public GraphicData parase(Object graphicData) {
        if (graphicData instanceof JSONObject) {
            return paraseJsonObject((JSONObject) graphicData);
        } else if (graphicData instanceof FGraphic) {
            return paraseGraphicObject((FGraphic) graphicData);
        }
        return null;
    }

    /**
     * getInteger returns an Integer. Assigning it to an int throws a NullPointerException when "t"
     * is missing, and this method does not catch it. For example, t=1 sends the object to the
     * picture parser.
     */
    private GraphicData paraseJsonObject(JSONObject graphicData) {
        // "t": 0 = path, 1 = picture, 9 = text
        int type = graphicData.getInteger("t");
        if (type == 0) {
            return graphicPathDataParaser.parase(graphicData);
        } else if (type == 1) {
            return graphicPicDataParaser.parase(graphicData);
        } else if (type == 9) {
            return graphicTextDataParaser.parase(graphicData);
        }
        return null;
    }

    /**
     * Any FGraphic subclass other than these three returns null.
     */
    private GraphicData paraseGraphicObject(FGraphic graphicData) {
        if (graphicData instanceof FGraphicPath) {
            return graphicPathDataParaser.parase(graphicData);
        } else if (graphicData instanceof FGraphicPic) {
            return graphicPicDataParaser.parase(graphicData);
        } else if (graphicData instanceof FGraphicText) {
            return graphicTextDataParaser.parase(graphicData);
        }
        return null;
    }
}
