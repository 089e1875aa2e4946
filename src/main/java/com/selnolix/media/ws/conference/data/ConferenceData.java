/*
 * Holds one conference snapshot whose public fields the parser fills directly; currentBoard starts
 * at 2, while the other fields stay null until assigned.
 */
package com.selnolix.media.ws.conference.data;

import com.selnolix.media.ws.fileshare.data.FileShareListData;
import com.selnolix.media.ws.immsg.data.IMMsgData;
import com.selnolix.media.ws.summary.data.SummaryData;
import com.selnolix.media.ws.whiteboard.data.WhiteboardData;

import java.util.List;

public class ConferenceData {
    public WhiteboardData whiteboard;         //白板集
    public int currentBoard = 2;              //当前打开的白板
    public FileShareListData fileshare;       //示意信息集
    public List<IMMsgData> immsgs;            //聊天信息集
    public SummaryData summary;               //总结集
    public String version;                    //版本号
}
