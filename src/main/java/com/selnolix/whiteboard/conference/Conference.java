/*
 * Groups one conference session's state: opened-room data, whiteboard data starting as a fresh
 * IWBData, and a socket proxy.
 */
package com.selnolix.whiteboard.conference;

import com.selnolix.media.ws.MediaServerWSProxy;
import com.selnolix.tvapp.network.data.OpenRoomData;
import com.selnolix.whiteboard.network.data.IWBData;

public class Conference {
    public OpenRoomData openRoomData = null;
    public IWBData iwbData = new IWBData();
    public MediaServerWSProxy wsProxy = null;
}
