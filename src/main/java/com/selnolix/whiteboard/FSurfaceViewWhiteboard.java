/*
 * Shows one FPage on a SurfaceView, passes touch events to it in page coordinates, and redraws it
 * on worker threads in response to draw requests. Each request the page raises arrives through
 * onDrawMessage and goes to the draw thread manager, whose threads run the runnables created in
 * surfaceChanged. SurfaceViewDrawRunnable composites three FDrawLayer bitmaps with a cached bitmap
 * of the layers under the one being changed, then locks, draws and posts the surface canvas. When
 * is2UseHWDraw is set, HwSpeedUpDrawRunnable keeps layer index 2 and passes it to the
 * DrawAccelerator instead. Draw threads exist only after surfaceChanged reports a nonzero size,
 * and paint settings are cached in fields so setPage can apply them to each new page.
 */
package com.selnolix.whiteboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selnolix.common.draw.accelerator.DrawAccelerator;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionDrawPath;
import com.selnolix.whiteboard.action.FActionStateChangeListener;
import com.selnolix.whiteboard.config.WhiteConfig;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.layer.FDrawLayer;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.thread.FDrawRectErasureData;
import com.selnolix.whiteboard.thread.FDrawRequestCopyLayerRequest;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;
import com.selnolix.whiteboard.thread.FDrawRunnable;
import com.selnolix.whiteboard.thread.FDrawThread;
import com.selnolix.whiteboard.thread.FDrawThreadManager;
import com.selnolix.whiteboard.utils.ExcutorPool;
import com.selnolix.whiteboard.view.drawable.FBackgroundDrawable;
import com.selnolix.whiteboard.view.drawable.FDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 白板类，用于展示白板相关效果
 */

public class FSurfaceViewWhiteboard extends SurfaceView implements SurfaceHolder.Callback, FPage.RequestDrawCallback, FActionStateChangeListener, FWhiteboard {
    private final static String TAG = "FSurfaceViewWhiteboard";

    /**
     * Posted 700 after an ACTION_DOWN that the page did not consume; on delivery it toggles the
     * touch state between 0 and 3.
     */
    private final static int HANDLERMSG_LONGPRESS = 4; //长按切换手势
    /**
     * Handled only when is2UseHWDraw is true, and then only clears the accelerator.
     */
    private final static int HANDLERMSG_CLEARHW = 5;   //清除硬核层画作

    private FPageManager pageManager;                   //页面管理器
    private DrawAccelerator accelerator;                //硬件加速绘制
    /**
     * Fixed in the constructors; when true, layer index 2 is left out of surface compositing and
     * is drawn by HwSpeedUpDrawRunnable for the accelerator.
     */
    private boolean is2UseHWDraw = false;               //是否开启硬核极速模式
    private FDrawable backgroundDrawable = null;      //背景绘制

    FPage whiteboardPage = null;            //显示的白板页
    /**
     * Fill used to erase graphic layers; setPaintColor sets it to the paint color's RGB with alpha
     * 0, and until then it is the int default 0.
     */
    private int backgroundColor;                        //图层擦除颜色
    /**
     * Created by initBitmapCanvas when the draw thread gets action 4097; index 0 is filled from
     * backgroundDrawable and indexes 1 and 2 hold graphics, addressed through the FDrawRequestData
     * layer constants.
     */
    private FDrawLayer[] drawLayers;                //绘板层
    //Hw加速绘板子线程
    private HwSpeedUpDrawRunnable hwSpeedUpDrawRunnable;

    private boolean remoteWhiteboardEnable = false;         //远程批注是否开启

    /**
     * Read only by calculateScaleMatrix; 0 scales by view height, any other value by view width.
     */
    private int pageAlignType = 0; // 页面对齐模式：0为高度对齐，其他为宽度对齐

    /**
     * 白板消息处理：长按切换手势、清除硬核层画作
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // States other than 0 and 3 are left unchanged. The dispatcher is switched first, and
            // the new state is then recorded with updateTouchActionState, which does not call the
            // page again.
            if (HANDLERMSG_LONGPRESS == msg.what) {
                if (touchActionState == 0) {
                    if (whiteboardPage != null) {
                        whiteboardPage.getGestureDispacher().setActiveGesture(3, true);
                        updateTouchActionState(3);
                    }
                } else if (touchActionState == 3) {
                    if (whiteboardPage != null) {
                        whiteboardPage.getGestureDispacher().setActiveGesture(0, true);
                        updateTouchActionState(0);
                    }
                }
            } else if (HANDLERMSG_CLEARHW == msg.what) {
                // Does nothing outside is2UseHWDraw mode or while no accelerator has been set.
                if (is2UseHWDraw) {
                    Log.e(TAG, "clear native draw:::::::::");
                    if (accelerator != null) {
                        accelerator.clear();
                    }
                }
            }
            super.handleMessage(msg);
        }
    };
    //远程控制相关
    private boolean isRemoteDowned = false;

    //测试
    private TestRunnable testRunnable = new TestRunnable();

    /**
     * These paint and touch settings survive page changes and are pushed into every page given to
     * setPage.
     */
    private int paintColor = WhiteConfig.DEFAULT_PENCIL_COLOR;     //白板默认画笔颜色值
    private int paintStrokeSize = 6;                //默认画笔粗细
    private boolean is2OpenBrush = true;            //是否开启笔触
    private int touchActionState = 0; //页面当前响应状态
    private boolean isTouchEnable = true;                   //是否响应触摸事件

