/*
 * Draws a page's background picture, fetched from a URL through Glide on a pool thread and fitted
 * into a 1920x1080 area with optional rotation. reload starts the fetch, and onLoadBitmapSuccess
 * installs the result under the object lock, rebuilds the matrix and asks the page to redraw.
 * setSize, setIs2Center and setRotate rebuild the matrix only once a bitmap is ready, and both
 * draw methods paint nothing before that. setBitmapUrl only stores the URL and clears the ready
 * flag, so reload must follow for anything to appear.
 */
package com.selnolix.whiteboard.view.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;
import com.selnolix.whiteboard.utils.ExcutorPool;

import java.util.concurrent.ExecutionException;

public class FBackgroundBitmapDrawable implements FDrawable{

	private static final String TAG = "FBackgroundBitmapDrawable";
	private int width;
	private int height;
	public static final int ROTATE_0 = 0;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_270 = 270;
	public static final int ROTATE_180 = 180;
	/**
	 * Gates every use of bitmap; it is set by a successful load and cleared by release or a new
	 * URL.
	 */
	private boolean isBitmapReady = false;
	/**
	 * Rebuilt in place by calculateMatrix and read by both draw methods under the same lock.
	 */
	private Matrix bitmapDrawMatrix = new Matrix();
	private Bitmap bitmap;
	private Paint bitmpDrawPaint;
	/**
	 * Keeps the bitmap that a newer load replaced; it is not recycled there.
	 */
	private Bitmap oldBitmap;
	/**
	 * When true, calculateMatrix uses one fit scale for both axes and centres the picture in the
	 * 1920x1080 box.
	 */
	private boolean is2Center = false;
	/**
	 * Only "full" lets the two axes scale independently when not centring; any other value,
	 * including the empty default, scales by height.
	 */
	private String layoutType = "";
	private int rotate = 0;
	private String bitmapUrl;
	/**
	 * These bounds serve both as the Glide request size and as the box calculateMatrix fits the
	 * picture into.
	 */
	private static final int MAX_PIC_WIDTH = 1920;
	private static final int MAX_PIC_HEIGHT = 1080;
	private FPage page;
	
	public FBackgroundBitmapDrawable(FPage page) {
		this.page = page;
		bitmpDrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}
	
	public String getBitmapUrl(){
		return bitmapUrl;
	}
	
