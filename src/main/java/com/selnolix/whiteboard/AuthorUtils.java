/*
 * Keeps the handwriting authorization flag and reports, from its lowest bit, whether handwriting
 * is allowed.
 */
package com.selnolix.whiteboard;

public class AuthorUtils {
	
	/**
	 * 厂家在初始化的时候判断这个标识位，该值为0表示未授权，为1表示手写板授权成功。
	 */
	public static int HWAUTHOR_RESULT;
	
	public static boolean isHandWriteOK(){
		// Only bit 0 counts: 3 gives true, 2 gives false.
		return ((HWAUTHOR_RESULT&0x01)==0x01);
	}
	
	/**
	 * 未授权时也允许使用白板
	 */
	public static boolean isCanUseWBWithOutAuth() {
		return true;
	}
}