    /**
     * Maps page pixels to view pixels; reverseScaleMatrix is its inverse and is applied to
     * incoming touch events. Both are rebuilt by calculateScaleMatrix.
     */
    private Matrix scaleMatrix = new Matrix();                      //页面像素缩放到实际像素的比例
    private Matrix reverseScaleMatrix = new Matrix();               //将实际像素缩放到页面像素的比例

    private FDrawThreadManager drawThreadManager;                    //绘图子线程管理

    //surfaceView绘制子线程
    private SurfaceViewDrawRunnable surfaceViewDrawRunnable;

    /**
     * 在xml中创建白板
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    public FSurfaceViewWhiteboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 32-bit surface with alpha, to match the ARGB_8888 bitmaps drawn onto it.
        getHolder().setFormat(PixelFormat.RGBA_8888);
        // Registers the callbacks, so draw threads start in surfaceChanged and stop in
        // surfaceDestroyed.
        getHolder().addCallback(this);
        // A view created from XML never uses the accelerator path.
        is2UseHWDraw = false;
        FDrawable paintDrawable = new FBackgroundDrawable();
        FBackgroundDrawable backgroundDrawable = new FBackgroundDrawable();
        // Default grid background; setPage copies its grid background color into the page.
        backgroundDrawable.setGridBackgroundColor(Color.parseColor("#BDBDBD"));
        backgroundDrawable.setGridStep(80);
        backgroundDrawable.setGridLineColor(Color.parseColor("#55000000"));
        backgroundDrawable.setGridStrokeSize(1);

        this.backgroundDrawable = backgroundDrawable;

        drawThreadManager = new FDrawThreadManager();
    }

    /**
     * 在java代码中创建白板
     *
     * @param context    上下文
     * @param is2UseHWDraw 是否开启硬核模式
     */
    public FSurfaceViewWhiteboard(Context context, boolean is2UseHWDraw) {
        super(context);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        getHolder().addCallback(this);

        // The accelerator path is enabled only when it is requested and
        // AuthorUtils.isHandWriteOK() returns true.
        if (is2UseHWDraw && AuthorUtils.isHandWriteOK()) {
            this.is2UseHWDraw = true;
        } else {
            this.is2UseHWDraw = false;
        }

        //初始化背景相关
        FDrawable paintDrawable = new FBackgroundDrawable();
        FBackgroundDrawable backgroundDrawable = new FBackgroundDrawable();
        backgroundDrawable.setGridBackgroundColor(Color.parseColor("#BDBDBD"));
        backgroundDrawable.setGridStep(80);
        backgroundDrawable.setGridLineColor(Color.parseColor("#55000000"));
        backgroundDrawable.setGridStrokeSize(1);

        this.backgroundDrawable = backgroundDrawable;


        drawThreadManager = new FDrawThreadManager();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false does not consume the event, so the rest of this gesture is not delivered
        // here.
        if (!isTouchEnable) {
            return false;
        }

        if (whiteboardPage != null) {
            // Mutates the event in place into page coordinates. Example: view height 720 gives a
            // page scale of 720/1080 ≈ 0.667 and a reverse scale of 1.5, so a touch at (100, 200)
            // reaches the page as (150, 300).
            event.transform(reverseScaleMatrix);
            boolean done = whiteboardPage.onTouchEvent(event);
            // A long press is armed only when the page did not consume the down, so a page gesture
            // that takes the down never triggers the state toggle.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                if (!done) {
                    handler.sendEmptyMessageDelayed(HANDLERMSG_LONGPRESS, 700);
                    isRemoteDowned = true;
                }
            } else {
                if (isRemoteDowned) {
                    if (handler.hasMessages(HANDLERMSG_LONGPRESS)) {
                        handler.removeMessages(HANDLERMSG_LONGPRESS);
                    }
                    isRemoteDowned = false;
                }
            }
        }
        // Consumes every event while touch is enabled, even without a page, so the whole gesture
        // keeps arriving here.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, int height) {
        // Zero-sized surface changes are ignored, so no threads or bitmaps are built at size 0.
        if (width > 0 && height > 0) {
            // Reads getWidth and getHeight rather than the callback arguments.
            calculateScaleMatrix();             //重新计算页面与实际像素缩放的比例

            if (whiteboardPage != null) {
                // The scale matrix and size are set before resetTransformMatrix, so the reset uses
                // the new geometry.
                whiteboardPage.setPageScaleMatrix(scaleMatrix);
                whiteboardPage.setSize(width, height);
                whiteboardPage.resetTransformMatrix();
            }
            // Old threads are stopped and released before new ones are created, because each new
            // runnable allocates its cached bitmap at the current size.
            if (surfaceViewDrawRunnable != null) {
                drawThreadManager.requestStop();
                drawThreadManager.release();
            }

            // Both branches create the surface runnable; the accelerator branch adds a second
            // thread for HwSpeedUpDrawRunnable.
            if (!is2UseHWDraw) {
                FDrawThread drawThread = drawThreadManager.createDrawThread();
                surfaceViewDrawRunnable = new SurfaceViewDrawRunnable();
                drawThread.setDrawRunnable(surfaceViewDrawRunnable);

                drawThread.start();
            } else {
                FDrawThread drawThread = drawThreadManager.createDrawThread();
                surfaceViewDrawRunnable = new SurfaceViewDrawRunnable();
                drawThread.setDrawRunnable(surfaceViewDrawRunnable);

                drawThread.start();

                FDrawThread hwSpeedUpThread = drawThreadManager.createDrawThread();
                hwSpeedUpDrawRunnable = new HwSpeedUpDrawRunnable();
                hwSpeedUpThread.setDrawRunnable(hwSpeedUpDrawRunnable);

                hwSpeedUpThread.start();
            }
            // Called after every thread has been started with its runnable attached.
            drawThreadManager.requestStart();

            if (whiteboardPage != null) {
                // Asks for a full repaint so the fresh threads and bitmaps show the page at once.
                whiteboardPage.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed:::::::::::::::::::::");
        if (drawThreadManager != null) {
            // Stops the threads only; they are released on the next surfaceChanged.
            drawThreadManager.requestStop();
        }
    }

    private void initBitmapCanvas(int width, int height) {
        // All three layers share one size, which must equal the cached bitmap's size because the
        // layers are drawn onto it at (0, 0).
        drawLayers = new FDrawLayer[3];
        drawLayers[0] = new FDrawLayer(width, height);
        drawLayers[1] = new FDrawLayer(width, height);
        drawLayers[2] = new FDrawLayer(width, height);
    }

    @Override
    public void onActionStart(FAction action, Object item) {
        if (action instanceof FActionDrawPath) {
            if (is2UseHWDraw) {


            }
        }
    }

    @Override
    public void onActionUnDo(FAction action, Object item) {

    }

    @Override
    public void onActionRedo(FAction action, Object item) {

    }

    @Override
    public void onActionRemoteUndo(FAction action, Object item) {

    }

    @Override
    public void onActionRemoteRedo(FAction action, Object item) {

    }

    @Override
    public void onActionFinish(FAction action, Object item) {
        if (whiteboardPage.getActionManager().isContainAction(2, 1)) {

        }
    }

    @Override
    public void onActionDoing(FAction action, Object item) {

    }

    /**
     * 设置显示的白板页
     * @param page 白板页
     */
    @Override
    public void setPage(FPage page) {
        //只有新设置的白板页不等于原来的白板页时才更新
        if (whiteboardPage != page) {
            //当原来设置过白板页时，释放原来白板页的资源
            if (whiteboardPage != null) {
                // Detaches the previous page so it stops sending draw requests and action
                // callbacks here and its gestures end.
                whiteboardPage.getActionManager().removeActionStateChangeListener(this);
                whiteboardPage.setRequestDrawCallback(null);
                whiteboardPage.getGestureDispacher().stopActiveGesture();
                whiteboardPage.getGestureDispacher().stop();
            }
            // page must be non-null, because it is dereferenced right after the assignment.
            this.whiteboardPage = page;
            // The view size may still be 0 before layout; surfaceChanged sets the size and matrix
            // again.
            this.whiteboardPage.setSize(getWidth(), getHeight());
            this.whiteboardPage.setPageScaleMatrix(scaleMatrix);
            this.whiteboardPage.resetTransformMatrix();
        }

        // This block and the rest run even when page is the current page, so calling setPage again
        // reapplies the cached settings and asks for a full repaint.
        if (backgroundDrawable != null && backgroundDrawable instanceof FBackgroundDrawable) {
            FBackgroundDrawable backgroundDrawable = (FBackgroundDrawable) this.backgroundDrawable;
            this.whiteboardPage.setBackgroundColor(backgroundDrawable.getGridBackgroundColor());
        }
        this.whiteboardPage.setTouchState(touchActionState);
        this.whiteboardPage.getActionManager().addActionStateChangeListener(this);
        this.whiteboardPage.setPaintColor(paintColor);
        this.whiteboardPage.setPaintStrokeSize(paintStrokeSize);
        this.whiteboardPage.setOpenBrush(is2OpenBrush);
        this.whiteboardPage.setRequestDrawCallback(this);
        this.whiteboardPage.getGestureDispacher().start();

        // A full repaint draws the new page's background and every graphic layer.
        this.whiteboardPage.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
    }

    @Override
    public FPage getPage() {
        return this.whiteboardPage;
    }

    /**
     * 设置画笔颜色
     * @param color 颜色值
     */
    @Override
    public void setPaintColor(int color) {
        paintColor = color;
        // Example: color 0xFF3366CC gives backgroundColor 0x003366CC, so erased layers become
        // transparent.
        backgroundColor = alphaEvaluator(0, color);
        if (whiteboardPage != null) {
            whiteboardPage.setPaintColor(color);
        }
    }

    /**
     * 设置画笔线条粗细
     * @param paintStrokeSize 画笔线条粗细
     */
    @Override
    public void setPaintStrokeSize(int paintStrokeSize) {
        this.paintStrokeSize = paintStrokeSize;
        if (whiteboardPage != null) {
            whiteboardPage.setPaintStrokeSize(paintStrokeSize);
        }
    }

    /**
     * 是否开启画笔触感
     * @param openBush 是否开启
     */
    @Override
    public void setOpenBush(boolean openBush) {
        is2OpenBrush = openBush;
        if (whiteboardPage != null) {
            whiteboardPage.setOpenBrush(is2OpenBrush);
        }
    }

    /**
     * 设置白板触摸状态
     * @param touchActionState 触摸状态
     */
    @Override
    public void setTouch2ActionState(int touchActionState) {
        // With no page set the call is ignored and touchActionState keeps its old value.
        if (whiteboardPage != null) {
            this.touchActionState = touchActionState;
            whiteboardPage.setTouchState(touchActionState);
        }
    }

    @Override
    public int getTouchState() {
        return this.touchActionState;
    }

    @Override
    public void updateTouchActionState(int touchActionState) {
        // Records the state without telling the page; the long-press handler uses this after it
        // has already switched the gesture dispatcher.
        this.touchActionState = touchActionState;
    }

    @Override
    public void stopTouchActions() {
        if (whiteboardPage != null) {
            whiteboardPage.getGestureDispacher().stopActiveGesture();
        }
    }

    @Override
    public void setBackgroundDrawable(FDrawable backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
        // The full repaint calls backgroundDrawable.draw on layer 0, which is how a new drawable
        // reaches the screen.
        if (whiteboardPage != null) {
            whiteboardPage.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
        }
        // Only an FBackgroundDrawable passes its grid background color on to the page.
        if (whiteboardPage != null && backgroundDrawable instanceof FBackgroundDrawable) {
            FBackgroundDrawable backgau = (FBackgroundDrawable) backgroundDrawable;
            whiteboardPage.setBackgroundColor(backgau.getGridBackgroundColor());
        }
    }

    @Override
    public FDrawable getBackgroundDrawable() {
        return this.backgroundDrawable;
    }

    @Override
    public void setIsRemoteWhiteboardEnable(boolean enable) {
        remoteWhiteboardEnable = enable;
    }

    /**
     * 设置硬核加速
     * @param accelerator 加速绘制器
     */
    public void setDrawAccelerator(DrawAccelerator accelerator) {
        this.accelerator = accelerator;
    }

    /**
     * 获取页面管理器
     * @return 页面管理器
     */
    @Override
    public FPageManager getPageManager() {
        return pageManager;
    }

    /**
     * 设置页面管理器
     * @param pageManager 页面管理器
     */
    @Override
    public void setPageManager(FPageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * 设置是否响应触摸事件
     * @param enable 是否响应
     */
    @Override
    public void setTouchEnable(boolean enable) {
        // The gesture dispatcher is stopped only when touch goes from enabled to disabled.
        if (isTouchEnable != enable) {
            if (!enable) {
                if (whiteboardPage != null) {
                    whiteboardPage.getGestureDispacher().stop();
                }
            }
        }
        isTouchEnable = enable;
    }

    @Override
    public boolean isTouchEnable() {
        return isTouchEnable;
    }

    @Override
    public void onDrawMessage(FDrawRequestData data) {
        // Every draw request raised by the page through RequestDrawCallback goes to the thread
        // manager here; before the manager exists it is dropped.
        if (drawThreadManager != null) {
            drawThreadManager.dispatchDrawMessage(data);
        }
    }

    /**
     * surfaceview绘制子线程
     */
    private class SurfaceViewDrawRunnable extends FDrawRunnable {
        /**
         * Highest layer index already composited into cachedBitmap; -1 means none. A full repaint
         * leaves it at 0 (background only), and a draw on layer L leaves it at L - 1.
         */
        private int cachedLayers = -1;

        private Bitmap cachedBitmap;
        private Canvas cachedCanvas;

        public SurfaceViewDrawRunnable() {
            // Sized to the view at construction, which happens in surfaceChanged after the size
            // check.
            cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            cachedCanvas = new Canvas(cachedBitmap);
        }

        private Canvas getDrawCanvas() {
            // May return null when the surface cannot be locked; every caller checks before
            // drawing.
            return getHolder().lockCanvas();
        }

        private void postDrawCanvas(Canvas canvas) {
            // Each successful lock must be followed by exactly one post, or the surface stays
            // locked.
            getHolder().unlockCanvasAndPost(canvas);
        }


        @Override
        public void release() {
            // Recycles only the cached bitmap; the layer bitmaps are released in the 4096 branch
            // of handlerMessage.
            Log.e(TAG, "surface view runnable release::::::");
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
        }

        @Override
        public void handlerMessage(Message msg) {
            // The request object is carried in the message bundle under the key "value".
            FDrawRequestData drawRequestData = (FDrawRequestData) msg.getData().get("value");
            // The page field is read once, so the whole message works on one page even if setPage
            // runs meanwhile.
            FPage whiteboardPage = FSurfaceViewWhiteboard.this.whiteboardPage;
            //初始化数据
            if (drawRequestData.action == 4097) {
                // Builds the three layers at the current view size.
                initBitmapCanvas(getWidth(), getHeight());
            } else if (drawRequestData.action == 4096) {
                if (cachedBitmap == null) {
                    return;
                }
                //硬核模式下不释放第三层
                int releaseLimit = 3;
                if (is2UseHWDraw) {
                    releaseLimit = 2;
                }
                if (drawLayers != null) {
                    for (int i = 0; i < releaseLimit; i++) {
                        if (drawLayers == null) {
                            return;
                        }
                        if (drawLayers[i] != null) {
                            drawLayers[i].release();
                            drawLayers[i] = null;
                        }
                    }
                }
                // The array is kept in accelerator mode so HwSpeedUpDrawRunnable can still reach
                // index 2.
                if (!is2UseHWDraw) {
                    drawLayers = null;
                }
                // With cachedBitmap gone, later requests take the branch below until a new
                // runnable is built.
                this.release();
            } else if (drawRequestData.action == 4098) {
                // Drops the cached bitmap but keeps the layers.
                this.release();
            } else if (drawLayers == null || cachedBitmap == null || cachedBitmap.isRecycled()) {
                //画布不可用时，仅更新图形的绘制层级
                if (drawRequestData.action == FDrawRequestData.ACTION_COPYLAYER) {
                    FDrawRequestCopyLayerRequest copyLayerRequest = (FDrawRequestCopyLayerRequest) drawRequestData;
                    FGraphic graphic = whiteboardPage.getGraphicManager().getGraphic(copyLayerRequest.graphicId);
                    if (graphic != null) {
                        graphic.setDrawLayerLevel(copyLayerRequest.toLayer);
                    }
                }
            } else if (drawRequestData.action == FDrawRequestData.ACTION_COPYLAYER) {
                // Moves a finished graphic onto toLayer. Outside accelerator mode its level
                // changes here, layer 2 is cleared, and the graphic is drawn into toLayer. In
                // accelerator mode the level is left as is; HwSpeedUpDrawRunnable sets it to
                // DRAWLAYER1 on ACTION_REMOVEHWGRAPHIC.
                FDrawRequestCopyLayerRequest copyLayerRequest = (FDrawRequestCopyLayerRequest) drawRequestData;
                FGraphic graphic = whiteboardPage.getGraphicManager().getGraphic(copyLayerRequest.graphicId);
                if (graphic != null) {
                    if (!is2UseHWDraw) {
                        graphic.setDrawLayerLevel(copyLayerRequest.toLayer);
                        drawLayers[FDrawRequestData.DRAWLAYER2].getBitmap().eraseColor(backgroundColor);
                    }

                    // When the cache already contains layer 1, the graphic is also drawn into the
                    // cache so the cached composite matches the layer.
                    if (cachedLayers == FDrawRequestData.DRAWLAYER1) {
                        whiteboardPage.forceDrawGraphicWithoutLayerLevel(graphic, cachedCanvas);
                    }
                    whiteboardPage.forceDrawGraphicWithoutLayerLevel(graphic, drawLayers[copyLayerRequest.toLayer].getCanvas());

                    Canvas canvas = getDrawCanvas();
                    if (canvas != null) {
                        canvas.drawBitmap(cachedBitmap, 0, 0, null);
                        // Layer 1 is drawn separately only when the cache does not already include
                        // it.
                        if (cachedLayers != FDrawRequestData.DRAWLAYER1) {
                            canvas.drawBitmap(drawLayers[FDrawRequestData.DRAWLAYER1].getBitmap(), 0, 0, null);
                        }
                        if (!is2UseHWDraw) {
                            // Layer 2 graphics go straight onto the surface canvas rather than
                            // through the layer-2 bitmap cleared above.
                            whiteboardPage.forceDrawGraphics(canvas, FDrawRequestData.DRAWLAYER2);
                        }
                        postDrawCanvas(canvas);
                    }
                }
            } else if (drawRequestData.action == FDrawRequestData.ACTION_DRAW) {
                FDrawRequestUpdateData drawRequestUpdateData = (FDrawRequestUpdateData) drawRequestData;
                // In accelerator mode layer-2 draws belong to HwSpeedUpDrawRunnable and are
                // skipped here.
                if (is2UseHWDraw && drawRequestUpdateData.actionLayer == FDrawRequestData.DRAWLAYER2) {
                    return;
                }
                int actionLayer = drawRequestUpdateData.actionLayer;
                // need2ClearLayers > 0 means erase and force-redraw the whole layer; otherwise
                // drawGraphics draws onto the existing bitmap.
                boolean redrawCurrentLayer = drawRequestUpdateData.need2ClearLayers > 0;
                // The cache is rebuilt only when it does not already hold layers 0 to L - 1.
                // Example: after a full repaint cachedLayers is 0, so a draw on layer 1 reuses the
                // cache, while a draw on layer 2 redraws layers 0 and 1 into it.
                if (cachedLayers != actionLayer - 1) {
                    for (int layer = 0; layer <= actionLayer - 1; layer++) {
                        if (layer == 0) {
                            cachedCanvas.drawBitmap(drawLayers[FDrawRequestData.BACKGROUNDLAYER].getBitmap(), 0, 0, null);
                            whiteboardPage.drawBackground(cachedCanvas);
                        } else {
                            whiteboardPage.drawGraphics(drawLayers[layer].getCanvas(), layer);
                            cachedCanvas.drawBitmap(drawLayers[layer].getBitmap(), 0, 0, null);
                        }
                    }
                }
                if (redrawCurrentLayer) {
                    drawLayers[drawRequestUpdateData.actionLayer].getBitmap().eraseColor(backgroundColor);
                    whiteboardPage.forceDrawGraphics(drawLayers[drawRequestUpdateData.actionLayer].getCanvas(), drawRequestUpdateData.actionLayer);
                } else {
                    whiteboardPage.drawGraphics(drawLayers[drawRequestUpdateData.actionLayer].getCanvas(), drawRequestUpdateData.actionLayer);
                }
                // Only the cache and the action layer reach this frame; layers above the action
                // layer are not drawn.
                Canvas canvas = getDrawCanvas();
                if (canvas != null) {

                    canvas.drawBitmap(cachedBitmap, 0, 0, null);
                    if (redrawCurrentLayer) {
                        // After a full redraw, the layer's graphics are also force-drawn directly
                        // onto the surface instead of copying the bitmap.
                        whiteboardPage.forceDrawGraphics(canvas, drawRequestUpdateData.actionLayer);
                    } else {
                        canvas.drawBitmap(drawLayers[drawRequestUpdateData.actionLayer].getBitmap(), 0, 0, null);
                    }
                    postDrawCanvas(canvas);

                    // Updated only after a frame is posted, so a failed lock makes the next
                    // request rebuild the cache again.
                    cachedLayers = actionLayer - 1;
                }


            } else if (drawRequestData.action == FDrawRequestData.ACTION_RECTERASURE) {
                FDrawRectErasureData erasureData = (FDrawRectErasureData) drawRequestData;
                // State 0 rebuilds the cache with the background and then forceDrawPics; state 1
                // rebuilds it with the background only.
                if (erasureData.state == 0) {
                    cachedCanvas.drawBitmap(drawLayers[FDrawRequestData.BACKGROUNDLAYER].getBitmap(), 0, 0, null);
                    whiteboardPage.drawBackground(cachedCanvas);
                    whiteboardPage.forceDrawPics(cachedCanvas);
                } else if (erasureData.state == 1) {
                    cachedCanvas.drawBitmap(drawLayers[FDrawRequestData.BACKGROUNDLAYER].getBitmap(), 0, 0, null);
                    whiteboardPage.drawBackground(cachedCanvas);
                }

                //重绘当前操作图层
                drawLayers[erasureData.actionLayer].getBitmap().eraseColor(backgroundColor);
                whiteboardPage.forceDrawGraphics(drawLayers[erasureData.actionLayer].getCanvas(), erasureData.actionLayer);

                Canvas lockCanvas = getDrawCanvas();
                if (lockCanvas == null) {
                    return;
                }
                lockCanvas.drawBitmap(cachedBitmap, 0, 0, null);
                // Layer 1 is always composited, and layer 2 only outside accelerator mode.
                lockCanvas.drawBitmap(drawLayers[1].getBitmap(), 0, 0, null);
                if (!is2UseHWDraw) {
                    lockCanvas.drawBitmap(drawLayers[2].getBitmap(), 0, 0, null);
                }
                postDrawCanvas(lockCanvas);
                // Recorded as background only, so the next draw on layer 2 rebuilds layer 1 into
                // the cache.
                cachedLayers = 0;
            } else if (drawRequestData.action == FDrawRequestData.ACTION_REQUESTDRALLALL) {
                // Returns without drawing until action 4097 has built the layers.
                if (drawLayers == null) {
                    return;
                }
                for (int i = 0; i < drawLayers.length; i++) {
                    if (i == 0) {
                        // Layer 0 is repainted from backgroundDrawable, copied into the cache, and
                        // the page background is drawn on top.
                        backgroundDrawable.draw(drawLayers[i].getCanvas());
                        cachedCanvas.drawBitmap(drawLayers[i].getBitmap(), 0, 0, null);
                        whiteboardPage.drawBackground(cachedCanvas);
                    } else if (!is2UseHWDraw || i != 2) {
                        drawLayers[i].getBitmap().eraseColor(backgroundColor);   //擦除图层
                        whiteboardPage.forceDrawGraphics(drawLayers[i].getCanvas(), i);
                    }
                }

                Canvas canvas = getDrawCanvas();
                if (canvas == null) {
                    Log.d(TAG, "ACTION_REQUESTDRALLALL lockCanvas is null::::::::::::::::::::::::");
                    return;
                }
                canvas.drawBitmap(cachedBitmap, 0, 0, null);
                // Composites from index 1 upward; in accelerator mode the loop stops before index
                // 2.
                for (int i = 1; i < drawLayers.length; i++) {
                    if (is2UseHWDraw && i == 2) {
                        break;
                    }
                    canvas.drawBitmap(drawLayers[i].getBitmap(), 0, 0, null);
                }
                postDrawCanvas(canvas);
                this.cachedLayers = 0;
            } else if (drawRequestData.action == FDrawRequestData.ACTION_UPDATEBACKGROUND) {
                // Rebuilds the cache from the existing layer-0 bitmap without running
                // backgroundDrawable.draw, so only the page's own background is refreshed.
                cachedCanvas.drawBitmap(drawLayers[FDrawRequestData.BACKGROUNDLAYER].getBitmap(), 0, 0, null);
                whiteboardPage.drawBackground(cachedCanvas);
                Canvas canvas = getDrawCanvas();
                if (canvas == null) {
                    return;
                }
                canvas.drawBitmap(cachedBitmap, 0, 0, null);
                canvas.drawBitmap(drawLayers[1].getBitmap(), 0, 0, null);
                if (!is2UseHWDraw) {
                    canvas.drawBitmap(drawLayers[2].getBitmap(), 0, 0, null);
                }
                postDrawCanvas(canvas);
                this.cachedLayers = 0;
            } else if (drawRequestData.action == FDrawRequestData.ACTION_REDRW) {
                // Works like ACTION_DRAW, but skips layer 2 when rebuilding the cache in
                // accelerator mode, has no early return for layer 2, and locks the surface before
                // updating the action layer.
                FDrawRequestUpdateData redrawLayerData = (FDrawRequestUpdateData) drawRequestData;
                int redrawLayer = redrawLayerData.actionLayer;
                if (cachedLayers != redrawLayer - 1) {
                    for (int layer = 0; layer <= redrawLayer - 1; layer++) {
                        if (layer == 0) {
                            cachedCanvas.drawBitmap(drawLayers[FDrawRequestData.BACKGROUNDLAYER].getBitmap(), 0, 0, null);
                            whiteboardPage.drawBackground(cachedCanvas);
                        } else if (!is2UseHWDraw || layer != 2) {
                            whiteboardPage.drawGraphics(drawLayers[layer].getCanvas(), layer);
                            cachedCanvas.drawBitmap(drawLayers[layer].getBitmap(), 0, 0, null);
                        }
                    }
                }

                Canvas canvas = getDrawCanvas();
                if (canvas == null) {
                    return;
                }

                if (redrawLayerData.need2ClearLayers > 0) {
                    drawLayers[redrawLayerData.actionLayer].getBitmap().eraseColor(backgroundColor);
                    whiteboardPage.forceDrawGraphics(drawLayers[redrawLayerData.actionLayer].getCanvas(), redrawLayerData.actionLayer);
                } else {
                    whiteboardPage.drawGraphics(drawLayers[redrawLayerData.actionLayer].getCanvas(), redrawLayerData.actionLayer);
                }

                canvas.drawBitmap(cachedBitmap, 0, 0, null);
                // Only the cache and the action layer are composited, so layers above it are
                // missing from this frame.
                canvas.drawBitmap(drawLayers[redrawLayerData.actionLayer].getBitmap(), 0, 0, null);
                postDrawCanvas(canvas);
                cachedLayers = redrawLayer - 1;
            }
        }
    }

    /**
     * 硬核加速绘图子线程，
     */
    private class HwSpeedUpDrawRunnable extends FDrawRunnable {
        /**
         * Ids of graphics copied out of layer 2 whose delayed ACTION_REMOVEHWGRAPHIC has not yet
         * arrived. While an id is listed, a full redraw of layer 2 also force-draws that graphic
         * so it stays on screen.
         */
        private List<String> lastDrawedGraphicId = new ArrayList<>();

        @Override
        public void handlerMessage(Message msg) {
            // Every request is dropped while layer 2 is missing or recycled, including after this
            // runnable's own 4096 release.
            if (drawLayers == null || (drawLayers[2] == null) || drawLayers[2].getBitmap() == null || drawLayers[2].getBitmap().isRecycled()) {
                return;
            }
            FPage whiteboardPage = FSurfaceViewWhiteboard.this.whiteboardPage;

            FDrawRequestData drawRequestData = (FDrawRequestData) msg.getData().get("value");
            if (!is2UseHWDraw) {
                return;
            }
            if (whiteboardPage == null) {
                return;
            }

            // Only layer-2 draws are handled here; draws on other layers are ignored.
            if (drawRequestData.action == FDrawRequestData.ACTION_DRAW) {
                FDrawRequestUpdateData drawRequestUpdateData = (FDrawRequestUpdateData) drawRequestData;
                if (is2UseHWDraw && drawRequestUpdateData.actionLayer == FDrawRequestData.DRAWLAYER2) {
                    boolean redrawCurrentLayer = drawRequestUpdateData.need2ClearLayers > 0;
                    if (redrawCurrentLayer) {
                        drawLayers[drawRequestUpdateData.actionLayer].getBitmap().eraseColor(backgroundColor);
                        whiteboardPage.forceDrawGraphics(drawLayers[drawRequestUpdateData.actionLayer].getCanvas(), drawRequestUpdateData.actionLayer);

                        for (int i = 0; i < lastDrawedGraphicId.size(); i++) {
                            FGraphic graphic = whiteboardPage.getGraphicManager().getGraphic(lastDrawedGraphicId.get(i));
                            if (graphic != null) {
                                // Uses each graphic's own level, which stays at layer 2 until
                                // ACTION_REMOVEHWGRAPHIC moves it to DRAWLAYER1.
                                graphic.forceDraw(drawLayers[drawRequestUpdateData.actionLayer].getCanvas(), graphic.getDrawLayerLevel());
                            }
                        }

                    } else {
                        whiteboardPage.drawGraphics(drawLayers[drawRequestUpdateData.actionLayer].getCanvas(), drawRequestUpdateData.actionLayer);
                    }
                    if (accelerator != null) {
                        // Each change to layer 2 is passed to the accelerator as the whole bitmap.
                        accelerator.update(drawLayers[drawRequestUpdateData.actionLayer].getBitmap());
                    }
                }
            } else if (drawRequestData.action == FDrawRequestData.ACTION_COPYLAYER) {
                // Nothing is drawn here; the id is recorded and a removal request with delayTime
                // 120 is sent back through the page.
                FDrawRequestCopyLayerRequest copyLayerRequest = (FDrawRequestCopyLayerRequest) drawRequestData;

                FDrawRequestCopyLayerRequest clearHwDrawData = FDrawRequestCopyLayerRequest.constructRemoveHWGraphicData(copyLayerRequest.graphicId);
                FGraphic graphic = whiteboardPage.getGraphicManager().getGraphic(copyLayerRequest.graphicId);
                if (graphic == null) {
                    return;
                }
                lastDrawedGraphicId.add(copyLayerRequest.graphicId);
                clearHwDrawData.delayTime = 120;
                whiteboardPage.requestDraw(clearHwDrawData);
            } else if (drawRequestData.action == FDrawRequestData.ACTION_REMOVEHWGRAPHIC) {
                FDrawRequestCopyLayerRequest removedHwData = (FDrawRequestCopyLayerRequest) drawRequestData;
                // Removes only the first matching id per request and moves that graphic to
                // DRAWLAYER1.
                for (int i = 0; i < lastDrawedGraphicId.size(); i++) {
                    String currentId = lastDrawedGraphicId.get(i);
                    if (currentId.equals(removedHwData.graphicId)) {
                        lastDrawedGraphicId.remove(i);
                        FGraphic graphic = whiteboardPage.getGraphicManager().getGraphic(currentId);
                        if (graphic != null) {
                            graphic.setDrawLayerLevel(FDrawRequestData.DRAWLAYER1);
                        }
                        break;
                    }
                }
                // Layer 2 is repainted only after the last pending graphic is removed, so graphics
                // copied in quick succession stay visible until all removals arrive.
                if (lastDrawedGraphicId.size() == 0) {
                    drawLayers[FDrawRequestData.DRAWLAYER2].getBitmap().eraseColor(backgroundColor);
                    whiteboardPage.forceDrawGraphics(drawLayers[FDrawRequestData.DRAWLAYER2].getCanvas(), FDrawRequestData.DRAWLAYER2);
                    if (accelerator != null) {
                        accelerator.update(drawLayers[FDrawRequestData.DRAWLAYER2].getBitmap());
                    }
                }
            } else if (drawRequestData.action == FDrawRequestData.ACTION_CLEARLAYER) {
                FDrawRequestUpdateData clearLayerData = (FDrawRequestUpdateData) drawRequestData;
                if (clearLayerData.actionLayer == FDrawRequestData.DRAWLAYER2) {
                    // Erased to Color.TRANSPARENT rather than backgroundColor before being passed
                    // to the accelerator.
                    drawLayers[FDrawRequestData.DRAWLAYER2].getBitmap().eraseColor(Color.TRANSPARENT);
                    if (accelerator != null) {
                        accelerator.update(drawLayers[FDrawRequestData.DRAWLAYER2].getBitmap());
                    }
                }
            } else if (drawRequestData.action == FDrawRequestData.ACTION_REQUESTDRALLALL) {
                // Clears the accelerator and erases layer 2 without redrawing graphics onto it.
                if (drawLayers[FDrawRequestData.DRAWLAYER2] != null) {
                    if (accelerator != null) {
                        accelerator.clear();
                    }
                    drawLayers[FDrawRequestData.DRAWLAYER2].getBitmap().eraseColor(backgroundColor);
                }
            } else if (drawRequestData.action == 4096) {
                if (drawLayers != null && drawLayers[FDrawRequestData.DRAWLAYER2] != null) {
                    drawLayers[FDrawRequestData.DRAWLAYER2].release();
                }


                // Every graphic left on layer 2 is moved to DRAWLAYER1, so later composites of
                // layer 1 include it.
                List<FGraphic> allGraphic = whiteboardPage.getGraphicManager().getGraphics();
                for (int i = 0; i < allGraphic.size(); i++) {
                    FGraphic graphic = allGraphic.get(i);
                    if (graphic == null) {
                        continue;
                    }
                    if (graphic.getDrawLayerLevel() == FDrawRequestUpdateData.DRAWLAYER2) {
                        graphic.setDrawLayerLevel(FDrawRequestData.DRAWLAYER1);
                    }
                }
                // The pending ids are dropped because their graphics have already been moved to
                // layer 1.
                lastDrawedGraphicId.clear();
                if (accelerator != null) {
                    accelerator.clear();
                }
            }
        }

        @Override
        public void release() {

        }
    }


    private class TestRunnable implements Runnable {
        /**
         * Once start is called, run keeps dispatching while this is true.
         */
        private boolean isStart = false;

        public void start() {
            isStart = true;
            ExcutorPool.submit(this);
        }

        @Override
        public void run() {
            while (isStart) {
                // Sends a layer-2 draw request straight to the thread manager every 5 ms.
                drawThreadManager.dispatchDrawMessage(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER2, FDrawRequestData.DRAWLAYER2));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 计算像素缩放比
     */
    private void calculateScaleMatrix() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Resetting first stops each call from stacking onto the previous scale.
        scaleMatrix.reset();
        reverseScaleMatrix.reset();
        if (pageAlignType == 0) {
            // Height mode maps 1080 page pixels to the view height. Example: a height of 720 gives
            // a scale of 0.667 and a reverse scale of 1.5.
            float engineScale = viewHeight * 1.0f / 1080;

            scaleMatrix.postScale(engineScale, engineScale);
            reverseScaleMatrix.postScale(1.0f / engineScale, 1 / engineScale);
        } else {
            // Width mode uses 1920 / viewWidth. Example: a width of 960 gives a scale of 2.0 and a
            // reverse scale of 0.5.
            float engineScale = 1920 * 1.0f / viewWidth;

            scaleMatrix.postScale(engineScale, engineScale);
            reverseScaleMatrix.postScale(1.0f / engineScale, 1 / engineScale);
        }
    }

    /**
     * Keeps the RGB of startValue and replaces its alpha with fraction * 256. Example: fraction
     * 0.5 with 0xFF3366CC gives alpha 128, that is 0x803366CC. Fractions from 0 up to just under 1
     * keep alpha within 0 to 255.
     */
    public static int alphaEvaluator(float fraction, int startValue) {
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;

        int alpha = (int) (fraction * 256);
        // 把alpha, red, green, blue四个的值 通过“位操作”，合成一个颜色值
        return (alpha << 24) | (startR << 16) | (startG << 8) | startB;
    }
}