	public synchronized void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		if (isBitmapReady) {
			calculateMatrix();
		}
	}

	public synchronized void setIs2Center(boolean is2Center) {
		this.is2Center = is2Center;
		if (isBitmapReady) {
			calculateMatrix();
		}
	}

	public void setLayoutType(String type) {
		this.layoutType = type;
	}

	public void setBitmapUrl(String url) {
		this.bitmapUrl = url;
		isBitmapReady = false;
	}

	@Override
	public synchronized void draw(Canvas canvas) {
		if (isBitmapReady) {
			canvas.drawBitmap(bitmap, bitmapDrawMatrix, bitmpDrawPaint);
		}
	}
	
	/**
	 * 设置旋转角度
	 * */
	public synchronized void setRotate(int rotate) {
		if (rotate == this.rotate) {
			return;
		}
		this.rotate = rotate;
		// A redraw is requested only if a bitmap exists, since there is nothing new to show
		// otherwise.
		if (isBitmapReady) {
			calculateMatrix();
			if (page != null) {
				page.requestDraw(FDrawRequestUpdateData.constructUpdateBackgroundData());
			}
		}
	}
	
	public int getRotate(){
		return this.rotate;
	}
	
	@Override
	public synchronized void drawForBitmap(Canvas canvas) {
		if (isBitmapReady) {
			canvas.drawBitmap(bitmap, bitmapDrawMatrix, bitmpDrawPaint);
		}
	}
	
	@Override
	public void reload() {
		// A null or empty URL starts no load and leaves the current bitmap untouched.
		if (bitmapUrl != null && !bitmapUrl.equals("")) {
			loadPicture(bitmapUrl);
		}
	}

	// Pages are released on the socket thread (a remote page switch) and the UI thread, and the
	// picture arrives on a pool thread: release, onLoadBitmapSuccess and setSize take turns.
	@Override
	public synchronized void release() {
		if (isBitmapReady) {
			isBitmapReady = false;
			// Recycling is safe for draw because draw checks isBitmapReady under the same lock
			// before touching bitmap.
			bitmap.recycle();
			bitmap = null;
		}
		if (oldBitmap != null && !oldBitmap.isRecycled())
			oldBitmap = null;
	}

	private void loadPicture(final String url) {
		ExcutorPool.submit(new Runnable() {

			@Override
			public void run() {

				// centerInside with a 1920x1080 target keeps the decoded picture within that box,
				// and skipping the memory cache keeps this bitmap out of Glide's cache.
				// futureTarget.get() blocks the pool thread until decoding finishes or fails.
				FutureTarget<Bitmap> futureTarget = Glide.with(Glide.get(null).getContext())
						.asBitmap()
						.apply(RequestOptions.skipMemoryCacheOf(true).apply(RequestOptions.centerInsideTransform()))
						.load(url)
						.submit(MAX_PIC_WIDTH, MAX_PIC_HEIGHT);
				if (futureTarget != null) {
					try {
						onLoadBitmapSuccess(futureTarget.get());
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						// An out-of-memory root cause ends the task quietly, leaving the previous
						// bitmap and state unchanged.
						if (e.getCause() instanceof GlideException) {
							GlideException glideException = (GlideException) e.getCause();
							for (int i = 0; i < glideException.getRootCauses().size(); i++) {
								if (glideException.getRootCauses().get(i) instanceof OutOfMemoryError) {
									// 加载大图内存溢出，直接返回
									return;
								}
							}
						}
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Runs on the pool thread; the matrix is rebuilt before the redraw request so the first frame
	 * already uses the new picture's geometry.
	 */
	private synchronized void onLoadBitmapSuccess(Bitmap bitmap) {
		Bitmap old = this.bitmap;
		this.bitmap = bitmap;
		isBitmapReady = true;
		calculateMatrix();
		oldBitmap = old;
		if (page != null) {
			page.requestDraw(FDrawRequestUpdateData.constructUpdateBackgroundData());
		}
	}
	
	/**
	 * Needs a non-null bitmap. The transform rotates and scales about the bitmap centre, then
	 * shifts the result so its top-left sits at (0,0).
	 */
	private void calculateMatrix() {
		int bWidth = bitmap.getWidth();
		int bHeight = bitmap.getHeight();
		Log.d(TAG, "bitmap info::::" + bWidth + ":" + bHeight);
		// For quarter turns the on-screen width is the bitmap height, so the scales are taken
		// against the swapped sizes.
		if (rotate == ROTATE_90 || rotate == ROTATE_270) {
			bWidth = bitmap.getHeight();
			bHeight = bitmap.getWidth();
		}
		bitmapDrawMatrix.reset();
		Matrix matrix = new Matrix();
		float scaleWidth = (float) MAX_PIC_WIDTH / (float) bWidth;
		float scaleHeight = (float) MAX_PIC_HEIGHT / (float) bHeight;
		
		if (is2Center) {
			// The smaller ratio fits both axes; a 960x540 bitmap gives 2 and 2, so scale is 2.
			float scale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
			scaleHeight = scale;
			scaleWidth = scale;
		} else {
			// 非铺满模式下按高度比例等比缩放
			if (!layoutType.equals("full")) {
				scaleWidth = scaleHeight;
			}
		}
		if (rotate == ROTATE_90) {
			matrix.postRotate((float) ROTATE_90, (float) bitmap.getWidth() * 1f / 2f, (float) bitmap.getHeight() * 1f / 2f);
		} else if (rotate == ROTATE_270){
			matrix.postRotate((float) ROTATE_270, (float) bitmap.getWidth() * 1f / 2f, (float) bitmap.getHeight() * 1f / 2f);
		} else if (rotate == ROTATE_180) {
			matrix.postRotate((float) ROTATE_180, (float) bitmap.getWidth() * 1f / 2f, (float) bitmap.getHeight() * 1f / 2f);
		}
		// Example with a 960x540 bitmap and scale 2: scaling about (480,270) spans x from -480 to
		// 1440.
		matrix.postScale(scaleWidth, scaleHeight, (float) bitmap.getWidth() * 0.5f, (float) bitmap.getHeight() * 0.5f);
		float sWidth = bWidth * scaleWidth;
		float sHeight = bHeight * scaleHeight;
		// Continuing the example, sWidth is 1920 and the shift is (1920-960)*0.5 = 480, moving the
		// span to 0..1920.
		matrix.postTranslate((sWidth - (float) bitmap.getWidth()) * 0.5f, (sHeight - (float) bitmap.getHeight()) * 0.5f);
		if (is2Center) {
			// Centres the leftover space; the 960x540 example fills the box exactly, so this shift
			// is zero.
			matrix.postTranslate((MAX_PIC_WIDTH - sWidth) / 2f, (MAX_PIC_HEIGHT - sHeight) / 2f);
		}
		bitmapDrawMatrix.set(matrix);
	}
}
