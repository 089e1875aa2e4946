/*
 * Renders a text box graphic: a background rectangle filled with one colour, with text lines
 * stacked from its top, all drawn under a cumulative transform matrix. setGraphicData loads
 * position, size, padding and colour from a GraphicTextData and prepares one Paint per line.
 * updateGraphicData applies incremental line and style edits to that same data object. drawTexts
 * and updateGraphicData lock on graphicTextData, so setGraphicData must have supplied non-null
 * data before either runs. Bounds and hit tests map the untransformed box through transformMatrix.
 */
package com.selnolix.whiteboard.graphical;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.selnolix.media.ws.whiteboard.data.graphic.GraphicTextChangeData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicTextData;
import com.selnolix.whiteboard.Resources;

import java.util.ArrayList;
import java.util.List;

public class FGraphicText extends FGraphic {
    private static final String TAG = "FGraphicText";

    private PointF position = new PointF();
    private Matrix transformMatrix = new Matrix();
    private GraphicTextData graphicTextData;
    /**
     * One Paint per text line, matched by index to graphicTextData.texts; the list only grows, and
     * drawTexts reads just the first texts.size() entries.
     */
    private List<Paint> textPaint = new ArrayList<>();
    private Paint fillPaint = new Paint();
    private float width;
    private float height;
    /**
     * Half the padding insets the text from the left and top; the alignment offsets subtract the
     * full padding from the width.
     */
    private float padding;

    public FGraphicText(String id){
        super(id);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // This graphic draws only in the loop pass numbered 1.
        setDrawLayerLevel(1);
    }

    @Override
    public boolean draw(Canvas canvas, int loop) {
        if(loop != drawLayerLevel) return false;

        if(!isDirty()) return false;

        if (isInvalidate()) return false;

        if (drawLayerLevel != loop) return false;

        // save and restore keep the concatenated matrix from leaking into later graphics on the
        // same canvas.
        canvas.save();
        canvas.concat(transformMatrix);
        drawTexts(canvas);
        canvas.restore();
        undirty();

        return true;
    }

    /**
     * Ignores the layer level and the dirty flag and leaves the dirty state unchanged; without
     * loaded data it draws nothing.
     */
    @Override
    public void forceDraw(Canvas canvas, int loop) {
        if (isInvalidate()) return;

        if (graphicTextData == null) return;

        canvas.save();
        canvas.concat(transformMatrix);
        drawTexts(canvas);
        canvas.restore();
    }

    /**
     * Draws with no layer or dirty check and then clears dirty, so a later draw call skips this
     * graphic until something marks it dirty again.
     */
    @Override
    public void drawForBitmap(Canvas canvas) {
        if (isInvalidate()) return;

        canvas.save();
        canvas.concat(transformMatrix);
        drawTexts(canvas);
        canvas.restore();
        undirty();
    }

    /**
     * Each line moves the baseline down by its text size, then adds a third of that size as a gap.
     * Example: position.y 0, padding 10, size 30 gives a first baseline at 5+30=35; the next line
     * starts from 45 and its baseline is 75.
     */
    private void drawTexts(Canvas canvas) {
        synchronized (graphicTextData) {
            float left = position.x + padding / 2;
            float top = position.y + padding / 2;
            canvas.drawRect(position.x, position.y, position.x + width, position.y + height, fillPaint);

            for (int i = 0; i < graphicTextData.texts.size(); i++) {
                Paint paint = textPaint.get(i);

                GraphicTextData.TextStyle style = graphicTextData.texts.get(i).style;
                float offset = 0;

                // A line's style overrides the box defaults only where it sets a non-empty fill or
                // a positive font size; otherwise the box-wide colour and size apply.
                if (style != null) {
                    if (style.fill != null && !style.fill.equals("")) {
                        paint.setColor(style.loadTextColor());
                    } else {
                        paint.setColor(graphicTextData.loadTextColor());
                    }

                    if (style.fontSize > 0) {
                        paint.setTextSize(style.loadTextSize());
                    } else {
                        paint.setTextSize(graphicTextData.loadTextSize());
                    }

                    if (style.textAlign != null && !style.equals("")) {
                        if (style.isAlignLeft()) {
                            paint.setTextAlign(Paint.Align.LEFT);
                        } else if (style.isAlignCenter()) {
                            // CENTER draws around x, so shifting by half the inner width centres
                            // the line. Example: width 200 and padding 20 give offset 90, so x =
                            // position.x + 10 + 90, the middle of the box.
                            paint.setTextAlign(Paint.Align.CENTER);
                            offset = (width - padding) / 2;
                        } else if (style.isAlignRight()) {
                            paint.setTextAlign(Paint.Align.RIGHT);
                            offset = width - padding;
                        } else {
                            paint.setTextAlign(Paint.Align.LEFT);
                        }
                    } else {
                        paint.setTextAlign(Paint.Align.LEFT);
                    }

                } else {
                    // A line without a style uses the box-wide colour and size, left-aligned.
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setColor(graphicTextData.loadTextColor());
                    paint.setTextSize(graphicTextData.loadTextSize());
                }

                top += paint.getTextSize();
                canvas.drawText(graphicTextData.texts.get(i).text, left + offset, top, paint);
                top += paint.getTextSize() / 3;
            }
        }
    }

