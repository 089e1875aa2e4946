/*
 * Shows a picture on the whiteboard. A URL is loaded off the UI thread through Glide, and
 * translateMatrix then centres the decoded bitmap on its own origin while matrix places it on the
 * page. calculatePositions turns the bitmap size into four corner points and a closed outline
 * path, and maps both into page coordinates with matrix. Hit tests and bounds read those shapes,
 * while drawing composes translateMatrix and then matrix. Later transforms are applied to the
 * corners, the outline and matrix together so the three stay in step, and a matrix given through
 * setTransform takes precedence over setPosition and over the default top-left placement.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;
import com.selnolix.whiteboard.utils.ExcutorPool;

import java.util.concurrent.ExecutionException;

public class FGraphicPic extends FGraphic {
    private static final String TAG = "FGraphicPic";

    /**
     * Assigned on the executor thread by loadPicture and holds the Glide request of the most
     * recent load.
     */
    private FutureTarget<Bitmap> loadPictureTarget;

    /**
     * Target size passed to Glide; with the centre-inside transform a larger image is scaled down
     * to fit within 1920x1080 and keeps its aspect ratio.
     */
    private static final int MAX_PIC_WIDTH = 1920;
    private static final int MAX_PIC_HEIGHT = 1080;

    /**
     * Centres the bitmap on the origin with a translation of (-w/2, -h/2), set in
     * calculatePositions.
     */
    private Matrix translateMatrix;
    /**
     * Maps the centred bitmap into page coordinates; setTransform can replace it with the caller's
     * own object, and getTransformMatrix hands it out directly.
     */
    private Matrix matrix;
    /**
     * Scratch matrix, reset and rebuilt on each draw instead of being allocated per frame.
     */
    private Matrix drawMatrix;

    /**
     * Corner points as x,y pairs in the order top-left, top-right, bottom-right, bottom-left, held
     * in page coordinates once calculatePositions has run.
     */
    private float[] bitmapPositions;
    private Path bitmapRectPath;
    private Bitmap bitmap;

    private Paint selectedPaint;
    private Paint graphicPaint;

    private FPage page;

    /**
     * Set once setTransform receives a matrix; from then on setPosition does nothing and
     * calculatePositions keeps matrix as given.
     */
    private boolean isTransformSeted = false;

    private String picUrl;
    private String localUrl;
    private String remoteUrl;

    public FGraphicPic(String name) {
        super(name);

        translateMatrix = new Matrix();
        matrix = new Matrix();
        drawMatrix = new Matrix();
        bitmapPositions = new float[4 * 2];
        bitmapRectPath = new Path();
        selectedPaint = new Paint();
        graphicPaint = new Paint();
        picUrl = "";
        localUrl = "";
        remoteUrl = "";

        constructSelectedPaint();
        constructGraphicPaint();
    }

    public void attachPage(FPage page) {
        this.page = page;
    }

    /**
     * With islazyload false only the URL is stored; with true the current bitmap is recycled and
     * an asynchronous load starts, so nothing draws until the new bitmap arrives.
     */
    public void setUrl(String url, boolean islazyload) {
        picUrl = url;
        if (islazyload) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            loadPicture(picUrl);
        }
    }

    public String getUrl() {
        return picUrl;
    }

    public void setLocalUrl(String url) {
        localUrl = url;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setRemoteUrl(String url) {
        remoteUrl = url;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * Recomputes the corners and outline for the new size; this can run on the executor thread
     * when reached from onLoadBitmapSuccess.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        calculatePositions();

        dirty();
    }

    @Override
    public void reload() {

    }

    /**
     * Reads the translation of translateMatrix, which calculatePositions sets to minus half the
     * bitmap size, so a 200x100 bitmap gives (-100, -50) and no bitmap gives (0, 0).
     */
    public PointF getPosition() {
        float floats[] = new float[9];
        translateMatrix.getValues(floats);
        float x = floats[Matrix.MTRANS_X];
        float y = floats[Matrix.MTRANS_Y];
        return new PointF(x, y);
    }

    public void setPosition(float dx, float dy) {
        // The top-left corner is placed at (dx, dy) once the bitmap arrives. A transform set from
        // the graphic's data already holds the placement.
        if (!isTransformSeted) {
            matrix.setTranslate(dx, dy);
        }
    }

    @Override
    public void dirty() {
        super.dirty();
    }

    /**
     * Draws only when the level matches and the graphic is valid and dirty, and returns whether it
     * did; the dirty flag is cleared even while no bitmap has loaded. The bitmap goes through
     * translateMatrix first and then matrix, and the outline is added only when selected.
     */
    @Override
    public boolean draw(Canvas canvas, int level) {
        if (level != drawLayerLevel) {
            return false;
        }

        if (isInvalidate()) {
            return false;
        }

        if (!isDirty()) {
            return false;
        }

        if (bitmap != null) {
            drawMatrix.reset();
            drawMatrix.postConcat(translateMatrix);
            drawMatrix.postConcat(matrix);
            canvas.drawBitmap(bitmap, drawMatrix, graphicPaint);
            if (isSelected()) {
                canvas.drawPath(bitmapRectPath, selectedPaint);
            }
        }

        undirty();
        return true;
    }

    /**
     * Same as draw, except that the dirty flag is ignored, so it paints on every call.
     */
    @Override
    public void forceDraw(Canvas canvas, int level) {
        if (level != drawLayerLevel) {
            return;
        }

        if (isInvalidate()) {
            return;
        }

        if (bitmap != null) {
            drawMatrix.reset();
            drawMatrix.postConcat(translateMatrix);
            drawMatrix.postConcat(matrix);
            canvas.drawBitmap(bitmap, drawMatrix, graphicPaint);
            if (isSelected()) {
                canvas.drawPath(bitmapRectPath, selectedPaint);
            }
        }

        undirty();
    }

    /**
     * Returns early with no bitmap, so a transform set before loading is applied once the bitmap
     * arrives.
     */
    private void calculatePositions() {
        if (bitmap == null) {
            return;
        }

        translateMatrix.reset();
        // Unary minus binds before the division, so a 101x51 bitmap gets an offset of (-50, -25),
        // and the width and height read back below come to 100 and 50.
        translateMatrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
        float values[] = new float[9];
        translateMatrix.getValues(values);
        float bitmapWidth = -values[Matrix.MTRANS_X] * 2;
        float bitmapHeight = -values[Matrix.MTRANS_Y] * 2;
        bitmapPositions[0 * 2 + 0] = -bitmapWidth / 2;
        bitmapPositions[0 * 2 + 1] = -bitmapHeight / 2;
        bitmapPositions[1 * 2 + 0] = bitmapWidth / 2;
        bitmapPositions[1 * 2 + 1] = -bitmapHeight / 2;
        bitmapPositions[2 * 2 + 0] = bitmapWidth / 2;
        bitmapPositions[2 * 2 + 1] = bitmapHeight / 2;
        bitmapPositions[3 * 2 + 0] = -bitmapWidth / 2;
        bitmapPositions[3 * 2 + 1] = bitmapHeight / 2;

        bitmapRectPath.reset();
        // Joins the four corners into an outline; the final lineTo back to the first corner closes
        // it.
        for (int i = 0; i < bitmapPositions.length; i += 2) {
            if (i == 0) {
                bitmapRectPath.moveTo(bitmapPositions[i + 0], bitmapPositions[i + 1]);
            } else {
                bitmapRectPath.lineTo(bitmapPositions[i], bitmapPositions[i + 1]);
            }
        }
        bitmapRectPath.lineTo(bitmapPositions[0], bitmapPositions[1]);

        // Without an explicit transform, place the bitmap's top-left corner at the origin
        if (!isTransformSeted) {
            // For a 200x100 bitmap after setPosition(10, 20), mat becomes translate(100, 50)
            // followed by translate(10, 20), so the centred top-left corner at (-100, -50) lands
            // on (10, 20).
            Matrix mat = new Matrix();
            mat.postTranslate(bitmapWidth / 2, bitmapHeight / 2);
            mat.postConcat(matrix);
            matrix.set(mat);
        }

        // The outline and corners were built in centred space and are moved into page space here,
        // in place.
        bitmapRectPath.transform(matrix);
        matrix.mapPoints(bitmapPositions);
        dirty();
    }

    @Override
    public void drawForBitmap(Canvas canvas) {
        if (isInvalidate()) {
            return;
        }

        if (bitmap != null) {
            drawMatrix.reset();
            drawMatrix.postConcat(translateMatrix);
            drawMatrix.postConcat(matrix);
            canvas.drawBitmap(bitmap, drawMatrix, graphicPaint);
        }
    }

    /**
     * Applies a page-space change to the already mapped corners and outline and appends it to
     * matrix, so the drawn bitmap and the hit-test shapes stay aligned without recomputing them.
     */
    @Override
    public void transform(Matrix matrix) {
        matrix.mapPoints(bitmapPositions);
        bitmapRectPath.transform(matrix);
        this.matrix.postConcat(matrix);

        dirty();
    }

    @Override
    public boolean intersect(PointF pos, PointF lastPos) {
        // The path is rasterised into a region clipped to its integer bounds. Points are truncated
        // to int, and a hit on any pixel of the rectangle they span, either point included, counts.
        RectF r = new RectF();
        bitmapRectPath.computeBounds(r, true);
        Region rgn = new Region();
        rgn.setPath(bitmapRectPath, new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
        RectF rectIntersect = new RectF(pos.x, pos.y, lastPos.x, lastPos.y);
        rectIntersect.sort();
        return rgn.op((int) rectIntersect.left, (int) rectIntersect.top, (int) rectIntersect.right + 1, (int) rectIntersect.bottom + 1, Region.Op.INTERSECT);
    }

    /**
     * True when any corner, truncated to int, lies inside rgn, or when the rasterised outline
     * holds all of rgn's bounds; quickContains answers true only when that outline region is a
     * single rectangle, as for an unrotated picture.
     */
    @Override
    public boolean intersect(Region rgn) {
        for (int i = 0; i < bitmapPositions.length; i += 2) {
            if (rgn.contains((int) bitmapPositions[i + 0], (int) bitmapPositions[i + 1])) {
                return true;
            }
        }

        RectF r = new RectF();
        bitmapRectPath.computeBounds(r, true);
        Region pathRgn = new Region();
        pathRgn.setPath(bitmapRectPath, new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
        if (pathRgn.quickContains(rgn.getBounds())) {
            return true;
        }

        return false;
    }

    /**
     * Axis-aligned box around the four mapped corners; after a 90-degree rotation a 200x100
     * picture gives a box 100 wide and 200 tall. Before any bitmap all corners are zero, which
     * gives an empty rect at the origin.
     */
    @Override
    public RectF getBound() {
        RectF rect = new RectF();
        float maxX = -Float.MAX_VALUE;
        float minX = Integer.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float minY = Integer.MAX_VALUE;
        for (int i = 0; i < bitmapPositions.length; ++i) {
            if (i % 2 == 0) {
                if (minX > bitmapPositions[i]) {
                    minX = bitmapPositions[i];
                }

                if (maxX < bitmapPositions[i]) {
                    maxX = bitmapPositions[i];
                }
            } else {
                if (minY > bitmapPositions[i]) {
                    minY = bitmapPositions[i];
                }

                if (maxY < bitmapPositions[i]) {
                    maxY = bitmapPositions[i];
                }
            }
        }

        rect.left = minX;
        rect.right = maxX;
        rect.top = minY;
        rect.bottom = maxY;
        return rect;
    }

    /**
     * Returns the live matrix, so a caller's change moves the drawn picture but leaves the corners
     * and outline where they were.
     */
    @Override
    public Matrix getTransformMatrix() {
        return matrix;
    }

    /**
     * Keeps the given object as matrix without copying it; null is ignored.
     */
    @Override
    public void setTransform(Matrix m) {
        if (m == null) {
            return;
        }

        isTransformSeted = true;
        matrix = m;
        calculatePositions();

        dirty();
    }

    /**
     * Recycles the bitmap; later draws find it null and paint nothing.
     */
    @Override
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void loadPicture(final String url) {
        // Skips Glide's memory cache and fits the image inside the target size without cropping.
        RequestOptions options = RequestOptions.skipMemoryCacheOf(true).apply(RequestOptions.centerInsideTransform());

        ExcutorPool.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread because get() blocks until Glide has finished decoding.
                loadPictureTarget = Glide.with(Glide.get(null).getContext()).asBitmap()
                        .load(url).apply(options).submit(MAX_PIC_WIDTH, MAX_PIC_HEIGHT);
                try {
                    if (loadPictureTarget != null) {
                        onLoadBitmapSuccess(loadPictureTarget.get());
                    }
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    // Out-of-memory failures are dropped silently
                    if (e.getCause() instanceof GlideException) {
                        GlideException glideException = (GlideException) e.getCause();
                        for (int i = 0; i < glideException.getRootCauses().size(); ++i) {
                            if (glideException.getRootCauses().get(i) instanceof OutOfMemoryError) {
                                return;
                            }
                        }
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the pool thread; after storing the bitmap it asks the attached page, if any, to
     * redraw layer 1 so the picture appears.
     */
    private void onLoadBitmapSuccess(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        setBitmap(bitmap);
        if (page != null) {
            page.requestDraw(FDrawRequestUpdateData
                    .constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, 0));
        }
    }

    private void constructGraphicPaint() {
        // Dithering and bitmap filtering smooth the picture when matrix scales or rotates it.
        graphicPaint.setFlags(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Selection outline: a 2-pixel red stroke whose corners are rounded with radius 8.
     */
    private void constructSelectedPaint() {
        selectedPaint.setXfermode(null);
        selectedPaint.setColor(Color.RED);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(2);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setPathEffect(new CornerPathEffect(8));
    }
}
