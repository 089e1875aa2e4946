/*
 * Marker for a drawing user, shown as a pen icon taken from the bitmap cache with a name in white
 * text to its right, anchored at a point set by move2. The constructor sizes the text from the
 * cached icon height and moves the shape to the middle layer. draw and forceDraw run the same
 * steps: they ignore the level and the dirty flag, always paint, and never clear dirty. The name
 * can be set only once, to a non-empty value.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.selnolix.whiteboard.canvasui.BitmapCache;

public class FGraphicDrawingUser extends FGraphic {
    private static final String TAG = "FGraphicDrawingUser";
    /**
     * Anchor point in canvas coordinates; the icon is drawn with its bottom edge at this y.
     */
    private PointF position = new PointF(0.0f, 0.0f);
    private Paint paintPenIcon;
    private Paint userNameTextPaint;
    private String userName;

    public FGraphicDrawingUser(String id) {
        super(id);

        paintPenIcon = new Paint();
        paintPenIcon.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // initial userNameTextPaint
        Rect bounds = BitmapCache.getBounds(3);
        float textSize = bounds.height();

        userNameTextPaint = new Paint();
        userNameTextPaint.setColor(Color.WHITE);
        userNameTextPaint.setAntiAlias(true);
        userNameTextPaint.setTextSize(textSize * 0.8f);
        userNameTextPaint.setDither(true);

        // Uses the setter rather than the field, so the shape is also marked dirty.
        setDrawLayerLevel(FGraphicDrawLevel.LEVEL_MIDDLE);
    }

    public void setUserName(String userName){
        // The first non-empty name wins and later calls are ignored. A null or empty name can
        // still be replaced.
        if(this.userName != null && !this.userName.equals("")){
            return;
        }
        this.userName = userName;
    }

    public void move2(PointF newPosition){
        this.position.x = newPosition.x;
        this.position.y = newPosition.y;

        dirty();
    }

    @Override
    public boolean draw(Canvas canvas, int level){
        // save returns the stack depth that restoreToCount returns to at the end.
        final int saveCount = canvas.save();

        Rect bounds = BitmapCache.getBounds(3);

        // Moves the origin up by the icon height so the icon sits above the anchor point. For
        // example, position (100,200) with a 40-unit icon puts the origin at (100,160).
        canvas.translate(position.x, position.y - bounds.height());

        canvas.drawBitmap(
                BitmapCache.getBitmap(3),
                BitmapCache.getBitmapRect(3),
                BitmapCache.getBounds(3),
                paintPenIcon);

        if(null != userName && !userName.equals("")){
            // The text starts 5 units to the right of the icon width, and its baseline sits at
            // three quarters of the icon height, both measured from the translated origin.
            canvas.drawText(userName, BitmapCache.getBounds(3).width() + 5,
                    BitmapCache.getBounds(3).height() * 0.75f, userNameTextPaint);
        }

        // Undoes the translate so that shapes drawn afterwards use the original coordinates.
        canvas.restoreToCount(saveCount);

        return true;
    }

    @Override
    public void forceDraw(Canvas canvas, int level) {
        final int saveCount = canvas.save();

        Rect bounds = BitmapCache.getBounds(3);

        canvas.translate(position.x, position.y - bounds.height());

        canvas.drawBitmap(
                BitmapCache.getBitmap(3),
                BitmapCache.getBitmapRect(3),
                BitmapCache.getBounds(3),
                paintPenIcon);

        if(null != userName && !userName.equals("")){
            canvas.drawText(userName, BitmapCache.getBounds(3).width() + 5,
                    BitmapCache.getBounds(3).height() * 0.75f, userNameTextPaint);
        }

        canvas.restoreToCount(saveCount);
    }

    @Override
    public void drawForBitmap(Canvas canvas) {

    }

    @Override
    public void reload() {

    }

    @Override
    public void release() {

    }

    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public void setTransform(Matrix matrix) {

    }

    @Override
    public boolean intersect(Region region) {
        return false;
    }

    @Override
    public RectF getBound() {
        return null;
    }

    @Override
    public Matrix getTransformMatrix() {
        return null;
    }

    @Override
    public boolean intersect(PointF start, PointF end) {
        return false;
    }
}
