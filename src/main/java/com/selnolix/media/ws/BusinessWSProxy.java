/*
 * Parses incoming JSON frames from the business websocket and turns them into messages for the
 * address-registered receivers inherited from WSProxy. A /error frame with action 403 becomes a
 * bare author_failed message. A /roomOrder frame is rebuilt so that its room JSON becomes a
 * PrivateRoomData object in the body. repIwb and /asyncIwbRoom frames are passed on unchanged.
 * requestSyncCloudWB sends a reqIwb request over the same connection.
 */
package com.selnolix.media.ws;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.data.PrivateRoomData;

import java.util.HashMap;

public class BusinessWSProxy extends WSProxy {
    public static final String WSMSG_ONBUYSUCCESS = "/roomOrder";
    public static final String WSMSG_ONASYNCIWBROOM = "/asyncIwbRoom";
    public static final String WSMSG_ONAUTHORFAILED = "author_failed";
    public static final String WSMSG_ONREPIWB ="repIwb";
    private static final String TAG = "BusinessWSProxy";
    public BusinessWSProxy(Context context) {
        super(context);
    }

    /**
     * Only frame type 1 is decoded, and every other type returns false. The result becomes true
     * once parsing and dispatch finish without an exception, whether or not the address matched a
     * branch or a receiver accepted the message. Any exception thrown while parsing or reading
     * fields is caught and printed, and the result stays false.
     */
    @Override
    public boolean onReceiveData(int i, byte[] bytes) {
        boolean ret = false;
        switch( i ){
            case 1:
                String data = new String(bytes);
                Log.d(TAG,"data:::::"+data);
                try {
                    WSMessage wsMessage = JSON.parseObject(data, WSMessage.class);
                    if( wsMessage.address.equals("/error")){
                        if( wsMessage.action.equals("403")){
                            // The 403 frame's body is not carried over, so receivers only see the
                            // author_failed address.
                            WSMessage authorFailedMsg = new WSMessage();
                            authorFailedMsg.address = WSMSG_ONAUTHORFAILED;
                            dispatchMessage2Receiver(authorFailedMsg);
                        }
                    }else if( wsMessage.address.equals(WSMSG_ONBUYSUCCESS) ){
                        // A new message is dispatched instead of the received one, so the body
                        // holds a PrivateRoomData rather than raw JSON. If the frame has no room
                        // key, the body stays an empty map.
                        WSMessage buySuccessMsg = new WSMessage();
                        buySuccessMsg.address = WSMSG_ONBUYSUCCESS;
                        buySuccessMsg.body = new HashMap<>();
                        if( wsMessage.body.containsKey("room") ){
                            PrivateRoomData privateRoomData = new PrivateRoomData();
                            JSONObject jsonRoom = (JSONObject) wsMessage.body.get("room");
                            // Each room field is copied only when its key is present, so absent
                            // keys leave PrivateRoomData's own defaults in place.
                            if( jsonRoom.containsKey("createTime") ){
                                privateRoomData.createTime = jsonRoom.getLong("createTime");
                            }
                            if( jsonRoom.containsKey("expireTime") ){
                                privateRoomData.expireTime = jsonRoom.getLong("expireTime");
                            }
                            if( jsonRoom.containsKey("id") ){
                                privateRoomData.id = jsonRoom.getString("id");
                            }
                            if( jsonRoom.containsKey("img") ){
                                privateRoomData.bgImage = jsonRoom.getString("img");
                            }
                            if( jsonRoom.containsKey("memberId") ){
                                privateRoomData.memberId = jsonRoom.getString("memberId");
                            }
                            if( jsonRoom.containsKey("modelId") ){
                                // modelId arrives as a number and is stored as text, so 7 becomes
                                // "7".
                                privateRoomData.modelId = "" + jsonRoom.getInteger("modelId");
                            }
                            if( jsonRoom.containsKey("roomCode") ){
                                privateRoomData.roomCode = jsonRoom.getString("roomCode");
                            }
                            if( jsonRoom.containsKey("roomName") ){
                                privateRoomData.roomName = jsonRoom.getString("roomName");
                            }
                            if( jsonRoom.containsKey("modelName") ){
                                privateRoomData.modelName = jsonRoom.getString("modelName");
                            }else{
                                // Without modelName, the room name is used instead. If roomName
                                // was also absent, this copies whatever roomName holds by default.
                                privateRoomData.modelName = privateRoomData.roomName;
                            }
                            if( jsonRoom.containsKey("onceCount") ){
                                privateRoomData.onceCount = jsonRoom.getInteger("onceCount");
                            }

                            buySuccessMsg.body.put("room",privateRoomData);
                        }
                        dispatchMessage2Receiver(buySuccessMsg);
                    }else if( wsMessage.address.equals(WSMSG_ONREPIWB) ){
                        //白板协同数据
                        dispatchMessage2Receiver( wsMessage );

                    }else if( wsMessage.address.equals(WSMSG_ONASYNCIWBROOM) ){
                        dispatchMessage2Receiver( wsMessage);
                    }
                    ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return ret;
    }

    /**
     * Sends a message with address reqIwb, the default empty action and no body.
     */
    public void requestSyncCloudWB(){
        WSMessage message = new WSMessage();
        message.address = "reqIwb";
        sendMessage( message );
    }
}
