/*
 * Turns either a whiteboard JSON message or an on-screen FGraphicText into a GraphicTextData
 * record, so text shapes can move both ways between the message format and the drawing. parase
 * picks a path by the runtime type of its input. The JSON path copies keyed fields, the six-entry
 * matrix, the text lines and their per-line styles. The graphic path copies fields from the
 * shape's own text data and rebuilds the matrix from its Android Matrix. Both paths set the type
 * id t to 9.
 */
package com.selnolix.media.ws.whiteboard.dataparaser.graphic;

import android.graphics.Matrix;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicTextData;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicText;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.util.ArrayList;

public class GraphicTextDataParaser implements GraphicDataParaser {
    @Override
    public GraphicData parase(Object input) {
        if (input instanceof JSONObject) {
            return paraseJSONObject((JSONObject) input);
        } else if (input instanceof FGraphic) {
            return paraseGraphicObject((FGraphic) input);
        }
        return null;
    }

    private GraphicData paraseJSONObject(JSONObject object) {
        GraphicTextData graphicText = new GraphicTextData();
        graphicText.id = object.getString("id");
        graphicText.pc = object.getString("pc");
        graphicText.ps = object.getInteger("ps");
        graphicText.delete = object.getInteger("delete");
        graphicText.pa = object.getInteger("pa");
        graphicText.i = object.getInteger("i");
        graphicText.w = object.getInteger("w");
        graphicText.h = object.getInteger("h");
        graphicText.bg = object.getString("bg");
        // graphic type id of text
        graphicText.t = 9;

        // getInteger returns an Integer that is unboxed into int here, so a message lacking "x" or
        // "y" throws NullPointerException.
        int x = object.getInteger("x");
        int y = object.getInteger("y");
        graphicText.x = x;
        graphicText.y = y;

        // The matrix always has six floats; a shorter "m" array leaves the remaining entries at 0,
        // so [1,0,0,1] leaves entries 4 and 5 at 0.
        if (object.containsKey("m")) {
            JSONArray mMatrix = object.getJSONArray("m");
            float[] mMatrixs = new float[6];
            for (int i = 0; i < mMatrix.size(); i++) {
                mMatrixs[i] = mMatrix.getFloat(i);
            }
            graphicText.m = mMatrixs;
        }
        // Each string becomes one Text, appended to graphicText.texts in array order.
        if (object.containsKey("texts")) {
            JSONArray texts = object.getJSONArray("texts");
            for (int i = 0; i < texts.size(); i++) {
                String textStr = texts.getString(i);
                GraphicTextData.Text text = new GraphicTextData.Text();
                text.text = textStr;
                graphicText.texts.add(text);
            }
        }
        // Styles pair with texts by index, so this block must run after the texts block. A null
        // style entry leaves that text without a style, and a style lacking a key leaves that
        // field at its default.
        if (object.containsKey("styles")) {
            JSONArray styles = object.getJSONArray("styles");
            for (int i = 0; i < styles.size(); i++) {
                GraphicTextData.Text text = graphicText.texts.get(i);
                JSONObject style = styles.getJSONObject(i);
                if (style != null) {
                    GraphicTextData.TextStyle textStyle = new GraphicTextData.TextStyle();
                    if (style.containsKey("fontFamily")) {
                        String fontFamily = style.getString("fontFamily");
                        textStyle.fontFamily = fontFamily;
                    }
                    if (style.containsKey("fill")) {
                        String fill = style.getString("fill");
                        textStyle.fill = fill;
                    }
                    if (style.containsKey("fontSize")) {
                        int fontSize = style.getInteger("fontSize");
                        textStyle.fontSize = fontSize;
                    }
                    if (style.containsKey("fontWeight")) {
                        int fontWeight = style.getInteger("fontWeight");
                        textStyle.fontWeight = fontWeight;
                    }
                    if (style.containsKey("textAlign")) {
                        String textAlign = style.getString("textAlign");
                        textStyle.textAlign = textAlign;
                    }
                    text.style = textStyle;
                }
            }
        }
        return graphicText;
    }

    /**
     * Returns null for any FGraphic that is not an FGraphicText.
     */
    private GraphicData paraseGraphicObject(FGraphic graph) {
        if (!(graph instanceof FGraphicText)) {
            return null;
        }
        GraphicTextData graphicText = new GraphicTextData();
        FGraphicText graphicText1 = (FGraphicText) graph;
        // delete is 1 when the shape reports isInvalidate, else 0.
        graphicText.delete = graph.isInvalidate() ? 1 : 0;
        graphicText.id = graph.getId();
        graphicText.t = 9;
        GraphicTextData textData = graphicText1.getGraphicTextData();
        graphicText.x = textData.x;
        graphicText.y = textData.y;
        graphicText.w = textData.w;
        graphicText.h = textData.h;
        graphicText.pc = textData.pc;
        graphicText.ps = textData.ps;
        graphicText.pa = textData.pa;
        graphicText.bg = textData.bg;
        // The list itself is new but holds the same Text objects, so editing a Text through this
        // record also changes the shape's data.
        graphicText.texts = new ArrayList<>(textData.texts);
        Matrix transformMatrix = graphicText1.getTransformMatrix();
        float[] mValues = new float[9];
        transformMatrix.getValues(mValues);
        // Android's getValues yields the 3x3 matrix row by row; this reads its top two rows column
        // by column: scaleX, skewY, skewX, scaleY, then the x and y translations.
        float[] mMatrixs = new float[6];
        mMatrixs[0] = mValues[0];
        mMatrixs[1] = mValues[3];
        mMatrixs[2] = mValues[1];
        mMatrixs[3] = mValues[4];

        // Only the two translations pass through screenCoordiateTo1920Coordiate; the four scale
        // and skew entries are copied unchanged.
        mMatrixs[4] = PointScaleUtil.screenCoordiateTo1920Coordiate(mValues[2]);
        mMatrixs[5] = PointScaleUtil.screenCoordiateTo1920Coordiate(mValues[5]);
        graphicText.m = mMatrixs;
        return graphicText;
    }

}
