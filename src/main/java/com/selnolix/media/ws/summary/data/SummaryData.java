/*
 * Plain holder for one summary: its body text and its last-modified timestamp.
 */
package com.selnolix.media.ws.summary.data;

public class SummaryData {
	/**
	 * 摘要正文
	 */
	public String content;
	/**
	 * 最后修改时间，时间戳
	 */
	public long lmt;

}
