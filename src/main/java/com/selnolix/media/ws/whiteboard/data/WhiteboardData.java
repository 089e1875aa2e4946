/*
 * Public-field holder of a whiteboard's colours, current page index and its list of PageData
 * pages.
 */
package com.selnolix.media.ws.whiteboard.data;

import java.util.List;

public class WhiteboardData {
	
	public int iwdId;
	
	public String address;
	
	public int pageIndex;
	
	public String bgcolor;
	
	public List<PageData> pages;

	public String linecolor;
}
