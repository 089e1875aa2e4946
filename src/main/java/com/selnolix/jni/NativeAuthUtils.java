/*
 * Declares static native methods, implemented outside Java, that take an Android Context.
 */
package com.selnolix.jni;

import android.content.Context;

public class NativeAuthUtils {
	static public native int author(Context context,String hdid);
	static public native String getHdId(Context context);

}
