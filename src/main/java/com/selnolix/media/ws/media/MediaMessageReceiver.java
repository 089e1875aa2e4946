/*
 * Base receiver bound to a media id, from which subclasses derive their receive addresses;
 * outgoing messages go straight through the WSProxy given at construction, and each subclass must
 * supply release to free its resources.
 */
package com.selnolix.media.ws.media;

import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSMessgeReceiver;
import com.selnolix.media.ws.WSProxy;

public abstract class MediaMessageReceiver extends WSMessgeReceiver {
    private String mediaId;
    protected WSProxy wsProxy;

    public MediaMessageReceiver(String mediaId,WSProxy wsProxy){
        this.mediaId = mediaId;
        this.wsProxy = wsProxy;
    }

    public void setMediaId(String mediaId){
        this.mediaId = mediaId;
    }

    public String getMediaId(){
        return this.mediaId;
    }

    public void sendMessage(WSMessage message){
        wsProxy.sendMessage(message);
    }

    public abstract void release();
}
