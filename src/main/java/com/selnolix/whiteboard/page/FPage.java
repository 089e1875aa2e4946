/*
 * Models one whiteboard page: it owns the graphic and action managers, a gesture dispatcher and a
 * background drawable, and draws them through two matrices. Every draw method first sets
 * page2WhiteboardMatrix, which places the page in the whiteboard's coordinates, then concatenates
 * totalMatrix, which holds the user's zoom and pan, while touch events are mapped back through the
 * inverse so gestures see page coordinates. updateTransformMatrix clamps the zoom to the range 1.0
 * to 1.5 and shifts the content so it covers the page rectangle, then asks the owner to redraw
 * everything through RequestDrawCallback. setSize should be called before transforms are updated,
 * because pageRect starts empty.
 */
package com.selnolix.whiteboard.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionGeneratorImpl;
import com.selnolix.whiteboard.action.FActionManagerSingleListImpl;
import com.selnolix.whiteboard.action.IFActionGenerator;
import com.selnolix.whiteboard.action.IFActionManager;
import com.selnolix.whiteboard.gesture.FGestureDispacher;
import com.selnolix.whiteboard.gesture.FGestureDrawTrace;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicManagerImpl;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.graphical.FGraphicText;
import com.selnolix.whiteboard.graphical.IFGraphicGenerator;
import com.selnolix.whiteboard.graphical.IFGraphicGeneratorImpl;
import com.selnolix.whiteboard.graphical.IFGraphicManager;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.utils.MatrixUtil;
import com.selnolix.whiteboard.view.drawable.FBackgroundBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class FPage {
    private final static String TAG = "FPage";

    private IFGraphicManager graphicManager;
    private IFGraphicGenerator graphicGenerator;
    private IFActionManager actionManager;
    private IFActionGenerator actionGenerator;
    //处理手势动作
    private FGestureDispacher gestureDispacher;
    private FBackgroundBitmapDrawable bitmapDrawable;

    /**
     * Only stored and returned by the setter and getter here.
     */
    private int index;

    private String pageId;
    /**
     * Stays null until setRequestDrawCallback is called; until then, draw requests are dropped
     * without notice.
     */
    private RequestDrawCallback requestDrawCallback = null;

    /**
     * The page bounds, always anchored at (0,0); they are both the content rectangle that gets
     * transformed and the area it must keep covering.
     */
    private RectF pageRect = new RectF();

    private final static float MAX_SCALE = 1.5f;
    private final static float MIN_SCALE = 1.0f;
    /**
     * Kept separate from totalMatrix: both setters round it to two decimals, and the drawing and
     * clamping code here reads totalMatrix instead.
     */
    private float panelScale = MIN_SCALE;

    //用来转换界面到白板坐标系
    private Matrix page2WhiteboardMatrix = new Matrix();

    //总矩阵,这个矩阵可变
    private Matrix totalMatrix = new Matrix();

    //逆向矩阵，用来转换触摸点
    private Matrix totalMatrixRevers = new Matrix();

    public FPage(String id) {
        this.pageId = id;
        graphicManager = new FGraphicManagerImpl();
        graphicGenerator = new IFGraphicGeneratorImpl();
        actionManager = new FActionManagerSingleListImpl();
        actionGenerator = new FActionGeneratorImpl();
        gestureDispacher = new FGestureDispacher(this);
        bitmapDrawable = new FBackgroundBitmapDrawable(this);
    }

    public void setSize(int width, int height) {
        pageRect.left = 0;
        pageRect.top = 0;
        pageRect.right = width;
        pageRect.bottom = height;
    }

    public void updatePanelScale(float panelScale) {
        this.panelScale = panelScale;
        // Rounds to two decimals: 1.2345 becomes 123.45, which rounds to 123 and gives 1.23.
        this.panelScale = (Math.round(this.panelScale * 100)) * 1f / 100f;
    }

    public void concatPanelScale(float scale) {
        // The rounding runs after every multiplication, so small steps can vanish: 1.0 times 1.004
        // rounds back to 1.0, and a chain of such steps never moves the scale.
        this.panelScale *=  scale;
        this.panelScale = (Math.round(this.panelScale * 100)) * 1f / 100f;
    }

    public float getPanelScale() {
        return panelScale;
    }

    public FBackgroundBitmapDrawable getBitmapDrawable() {
        return bitmapDrawable;
    }

    public boolean drawGraphics(Canvas canvas,int level) {
        // restoreToCount with the saved id also removes any extra saves a graphic leaves on the
        // canvas.
        int saveid = canvas.save();

        //设置和白板相同的坐标系
        canvas.setMatrix(page2WhiteboardMatrix);
        canvas.concat(totalMatrix);

        // The loop runs over a copy, so changes to the manager's list during drawing do not
        // disturb the iteration.
        List<FGraphic> drawlist = new ArrayList<>();
        //构造新的列表
        drawlist.addAll(getGraphicManager().getGraphics());
        boolean isneedDrawAll = false;
        for (int i = 0; i < drawlist.size(); i++) {
            FGraphic iGraphic = drawlist.get(i);
            if(iGraphic == null) {
                continue;
            }
            // Each main graphic is called with the level and decides for itself what to draw; the
            // flag is overwritten on every call, so the result reflects only the last graphic
            // drawn.
            isneedDrawAll = iGraphic.draw(canvas, level);
        }

        //用来画除顶层画笔工具和画图图元之外的图元对象
        List<FGraphic> drawSpeciallist = new ArrayList<>();
        //构造新的列表
        drawSpeciallist.addAll(graphicManager.getSpecialGraphics());
        for (int j = 0; j < drawSpeciallist.size(); j++) {
            FGraphic iGraphic = drawSpeciallist.get(j);
            if(iGraphic == null) {
                continue;
            }
            // Special graphics, unlike the main list, are filtered here by their layer before
            // drawing.
            if (iGraphic.getDrawLayerLevel() == level) {
                isneedDrawAll = iGraphic.draw(canvas, level);
            }
        }
        canvas.restoreToCount(saveid);
        return isneedDrawAll;
    }

    /**
     * Unlike drawGraphics, both lists are filtered by layer and forceDraw is used; the result is
     * always true.
     */
    public boolean forceDrawGraphics(Canvas canvas,int level) {
        canvas.save();
        canvas.setMatrix(page2WhiteboardMatrix);
        canvas.concat(totalMatrix);

        List<FGraphic> drawlist = new ArrayList<>();
        //构造新的列表
        drawlist.addAll(getGraphicManager().getGraphics());
        for (int i = 0; i < drawlist.size(); i++) {
            FGraphic iGraphic = drawlist.get(i);
            if(iGraphic == null) {
                continue;
            }
            if (iGraphic.getDrawLayerLevel() == level) {
                iGraphic.forceDraw(canvas, level);
            }
        }

        //用来画除顶层画笔工具和画图图元之外的图元对象
        List<FGraphic> drawSpeciallist = new ArrayList<>();
        //构造新的列表
        drawSpeciallist.addAll(graphicManager.getSpecialGraphics());
        for (int j = 0; j < drawSpeciallist.size(); j++) {
            FGraphic iGraphic = drawSpeciallist.get(j);
            if(iGraphic == null) {
                continue;
            }
            if (iGraphic.getDrawLayerLevel() == level) {
                iGraphic.forceDraw(canvas, level);
            }
        }

        canvas.restore();
        return true;
    }

    /**
     * Draws only picture and text graphics, through their bitmap drawing path, with no layer
     * filter.
     */
    public boolean forceDrawPics(Canvas canvas) {
        canvas.save();
        canvas.setMatrix(page2WhiteboardMatrix);
        canvas.concat(totalMatrix);

        List<FGraphic> drawlist = new ArrayList<>();
        //构造新的列表
        drawlist.addAll(getGraphicManager().getGraphics());
        for (int i = 0; i < drawlist.size(); i++) {
            FGraphic iGraphic = drawlist.get(i);
            if(iGraphic == null) {
                continue;
            }
            if (iGraphic instanceof FGraphicPic || iGraphic instanceof FGraphicText) {
                iGraphic.drawForBitmap(canvas);
            }
        }
        canvas.restore();
        return true;
    }

    /**
     * The same two matrices are applied, so the background pans and zooms together with the
     * graphics.
     */
    public boolean drawBackground(Canvas canvas) {
        int saveid = canvas.save();
        canvas.setMatrix(page2WhiteboardMatrix);
        canvas.concat(totalMatrix);
        if (bitmapDrawable != null) {
            bitmapDrawable.draw(canvas);
        }
        canvas.restoreToCount(saveid);
        return true;
    }

    public boolean forceDrawGraphic(FGraphic fGraphic, Canvas canvas) {
        int saveid = canvas.save();
        canvas.setMatrix(page2WhiteboardMatrix);
        canvas.concat(totalMatrix);
        // The graphic is drawn only at its own layer level.
        fGraphic.forceDraw(canvas, fGraphic.getDrawLayerLevel());
        canvas.restoreToCount(saveid);
        return true;
    }

    public boolean forceDrawGraphicWithoutLayerLevel(FGraphic fGraphic, Canvas canvas) {
        int saveid = canvas.save();
        canvas.setMatrix(page2WhiteboardMatrix);
        canvas.concat(totalMatrix);
        // drawForBitmap does not take a layer, so the graphic is drawn whatever its level.
        fGraphic.drawForBitmap(canvas);
        canvas.restoreToCount(saveid);
        return true;
    }

    public IFActionManager getActionManager() {
        return actionManager;
    }

    public IFGraphicManager getGraphicManager() {
        return graphicManager;
    }

    public IFGraphicGenerator getGraphicGenerator() {
        return graphicGenerator;
    }

    public FAction generateAction(int type) {
        // Type 5 actions are not pushed onto the stack; instead, the manager listens to their
        // state, and the cast holds because the constructor always creates an
        // FActionManagerSingleListImpl.
        FAction action = actionGenerator.generateAction(pageId, type, this);
        //类型5的动作不入栈，只监听其状态变化
        if (type != 5) {
            actionManager.pushAction(action);
        } else {
            action.setActionStateChangeListener((FActionManagerSingleListImpl)actionManager);
        }

        return action;
    }

    public FGestureDispacher getGestureDispacher() {
        return gestureDispacher;
    }

    public void setTouchState(int state) {
        gestureDispacher.setActiveGesture(state);
    }

    public void requestDraw(FDrawRequestData drawData) {
        if (requestDrawCallback != null) {
            requestDrawCallback.onDrawMessage(drawData);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // transform changes the event in place, so the caller's MotionEvent is left in page
        // coordinates after this call, and the method always returns false.
        event.transform(totalMatrixRevers);
        gestureDispacher.onTouchEvent(event);
        return false;
    }


    public interface RequestDrawCallback {
        void onDrawMessage(FDrawRequestData drawData);
    }

    public void setRequestDrawCallback(RequestDrawCallback callback) {
        requestDrawCallback = callback;
    }

    public  void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void release() {
        // unload releases the background before the reference is cleared, and after that reload
        // does nothing because the drawable is null.
        unload();
        bitmapDrawable = null;
        // Each graphic is released, but all of them stay in the manager's list.
        List<FGraphic> list =  graphicManager.getGraphics();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).release();
        }
    }

    //手势0为画笔轨迹手势
    public void setPaintColor(int color) {
        ((FGestureDrawTrace)gestureDispacher.getGesture(0)).setPaintColor(color);
    }

    /**
     * Gesture 0 must be an FGestureDrawTrace for these casts to work; all four paint setters
     * depend on that.
     */
    public void setPaintStrokeSize(int size) {
        ((FGestureDrawTrace)gestureDispacher.getGesture(0)).setPaintStrokeSize(size);
    }

    public void setOpenBrush(boolean openBrush) {
        ((FGestureDrawTrace)gestureDispacher.getGesture(0)).setOpenBrush(openBrush);
    }

    public void setBackgroundColor(int color) {
        ((FGestureDrawTrace)gestureDispacher.getGesture(0)).setBackgroundColor(color);
    }

    /**
     * Draws the background and then every graphic through drawForBitmap, whatever its layer, into
     * the caller's bitmap; the matrix is set again because drawBackground restores the canvas.
     */
    public void getPageBitmap(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        this.drawBackground(canvas);

        //设置和白板相同的坐标系
        canvas.setMatrix(page2WhiteboardMatrix);
        canvas.concat(totalMatrix);

        List<FGraphic> drawlist = new ArrayList<>();
        //构造新的列表
        drawlist.addAll(getGraphicManager().getGraphics());
        for (int i = 0; i < drawlist.size(); i++) {
            FGraphic iGraphic = drawlist.get(i);
            if(iGraphic == null) {
                continue;
            }
            iGraphic.drawForBitmap(canvas);
        }
    }

    /**
     * Releases only the background drawable; reload restores it while the reference is still held.
     */
    public void unload() {
        if (bitmapDrawable != null) {
            bitmapDrawable.release();
        }
    }

    public void reload() {
        if (bitmapDrawable != null) {
            bitmapDrawable.reload();
        }
    }

    public void setPageScaleMatrix(Matrix matrix) {
        // The values are copied, so later changes to the caller's matrix do not reach this page.
        page2WhiteboardMatrix.set(matrix);
    }

    /**
     * Both matrices are reset to identity together, but no redraw is requested here.
     */
    public void resetTransformMatrix() {
        totalMatrix.reset();
        totalMatrixRevers.reset();
    }

    /**
     * Reused scratch objects spare an allocation per gesture step, so calls to
     * updateTransformMatrix must not overlap.
     */
    private Matrix tempMatrix = new Matrix();
    private float[] values = new float[9];

    public void updateTransformMatrix(Matrix changeMatrix) {
        RectF rect = new RectF(pageRect);

        //tempMatrix 用来保存中间结果和纠偏结果
        tempMatrix.set(totalMatrix);
        // postConcat applies the change after the current transform, in screen space.
        tempMatrix.postConcat(changeMatrix);
        tempMatrix.getValues(values);

        float scale = 1f;

        //进行缩放纠偏
        if (values[Matrix.MSCALE_X] > MAX_SCALE) {
            scale = MAX_SCALE / values[Matrix.MSCALE_X];
            tempMatrix.postScale(scale, scale);
        } else if (values[Matrix.MSCALE_X] < MIN_SCALE) {
            scale = MIN_SCALE / values[Matrix.MSCALE_X];
            tempMatrix.postScale(scale, scale);
        }

        // The page rectangle is mapped through the clamped matrix to find where the content now
        // lies.
        tempMatrix.mapRect(rect);

        //进行位移纠偏
        float transX = 0f;
        float transY = 0f;
        // For a page 1000 wide at scale 1.5, a mapped span from 100 to 1600 gives transX -100 (0
        // to 1500), and a span from -700 to 800 gives transX 200 (-500 to 1000).
        if (rect.left > 0) {
            transX -= rect.left;
        }

        if (rect.right < pageRect.width()) {
            transX += pageRect.width() - rect.right;
        }

        // The vertical edges follow the same rule, so no gap opens above or below the content.
        if (rect.top > 0) {
            transY += -rect.top;
        }

        if (rect.bottom < pageRect.height()) {
            transY += pageRect.height() - rect.bottom;
        }

        tempMatrix.postTranslate(transX, transY);
        totalMatrix.set(tempMatrix);
        // The inverse is computed from the clamped matrix, so touch mapping matches exactly what
        // is drawn.
        totalMatrixRevers = MatrixUtil.getReverseMatrix(tempMatrix);

        //重绘所有的图形
        requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
    }
}
