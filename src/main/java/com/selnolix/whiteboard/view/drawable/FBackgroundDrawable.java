/*
 * Fills a canvas with a solid background colour: draw and drawForBitmap both go to drawBackground,
 * which paints gridBackgroundColor in SRC mode. The colour and grid setters repaint
 * backgroundCanvas only when it is non-null. The line and point helpers lay out a grid starting
 * one gridStep in from the top and left edges. reload and release do nothing because this drawable
 * holds no bitmap or loaded resource.
 */
package com.selnolix.whiteboard.view.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.selnolix.whiteboard.canvasui.BitmapCache;
import com.selnolix.whiteboard.page.FPage;

public class FBackgroundDrawable implements FDrawable{

	private Canvas backgroundCanvas;
	/**
	 * 网格线之间的间距
	 */
	private int gridStep = 100;
	private int gridStrokeSize = 10;
	private int gridLineColor = Color.WHITE;
	private int gridBackgroundColor = Color.WHITE;
	private Paint gridLinePaint = new Paint();
	private Paint gridPointPaint = new Paint();
	private boolean is2DrawGrid = true;
	private String bitmapUrl;
	private boolean isUserBitmap = false;
	private FPage page;
	
	/**
	 * Only the no-argument constructor configures gridPointPaint for filled, antialiased points.
	 */
	public FBackgroundDrawable(FPage page) {
		this.page = page;
	}
	
	public FBackgroundDrawable() {
		gridPointPaint.setXfermode(null);
		gridPointPaint.setStyle(Paint.Style.FILL);
		gridPointPaint.setAntiAlias(true);
		gridPointPaint.setDither(true);
	}

	public int getGridBackgroundColor() {
		return gridBackgroundColor;
	}
	
	@Override
	public void draw(Canvas canvas) {
		drawBackground(canvas);
	}

	@Override
	public void drawForBitmap(Canvas canvas) {
		drawBackground(canvas);
	}
	
	public void setGridStep(int gridStep) {
		this.gridStep = gridStep;
		if (backgroundCanvas != null) {
			// The white fill is followed by drawBackground, whose SRC mode overwrites every pixel,
			// so the canvas ends up the background colour.
			backgroundCanvas.drawColor(Color.parseColor("#FFFFFFFF"));
			drawBackground(backgroundCanvas);
		}
	}

	public void setGridStrokeSize(int gridStrokeSize) {
		this.gridStrokeSize = gridStrokeSize;
	}

	public void setGridLineColor(int gridLineColor) {
		this.gridLineColor = gridLineColor;
		if (backgroundCanvas != null) {
			backgroundCanvas.drawColor(Color.parseColor("#FFFFFFFF"));
			drawBackground(backgroundCanvas);
		}
	}

	public void setGridBackgroundColor(int gridBackgroundColor) {
		this.gridBackgroundColor = gridBackgroundColor;
		if (backgroundCanvas != null) {
			backgroundCanvas.drawColor(Color.parseColor("#FFFFFFFF"));
			drawBackground(backgroundCanvas);
		}
	}

	private void drawBackground(Canvas canvas) {
		// SRC replaces destination pixels including alpha instead of blending, so a translucent
		// colour leaves translucent pixels.
		canvas.drawColor(gridBackgroundColor, PorterDuff.Mode.SRC);
	}

	private void drawHorizontalLine(Canvas canvas) {
		gridLinePaint.setColor(gridLineColor);
		gridLinePaint.setStrokeWidth(gridStrokeSize);
		int canvasHeight = canvas.getHeight();
		int canvasWidth = canvas.getWidth();
		// Lines start at gridStep, not 0, so none lies on the top edge; a 250-pixel canvas with
		// step 100 gets lines at 100 and 200.
		for (int i = gridStep; i < canvasHeight; i += gridStep) {
			canvas.drawLine(0f, i, canvasWidth, i, gridLinePaint);
		}
	}

	private void drawPoints(Canvas canvas) {
		int canvasHeight = canvas.getHeight();
		int canvasWidth = canvas.getWidth();
		gridPointPaint.setColor(gridLineColor);
		// Points start at gridStep but advance by BitmapCache.GRID_STEP_SIZE, so only the offset
		// follows gridStep.
		for (int i = gridStep; i < canvasHeight; i += BitmapCache.GRID_STEP_SIZE) {
			for (int j = gridStep; j < canvasWidth; j += BitmapCache.GRID_STEP_SIZE) {
				canvas.drawCircle((float) j, (float) i, BitmapCache.GRID_POINT_RADIUS, gridPointPaint);
			}
		}
	}

	private void drawVerticalLine(Canvas canvas) {
		gridLinePaint.setColor(gridLineColor);
		gridLinePaint.setStrokeWidth(gridStrokeSize);
		int canvasHeight = canvas.getHeight();
		int canvasWidth = canvas.getWidth();
		// Same layout as the horizontal lines, across the width: no line on the left edge.
		for (int i = gridStep; i < canvasWidth; i += gridStep) {
			canvas.drawLine(i, 0f, i, canvasHeight, gridLinePaint);
		}
	}
	
	@Override
	public void reload() {
		
	}

	@Override
	public void release() {
		
	}
}
