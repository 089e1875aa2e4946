/*
 * Wraps an OkHttp-based websocket communicator and turns its callbacks into WSMessage objects for
 * registered receivers. Incoming type 1 frames are parsed as JSON. Connection, disconnection and
 * connect failure become messages with the WSMSG_ addresses, so receivers subscribe to these
 * events the same way they subscribe to server data. Subclasses override onReceiveData and the
 * lifecycle callbacks and call dispatchMessage2Receiver to deliver.
 */
package com.selnolix.media.ws;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selnolix.communicator.CommunicatorCallback;
import com.selnolix.communicator.OKHttpWebSocketCommunicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WSProxy implements CommunicatorCallback {
    public static final String WSMSG_CONNECTEDFAILED = "/ws_connect_failed";
    public static final String WSMSG_ONCONNECT = "/ws_connected";
    public static final String WSMSG_ONDISCONNECT = "/ws_disconnected";
    private static final String TAG = "WSProxy";
    private OKHttpWebSocketCommunicator webSocketCommunicator;
    private List<WSMessgeReceiver> wsMessgeReceiverList = new ArrayList<>();
    public WSProxy(Context context) {
        // The communicator is configured once here: retry count Integer.MAX_VALUE, 500 ms between
        // tries, and retry on connect error turned off. connect only sets the url.
        webSocketCommunicator = new OKHttpWebSocketCommunicator( context );
        webSocketCommunicator.setRetryTime( Integer.MAX_VALUE );
        webSocketCommunicator.setRetryWaitedMs( 500L );
        webSocketCommunicator.setRetryWhenConnectError(false);
    }

    public void connect(String url) {
        webSocketCommunicator.setUrl( url );
        webSocketCommunicator.connect( this );
    }

    public void disconnect(){
        webSocketCommunicator.disconnect();
    }


    public boolean isConnect(){
        return webSocketCommunicator.isCommunicatorOK();
    }

    public boolean isConnecting(){
        return webSocketCommunicator.isConnecting();
    }

    /**
     * Duplicates are ignored, so list order is first-registration order, which dispatch follows.
     */
    public void addMessageReceiver( WSMessgeReceiver receiver ){
        if( wsMessgeReceiverList.contains(receiver) )
            return;
        wsMessgeReceiverList.add( receiver );
    }

    public void removeMessageReceiver( WSMessgeReceiver receiver ){
        wsMessgeReceiverList.remove( receiver );
    }

    @Override
    public void onRetrying(int i) {

    }

    @Override
    public boolean onReceiveData(int i, byte[] bytes) {
        boolean ret = false;
        switch( i ){
            case 1:
                String data = new String(bytes);
                // Bytes are decoded with the platform default charset, the same charset getBytes
                // uses in sendMessage.
                WSMessage wsMessage = JSON.parseObject(data, WSMessage.class);
                ret = dispatchMessage2Receiver(wsMessage);
                break;
        }
        return ret;
    }

    @Override
    public void onDisconnect(int i, String s) {
        Log.d(TAG,"onDisconnect::::::::::::::::::::"+s);
        WSMessage wsMessage = new WSMessage();
        wsMessage.address = WSMSG_ONDISCONNECT;
        wsMessage.body = new HashMap<>();
        // Receivers on the disconnect address get the close code and reason in the body.
        wsMessage.body.put("code",i);
        wsMessage.body.put("reason",s);
        dispatchMessage2Receiver( wsMessage );
     }

    @Override
    public void onConnected() {
        Log.d(TAG,"onConnected::::::::::::::::::::");
        //通知上层连接已经成功了
        WSMessage c = new WSMessage();
        c.address = WSMSG_ONCONNECT;
        dispatchMessage2Receiver( c );
    }

    @Override
    public void onConnectFaild(int i, String s) {
        //通知上层连接失败了
        WSMessage c = new WSMessage();
        // The code and reason are not forwarded, so the message carries only the address and a
        // null body.
        c.address = WSMSG_CONNECTEDFAILED;
        dispatchMessage2Receiver( c );
    }

    @Override
    public void onRetryConnectFailed() {

    }

    public void sendMessage( WSMessage message ){
        String str = JSON.toJSONString( message );
        com.selnolix.utils.Log.d("::::::sendMessage:"+message.address+" "+message.action );
        // The JSON is sent as a type 1 frame, the type that onReceiveData decodes.
        webSocketCommunicator.send( 1,str.getBytes());
    }

    /**
     * Offers the message to each receiver whose address list contains its address, in registration
     * order, and stops at the first whose onMessage returns true. Returns false if no receiver
     * matches or none accepts.
     */
    public boolean dispatchMessage2Receiver( WSMessage message){
        boolean ret = false;
        for( int index=0;index<wsMessgeReceiverList.size();index++){
            if( wsMessgeReceiverList.get(index).is2RecieveAddress(message.address)){
                if( wsMessgeReceiverList.get(index).onMessage( message ) ){
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

}