    @Override
    public void transform(Matrix matrix) {
        // Matrices accumulate, so repeated drags and rotations compose rather than replace each
        // other.
        transformMatrix.postConcat(matrix);
        dirty();
    }

    @Override
    public void release() {

    }

    @Override
    public void reload() {

    }

    @Override
    public boolean intersect(PointF start, PointF end) {
        // sort normalises the drag rectangle, since start may lie right of or below end; the test
        // runs against the axis-aligned transformed bound.
        RectF rect = getBound();
        RectF rectIntersect = new RectF(start.x, start.y, end.x, end.y);
        rectIntersect.sort();

        return RectF.intersects(rect, rectIntersect);
    }

    @Override
    public boolean intersect(Region region) {
        // True when any corner of the bound lies in the region, or when the bound fully contains
        // the region's bounding box.
        RectF rect = getBound();

        Rect r = region.getBounds();
        RectF rectF = new RectF(r.left, r.top, r.right, r.bottom);

        if (region.contains((int) rect.left, (int) rect.top)) return true;
        if (region.contains((int) rect.left, (int) rect.bottom)) return true;
        if (region.contains((int) rect.right, (int) rect.top)) return true;
        if (region.contains((int) rect.right, (int) rect.bottom)) return true;
        if (rect.contains(rectF)) return true;

        return false;
    }

    @Override
    public RectF getBound() {
        RectF rect = new RectF(position.x, position.y, position.x + width, position.y + height);
        // mapRect returns the axis-aligned box enclosing the transformed rectangle, so a rotated
        // text box gets a larger bound than its drawn shape.
        transformMatrix.mapRect(rect);

        return rect;
    }

    @Override
    public Matrix getTransformMatrix() {
        // Returns the live matrix, not a copy.
        return transformMatrix;
    }

    @Override
    public void setTransform(Matrix matrix) {
        // A null matrix leaves the current transform unchanged.
        if(matrix == null) return;

        transformMatrix.set(matrix);
        dirty();
    }

