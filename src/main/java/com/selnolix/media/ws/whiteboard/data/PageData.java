/*
 * Public-field model of a single whiteboard page, serialized with fastjson into message bodies.
 * The constructor makes layoutType an empty string and scaleFactor 1.0 instead of null and zero.
 */
package com.selnolix.media.ws.whiteboard.data;

import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.graphic.GraphicData;

import java.util.List;

public class PageData {

	public int iwb;
	
	public String name;

	public String layoutType;

	public List<GraphicData> graphics;

	public List<ActionData> optQue;

	public int optIndex;

	public int index;

	public int p;

	public boolean directChangePage;

	public String bgImg;

	public int bgImgRotate;

	public float scaleFactor;

	public PageData() {
		super();
		this.layoutType="";
		this.scaleFactor = 1.0f;
	}

}
