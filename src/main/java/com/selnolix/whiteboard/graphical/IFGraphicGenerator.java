/*
 * Creates a graphic from a base id and an FGraphicType code.
 */
package com.selnolix.whiteboard.graphical;

public interface IFGraphicGenerator {
    FGraphic generateGraphic(String id, int type);
}