    /**
     * Existing paints are reused and reset, and new ones are added for extra lines. Colour and
     * size are left to drawTexts, which sets them on every paint pass.
     */
    public void setGraphicData(GraphicTextData data) {
        if(data == null) return;

        position = data.loadPosition();
        for (int i = 0; i < data.texts.size(); i++) {
            Paint paint;

            if(i < textPaint.size()) {
                paint = textPaint.get(i);
            }else {
                paint = new Paint();
                paint.setAntiAlias(true);
                textPaint.add(paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Resources.Font_Times_New_Roman);
        }

        width = data.loadTextWidth();
        height = data.loadTextHeight();
        padding = data.loadTextPadding();
        fillPaint.setColor(data.loadBgColor());
        graphicTextData = data;
    }

    /**
     * Works in stages: background, size and position; then a new line list of textLength entries;
     * then text edits; then the write-back; then style edits; and finally trimming surplus lines.
     */
    public void updateGraphicData(GraphicTextChangeData data) {
        synchronized (graphicTextData) {

            if (data.bg != null && !data.bg.equals("")) {
                graphicTextData.bg = data.bg;
                fillPaint.setColor(graphicTextData.loadBgColor());
            }

            if (data.w > 0 && data.h > 0) {
                graphicTextData.w = data.w;
                graphicTextData.h = data.h;
                width = graphicTextData.loadTextWidth();
                height = graphicTextData.loadTextHeight();
                position = graphicTextData.loadPosition();
            }

            // Example: three old lines "a","b","c" with textLength 4 give ["a","b","c",""]; with
            // textLength 2 the third line is dropped.
            List<String> texts = new ArrayList<>();

            for (int i = 0; i < data.textLength; i++) {
                if (graphicTextData.texts.size() <= i) {
                    texts.add("");
                } else
                    texts.add(graphicTextData.texts.get(i).text);
            }

            // Cloned before any edits, so a style copied by index (change state 2) comes from the
            // old line even if that line's style is replaced earlier in this batch.
            List<GraphicTextData.TextStyle> styles = new ArrayList<>();

            for (int i = 0; i < graphicTextData.texts.size(); i++) {
                GraphicTextData.TextStyle style = graphicTextData.texts.get(i).style;
                if (style != null) {
                    styles.add(style.clone());
                } else {
                    styles.add(null);
                }
            }

            // change state 1: new content, 2: content taken from an existing line
            for (int i = 0; i < data.changeInfoList.size(); i++) {
                GraphicTextChangeData.TxtChangeInfo info = data.changeInfoList.get(i);
                // Change entries whose target line lies outside the new line count are skipped.
                if (info.textLine < 0 || info.textLine >= texts.size()) continue;
                if (info.changeState == 1) {
                    String content = (String) info.changeContent;
                    texts.set(info.textLine, content);
                } else if (info.changeState == 2) {
                    // The source index reads graphicTextData.texts, which is not yet rewritten, so
                    // it refers to the pre-edit line even when that line was replaced earlier in
                    // this loop.
                    int index = (int) info.changeContent;
                    if (index < 0 || index >= graphicTextData.texts.size()) continue;
                    String content = graphicTextData.texts.get(index).text;
                    texts.set(info.textLine, content);
                }
            }

            for (int i = 0; i < texts.size(); i++) {
                GraphicTextData.Text text;
                // Lines beyond the old count get a new Text and a matching default Paint, keeping
                // both lists aligned by index.
                if (i >= graphicTextData.texts.size()) {
                    text = new GraphicTextData.Text();
                    graphicTextData.texts.add(text);

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setTextSize(graphicTextData.loadTextSize());
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(graphicTextData.loadTextColor());
                    paint.setTypeface(Resources.Font_Times_New_Roman);

                    textPaint.add(paint);
                } else {
                    text = graphicTextData.texts.get(i);
                }

                text.text = texts.get(i);
            }

            for (int i = 0; i < data.styleChangeInfoList.size(); i++) {
                GraphicTextChangeData.StyleChangeInfo info = data.styleChangeInfoList.get(i);
                // Style targets are checked against the list after it has grown for new lines.
                if (info.textLine < 0 || info.textLine >= graphicTextData.texts.size()) continue;
                if (info.changeState == 1) {
                    graphicTextData.texts.get(info.textLine).style = (GraphicTextData.TextStyle) info.changeContent;
                } else if (info.changeState == 2) {
                    int index = (int) info.changeContent;
                    if (index < 0 || index >= styles.size()) continue;
                    GraphicTextData.TextStyle style = styles.get(index);
                    graphicTextData.texts.get(info.textLine).style = style;
                }
            }

            // Removes from the end until the data holds exactly textLength lines; surplus paints
            // stay in textPaint.
            if (texts.size() < graphicTextData.texts.size()) {
                int size = graphicTextData.texts.size();
                for (int i = texts.size(); i < size; i++) {
                    graphicTextData.texts.remove(graphicTextData.texts.size() - 1);
                }
            }
        }
    }

    public GraphicTextData getGraphicTextData() {
        return this.graphicTextData;
    }
}
