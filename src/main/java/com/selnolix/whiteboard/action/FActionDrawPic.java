/*
 * Places a picture on a page in two stages. start registers an empty picture graphic, and finish
 * with a URL string hands the URL to the graphic and loads the bitmap on a worker pool through
 * Glide. A successful load stores the bitmap, optionally rescaled to the size set by
 * setBitmapSize, puts it on layer 1 and finishes the action; a failed load also finishes it.
 * loadPictureTarget is shared between that worker and invalidate, which cancels a pending load.
 * Undo and redo flip the graphic's invalidate flag and repaint layer 1.
 */
package com.selnolix.whiteboard.action;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.graphical.IFGraphicManager;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;
import com.selnolix.whiteboard.utils.ExcutorPool;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.concurrent.ExecutionException;

/**
 * 绘制图片需要的操作：
 * 1. 创建一个图片操作
 * 2. 创建一个图片的图形
 * 3. 完成时设置图片地址，并异步加载位图
 */
public class FActionDrawPic extends FAction {

    private static final String TAG = "FActionDrawPic";

    // 最大加载大小
    private static final int MAX_PIC_WIDTH = 1920;
    private static final int MAX_PIC_HEIGHT = 1080;

    private FGraphicPic graphicPic;
    private String picUrl = "";
    /**
     * Half the screen size until a bitmap loads; afterwards the size of the loaded or rescaled
     * bitmap.
     */
    private int bitmapWidth = PointScaleUtil.SCREEN_WDITH / 2;
    private int bitmapHeight = PointScaleUtil.SCREEN_HEIGHT / 2;

    /**
     * Current Glide request. Each load replaces it, a failed load restores the previous one, and
     * invalidate cancels it.
     */
    private FutureTarget<Bitmap> loadPictureTarget;
    /** The size the sender showed the picture at; 0 keeps the loaded bitmap's own size. */
    private int shownWidth, shownHeight;

    public FActionDrawPic(String id, FPage page) {
        // Type code 21, the code FActionGeneratorImpl maps to this class.
        super(21, id, page);
    }


