/*
 * Stroke-drawing action whose b list holds stroke size first and color second, and whose c list
 * holds raw point arrays. The loaders turn these into drawing values. Size is rescaled through
 * PointScaleUtil and color is parsed from a color string. Points are wrapped as PointF or
 * GraphicPathPoint with their coordinates copied unscaled, unlike the GraphicPathData helpers.
 */
package com.selnolix.media.ws.whiteboard.data.action;

import android.graphics.Color;
import android.graphics.PointF;

import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;
import java.util.List;

//添加线条
public class ActionDrawPathData extends ActionDrawData {
    public List<Object> b;
    public List<float[]> c = new ArrayList<>();
    public String path;
    public int pt = 0;

    // 加载线条宽度
    public int loadStrokeSize() {
        // b.get(0) must be a boxed Integer; any other boxed number type throws ClassCastException
        // at this cast.
        return (int) PointScaleUtil.the1920Stroke2ScreenStroke((Integer) b.get(0));
    }

    // 加载线条颜色
    public int loadStrokeColor() {
        // b.get(1) must be a String that Color.parseColor accepts, such as "#FF0000".
        return Color.parseColor((String) b.get(1));
    }

    // 加载笔画坐标
    public List<PointF> loadPoints() {
        List<PointF> pointList = new ArrayList<>();
        for (int i = 0; i < c.size(); i++) {
            float[] p = c.get(i);
            PointF point;
            point = new PointF(p[0], p[1]);
            pointList.add(point);
        }
        return pointList;
    }

    public List<GraphicPathPoint> loadGraphicPathPoint() {
        List<GraphicPathPoint> pointList = new ArrayList<>();
        for (int i = 0; i < c.size(); i++) {
            float[] p = c.get(i);
            GraphicPathPoint graphicPathPoint = new GraphicPathPoint();
            graphicPathPoint.point = new PointF(p[0], p[1]);
            // A third array element is read as pressure; two-element arrays leave pressure unset.
            if (p.length == 3) {
                graphicPathPoint.pressure = new Float(p[2]);
            }
            pointList.add(graphicPathPoint);
        }
        return pointList;
    }
}
