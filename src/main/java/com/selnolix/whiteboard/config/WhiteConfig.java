/*
 * Keeps the global pen settings and the palettes offered in the whiteboard UI: twelve pen color
 * swatches and six background presets, each preset paired with a pen color that contrasts with it.
 * Pen size, color and the brush flag are mutable static fields that any caller can read or change.
 * The background list is built lazily and cached until release clears it, while the swatch list is
 * rebuilt on every call. A preset's changePenColor can push its pen color into
 * DEFAULT_PENCIL_COLOR.
 */
package com.selnolix.whiteboard.config;

import android.app.Activity;
import android.graphics.Color;

import com.selnolix.tvapp.view.CircleView;

import java.util.ArrayList;
import java.util.List;

public class WhiteConfig {

    public static final String COLOR_HEX_BLACK = "#000000";
    public static final String COLOR_HEX_WHITE = "#FFFFFF";
    public static final String FLUORESCENT_COLOR = "#59F8E71C";

    /**
     * Stroke widths for the three pen sizes, largest to smallest; the default below is the finest.
     */
    public static final int PENCIL_STROKE_SIZE_B = 24;
    public static final int PENCIL_STROKE_SIZE_M = 12;
    public static final int PENCIL_STROKE_SIZE_F = 6;

    /**
     * Not final, because changePenColor switches it between black and white; currPenColor copies
     * only its value at class load, so later changes do not reach currPenColor.
     */
    public static int DEFAULT_PENCIL_COLOR = Color.WHITE;

    public static final int DEFAULT_PENCIL_STROKE_SIZE = PENCIL_STROKE_SIZE_F;
    public static final int DEFAULT_FILE_SHARE_PENCIL_COLOR = Color.RED;

    public static int currPenStrokeSize = DEFAULT_PENCIL_STROKE_SIZE;
    public static int currPenColor = DEFAULT_PENCIL_COLOR;
    public static boolean currOpenBush = false;

    /**
     * Replaced, not reused, by each getPencilViewList call.
     */
    private static List<CircleView> pencilViewList;
    private static List<WhiteBackgroundColor> bgList;

    private static final int colorBlack = Color.parseColor("#000000");
	private static final int colorDarkGray = Color.parseColor("#3A3A3E");
	private static final int colorWhite = Color.parseColor("#FFFFFF");
	private static final int	colorRed = Color.parseColor("#E62222");
	private static final int	colorOrange = Color.parseColor("#F96A10");
	private static final int	colorYellow = Color.parseColor("#F7B501");
	private static final int	colorGreen = Color.parseColor("#1EBF50");
	private static final int	colorTeal = Color.parseColor("#44D7B6");
	private static final int	colorPurple = Color.parseColor("#AB60EC");
	private static final int	colorPeriwinkle = Color.parseColor("#6F83EB");
	private static final int	colorBlue = Color.parseColor("#326FFF");
	private static final int	colorViolet = Color.parseColor("#6236FF");
	
	
    /**
     * 获取画笔颜色列表
     */
    public static List<CircleView> getPencilViewList(Activity activity) {
        // Creates new views on every call, so swatches from an earlier call are not shared with
        // the new list; the order here fixes each swatch's position.
        pencilViewList = new ArrayList<CircleView>();
        pencilViewList.add(new CircleView(activity, null, colorBlack, 28));
        pencilViewList.add(new CircleView(activity, null, colorDarkGray, 28));
        pencilViewList.add(new CircleView(activity, null, colorWhite, 28));
        pencilViewList.add(new CircleView(activity, null, colorRed, 28));
        pencilViewList.add(new CircleView(activity, null, colorOrange, 28));
        pencilViewList.add(new CircleView(activity, null, colorYellow, 28));
        pencilViewList.add(new CircleView(activity, null, colorGreen, 28));
        pencilViewList.add(new CircleView(activity, null, colorTeal, 28));
        pencilViewList.add(new CircleView(activity, null, colorPurple, 28));
        pencilViewList.add(new CircleView(activity, null, colorPeriwinkle, 28));
        pencilViewList.add(new CircleView(activity, null, colorBlue, 28));
        pencilViewList.add(new CircleView(activity, null, colorViolet, 28));
        return pencilViewList;
    }

    /**
     * 背景列表
     */
    public static List<WhiteBackgroundColor> getBackgroundList() {
        // Built once and cached; later calls return the same list object, so edits made through
        // its setters last until release.
        if (bgList == null) {
            bgList = new ArrayList<WhiteBackgroundColor>();
            bgList.add(new WhiteBackgroundColor("#26806F", "#FFFFFF",
                    "海王绿"));
            bgList.add(new WhiteBackgroundColor("#74759B", "#FFFFFF",
                    "螺甸紫"));
            bgList.add(new WhiteBackgroundColor("#CBDCC0", "#000000",
                    "素水绿"));
            bgList.add(new WhiteBackgroundColor("#47484C", "#FFFFFF",
                    "瓦罐灰"));
            bgList.add(new WhiteBackgroundColor("#C4CBCF", "#000000",
                    "大理石灰"));
            // Only the white preset sets border, so hasBorder is true for it alone.
            bgList.add(new WhiteBackgroundColor("#FFFFFF", "#000000",
                    "原始白", true));
        }
        return bgList;
    }

    /**
     * One background preset: canvas color and matching pen color as hex strings, plus a display
     * name.
     */
    public static class WhiteBackgroundColor {
        private String name;
        private String bgColor;
        private String penColor;

        /**
         * Pen color reported instead of penColor while isFluorescent is set; same text as
         * FLUORESCENT_COLOR.
         */
        private String fluorescent = "#59F8E71C";
        private boolean border = false;
        private boolean isFluorescent = false;

        public WhiteBackgroundColor(String bgColor, String penColor, String name) {
            this(bgColor, penColor, name, false);
        }

        public WhiteBackgroundColor(String bgColor, String penColor, String name, boolean border) {
            this.name = name;
            this.bgColor = bgColor;
            this.penColor = penColor;
            this.border = border;
        }

        public boolean hasBorder() {
            return border;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBgColor() {
            return bgColor;
        }

        public void setBgColor(String bgColor) {
            this.bgColor = bgColor;
        }

        public void setIsFluorescent(boolean isFluorescent) {
            this.isFluorescent = isFluorescent;
        }

        /**
         * Returns the fluorescent color whenever the flag is on, whatever penColor holds.
         */
        public String getPenColor() {
            return isFluorescent ? fluorescent : penColor;
        }

        /**
         * The match is exact and case-sensitive, so only the strings #000000 and #FFFFFF change
         * the default; any other pen color leaves DEFAULT_PENCIL_COLOR unchanged.
         */
        public void changePenColor() {
            if (penColor.equals("#000000")) {
                DEFAULT_PENCIL_COLOR = Color.BLACK;
            } else if (penColor.equals("#FFFFFF")) {
                DEFAULT_PENCIL_COLOR = Color.WHITE;
            }
        }

        public void setPenColor(String penColor) {
            this.penColor = penColor;
        }

    }

    /**
     * Clears and drops the cached presets so the next getBackgroundList builds fresh ones; the
     * swatch list is left as it is.
     */
    public static void release() {
        if (bgList != null) {
            bgList.clear();
            bgList = null;
        }
    }

}
