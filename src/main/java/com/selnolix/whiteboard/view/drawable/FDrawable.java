/*
 * Common contract for page layers: two drawing entry points plus reload and release of held
 * resources.
 */
package com.selnolix.whiteboard.view.drawable;

import android.graphics.Canvas;

public interface FDrawable {

	public void draw(Canvas canvas);
	
	
	public void drawForBitmap(Canvas canvas);

	public void reload();

	public void release();
}
