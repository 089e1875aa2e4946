/*
 * Declares static native methods operating on a Bitmap and on raw long memory addresses.
 */
package com.selnolix.jni;

import android.graphics.Bitmap;

public class NativeBitmapUtils {
	
	public static native boolean copyBitmap2Address(Bitmap bitmap,long addr);
	public static native boolean clearAddress(long addr,long size);

}
