/*
 * One sampled point of a drawn path: its position, the event time and an optional pressure that
 * pens use to scale stroke width.
 */
package com.selnolix.whiteboard.graphical.data;

import android.graphics.PointF;
import android.support.annotation.NonNull;

public class GraphicPathPoint {
    public long eventTime;
    public PointF point;
    /**
     * Null means no pressure reading; BrushPen then uses half the pen size as the stroke width.
     */
    public Float pressure;

    public GraphicPathPoint() {
        eventTime = 0;
    }

    @Override
    public GraphicPathPoint clone() {
        // Deep copy: a new PointF and Float are made, so editing the clone leaves this point
        // unchanged; point must be set, since its fields are read.
        GraphicPathPoint result = new GraphicPathPoint();
        result.point = new PointF(point.x, point.y);
        result.eventTime = eventTime;
        if(pressure != null) {
            result.pressure = new Float(pressure.floatValue());
        }

        return result;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("eventTime:");
        result.append(eventTime);
        result.append(", ");
        result.append(point.toString());

        return result.toString();
    }
}
