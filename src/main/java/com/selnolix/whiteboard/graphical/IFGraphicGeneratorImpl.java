/*
 * Turns an FGraphicType code into a new graphic whose id is the caller's id, an underscore and a
 * running count. The count belongs to each generator instance and rises only when an object is
 * returned, so one generator never hands out the same suffix twice.
 */
package com.selnolix.whiteboard.graphical;

public class IFGraphicGeneratorImpl implements IFGraphicGenerator {

    /**
     * Shared by all types: with base id "board", the first graphic gets "board_1" and the next, of
     * any type, "board_2".
     */
    private int generatedGraphicCount = 0;

    @Override
    public FGraphic generateGraphic(String id, int type) {
        switch (type) {
            // Line, color bitmap and unknown codes all return null and leave the count alone, so
            // callers must check for null.
            case FGraphicType.GRAPHIC_LINE:
                return null;
            case FGraphicType.GRAPHIC_PATH:
                ++ generatedGraphicCount;
                return new FGraphicPath(id + "_" + generatedGraphicCount);
            case FGraphicType.GRAPHIC_RECT:
                ++ generatedGraphicCount;
                return new FGraphicRect(id + "_" + generatedGraphicCount);
            case FGraphicType.GRAPHIC_DASHLINE:
                ++ generatedGraphicCount;
                return new FGraphicDashLine(id + "_" + generatedGraphicCount);
            case FGraphicType.GRAPHIC_SELECTUI:
                ++ generatedGraphicCount;
                return new FGraphicSelectedUI(id + "_" + generatedGraphicCount);
            case FGraphicType.GRAPHIC_COLORBITMAP:
                return null;
            case FGraphicType.GRAPHIC_PATHRECT:
                ++generatedGraphicCount;
                return new FGraphicPathRect(id + "_" + generatedGraphicCount);
            case FGraphicType.GRAPHIC_CIRCLE:
                ++generatedGraphicCount;
                return new FGraphicCircle(id + "_" + generatedGraphicCount);
            case FGraphicType.GRAPHIC_PICTURE:
                ++generatedGraphicCount;
                return new FGraphicPic(id + "_" + generatedGraphicCount);
            default: return null;
        }
    }
}
