/*
 * Keeps a board's ordinary graphics and a separate list of special graphics. Graphics can be
 * removed by id or by instance, and push2Index moves a graphic to a given position.
 */
package com.selnolix.whiteboard.graphical;

import java.util.List;

public interface IFGraphicManager {
    void addGraphic(FGraphic graphic);

    void addGraphics(FGraphic[] graphics);

    FGraphic removeGraphic(String graphicId);

    void removeGraphic(FGraphic graphic);

    FGraphic getGraphic(String graphicId);

    List<FGraphic> getGraphics();

    void clean();

    void addSpecialGraphic(FGraphic graphic);

    List<FGraphic> getSpecialGraphics();

    void removeSpecialGraphic(FGraphic graphic);

    void push2Index(final FGraphic graphic, final int index);
}
