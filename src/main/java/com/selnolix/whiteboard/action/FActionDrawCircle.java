/*
 * Draws a filled dot. start() takes a PointF center and asks the page's graphic generator for a
 * circle graphic tagged with this action's ID. It sets the graphic's paint, layer 1 and time
 * stamp, adds the graphic to the graphic manager and redraws. Color and stroke size must be set
 * before start(), because the radius is taken from the stroke width at that point.
 */
package com.selnolix.whiteboard.action;

import android.graphics.Paint;
import android.graphics.PointF;

import com.selnolix.whiteboard.graphical.FGraphicCircle;
import com.selnolix.whiteboard.graphical.IFGraphicManager;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;

/**
 * 画圆点
 */
public class FActionDrawCircle extends FAction {

    private FGraphicCircle circleGraphic = null;
    private Paint paint = new Paint();

    public FActionDrawCircle(String actionId,FPage page) {
        super(19, actionId,page);

        paint.setXfermode(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    public void start(Object obj) {
    	// Any other input is ignored: no graphic is made and the listener is not notified.
    	if(!(obj instanceof PointF)) {
    		return;
    	}
    	
        IFGraphicManager graphicManager = page.getGraphicManager();

        // The cast assumes the generator returns a circle graphic for type 8.
        circleGraphic = (FGraphicCircle) page.getGraphicGenerator().generateGraphic(this.getId(),8);
        circleGraphic.setCreateTimeStamp(getCreatedTimeStamp());
        circleGraphic.setDrawPaint(paint);
        circleGraphic.setDrawLayerLevel(1);
        circleGraphic.setCenter((PointF)obj);
        // 半径取画笔宽度的一半，随后画笔宽度清零以填充方式绘制
        circleGraphic.setRadius(paint.getStrokeWidth()/2.0f);

        paint.setStrokeWidth(0);

        graphicManager.addGraphic(circleGraphic);

        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, 0));
        super.start(obj);
    }

    public void setColor(int color){
        paint.setColor(color);
    }

    public void setStrokeSize(int strokeSize){
        paint.setStrokeWidth(strokeSize);
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void release() {
    }
}