    @Override
    public void start(Object data) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        IFGraphicManager graphicManager = page.getGraphicManager();
        // The graphic, generator type 9, is created once and given the page before it is
        // registered.
        if (graphicPic == null) {
            graphicPic = (FGraphicPic) page.getGraphicGenerator().generateGraphic(getId(), 9);
            graphicPic.attachPage(page);
            graphicManager.addGraphic(graphicPic);
        }
        super.start(data);
    }

    @Override
    public void finish(Object data) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        // Only a String finish carries a URL, and an empty URL calls super.finish right away.
        // Otherwise finishing is left to the load: success or failure calls finish(null), which
        // takes the else branch below.
        if (data instanceof String) {
            picUrl = (String) data;

            if (picUrl.equals("")) {
                super.finish(data);
            }
            if (graphicPic != null) {
                graphicPic.setUrl(picUrl,false);
            }
            loadPicture(picUrl);

        } else {
            super.finish(data);
        }

    }

    @Override
    public void doing(Object data) {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        super.doing(data);
    }

    @Override
    public void reDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (graphicPic != null) {
            graphicPic.setInvalidate(false);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.reDo();
    }

    @Override
    public void unDo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (graphicPic != null) {
            graphicPic.setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.unDo();
    }

    @Override
    public void remoteRedo() {
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (graphicPic != null) {
            graphicPic.setInvalidate(false);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteRedo();
    }

    /**
     * The terminal state is set first so a late onLoadBitmapSuccess drops its bitmap. The graphic
     * is released and unregistered, any pending Glide request is cancelled, and a full redraw
     * follows once the action leaves the manager.
     */
    @Override
    public void invalidate() {
        setState(FActionState.FSTATE_INVALIDATE);
        if (graphicPic != null) {
            graphicPic.setInvalidate(false);
            graphicPic.release();
            page.getGraphicManager().removeGraphic(graphicPic);
        }

        if (loadPictureTarget != null) {
            loadPictureTarget.cancel(true);
        }
        page.getActionManager().removeAction(FActionDrawPic.this);
        page.requestDraw(FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL));
    }

    @Override
    public void remoteUndo() {
        if (graphicPic != null) {
            graphicPic.setInvalidate(true);
        }
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1));
        super.remoteUndo();
    }

    @Override
    public void release() {
    }

    /**
     * Runs on ExcutorPool because FutureTarget.get blocks until Glide delivers. The request is
     * bounded to 1920x1080 with centerInside, which scales larger images down to fit, and skips
     * the memory cache.
     */
    private void loadPicture(final String fileUrl) {
        ExcutorPool.submit(new Runnable() {
            @Override
            public void run() {
                // 加载图片
                FutureTarget<Bitmap> previousTarget = loadPictureTarget;
                loadPictureTarget = Glide.with(Glide.get(null).getContext())
                        .asBitmap()
                        .load(fileUrl)
                        .apply(RequestOptions
                                .skipMemoryCacheOf(true)
                                .apply(RequestOptions.centerInsideTransform()))
                        .submit(MAX_PIC_WIDTH, MAX_PIC_HEIGHT);
                try {
                    if (loadPictureTarget != null) {
                        Bitmap bitmap = loadPictureTarget.get();
                        onLoadBitmapSuccess(bitmap);
                        // The previous request is cleared only after the new bitmap has been
                        // handed to the graphic.
                        clearTarget(previousTarget);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The new request is cleared and the previous one becomes current again. The
                    // action is finished if it has not been, so it does not stay unfinished after
                    // a failed load.
                    clearTarget(loadPictureTarget);
                    loadPictureTarget = previousTarget;
                    if (getState() != FActionState.FSTATE_FINISH) {
                        finish(null);
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    clearTarget(loadPictureTarget);
                    loadPictureTarget = previousTarget;
                    if (getState() != FActionState.FSTATE_FINISH) {
                        finish(null);
                    }
                    if (e.getCause() instanceof GlideException) {
                        GlideException exception = (GlideException) e.getCause();
                        for (int i = 0; i < exception.getRootCauses().size(); i++) {
                            if (exception.getRootCauses().get(i) instanceof OutOfMemoryError) {
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Drops a null result or one that arrives after invalidate. With both shown sizes above 0 the
     * bitmap is rescaled: a loaded 1920x1080 image with setBitmapSize(640, 360) ends at 640x360,
     * and getBitmapWidth then returns 640. With either size at 0 the loaded size is kept.
     */
    private void onLoadBitmapSuccess(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }
        if (shownWidth > 0 && shownHeight > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, shownWidth, shownHeight, true);
        }
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        graphicPic.setBitmap(bitmap);
        graphicPic.setDrawLayerLevel(1);
        page.requestDraw(FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, 0));
        if (getState() != FActionState.FSTATE_FINISH) {
            finish(null);
        }
    }

    private void onLoadBitmapFailed(Bitmap bitmap) {

    }

    /**
     * Null targets are skipped, so callers can pass the previous target even when there was none.
     */
    private void clearTarget(FutureTarget<Bitmap> target) {
        if (target != null) {
            Glide.with(Glide.get(null).getContext()).clear(target);
        }
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }


    public String getPicUrl() {
        return picUrl;
    }

    public FGraphicPic getGraphicPic() {
        return graphicPic;
    }

    /**
     * Replaces the graphic outright, unlike start, which creates one only when none is held.
     */
    public void attachGraphicPic(FGraphicPic graphicPic) {
        this.graphicPic = graphicPic;
    }

    /**
     * Read only when a load succeeds, so it must be set before the load completes to affect the
     * rescale.
     */
    public void setBitmapSize(int w, int h) {
        Log.e(TAG, "set bitmap size::::::" + w + ":" + h);
        shownWidth = w;
        shownHeight = h;
    }


    public void setPosition(int x, int y) {
        if (graphicPic != null) {
            graphicPic.setPosition(x,y);
        }
    }

    /**
     * Requires a graphic: it throws a NullPointerException before start or attachGraphicPic.
     */
    public PointF getPosition() {
        return graphicPic.getPosition();
    }

    /**
     * Stores the URL and always starts a new load; the graphic's own URL is not updated here.
     */
    public void setPicUrl(String url){
        picUrl = url;
        loadPicture(picUrl);
    }

    /**
     * Starts a load only when isReset is true; otherwise only the stored URL changes.
     */
    public void setPicUrl(String url,boolean isReset){
        picUrl = url;

        if(isReset){
            loadPicture(picUrl);
        }
    }
}
