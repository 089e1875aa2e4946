/*
 * Builds a SummaryData from either a fastjson JSONObject or a plain map, reading the same two
 * keys, content and lmt, in each.
 */
package com.selnolix.media.ws.summary.dataparaser;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.summary.data.SummaryData;

import java.util.Map;

public class SummaryDataParaser {
	
	public SummaryData paraseJSONObject(JSONObject json){
		SummaryData summaryData = new SummaryData();
		summaryData.content = json.getString("content");
		// getLong returns a boxed Long, so lmt must be present; unboxing a missing value into the
		// primitive field throws NullPointerException.
		summaryData.lmt = json.getLong("lmt");
		return summaryData;
	}

	public SummaryData paraseMapObject(Map<String, Object> map){
		SummaryData summaryData = new SummaryData();
		summaryData.content = (String)map.get("content");
		// The cast needs lmt stored as a Long; an Integer in the map throws ClassCastException,
		// and a missing key throws NullPointerException on unboxing.
		summaryData.lmt = (Long)map.get("lmt");
		return summaryData;
	}
}
