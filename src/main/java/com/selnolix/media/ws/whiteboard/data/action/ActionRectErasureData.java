/*
 * Rectangle-erase action naming reshaped and deleted graphics and carrying their replacement
 * GraphicData list. loadPoints wraps each c entry as a PointF.
 */
package com.selnolix.media.ws.whiteboard.data.action;

import android.graphics.PointF;

import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;

import java.util.ArrayList;
import java.util.List;

//矩形擦
public class ActionRectErasureData extends ActionData {
    public List<String> agid;   //被改变形状的图形id(透明矩形)
    public List<String> dgid;   //被删除的图形列表
    public List<float[]> c = new ArrayList<>();    //矩形顶点坐标
    public List<GraphicData> ag;  //修改后的新图形

    public ActionRectErasureData() {
    }

    //加载矩阵顶点坐标
    public List<PointF> loadPoints() {
        List<PointF> pointList = new ArrayList<>();
        for (int i = 0; i < c.size(); i++) {
            float[] p = c.get(i);
            PointF point;
            // Coordinates are copied as they are, with no PointScaleUtil conversion; each array
            // needs at least two elements.
            point = new PointF(p[0], p[1]);
            pointList.add(point);
        }
        return pointList;
    }
}
