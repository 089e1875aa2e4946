/*
 * Runs a WebSocket link over OkHttp with automatic reconnection. connect builds a client and
 * request from the URL given to setUrl and opens the socket with a WebSocketCallback, which moves
 * connectState between CONNECTING, CONNECTED and DISCONNECTED and forwards events to the caller's
 * CommunicatorCallback. A failed link, or a network coming back, starts one DaemonThread that
 * reopens the socket until it connects or hits the attempt cap. An open link gets a
 * HeartBreakThread that pings the server.
 */
package com.selnolix.communicator;

import android.content.Context;
import android.util.Log;

import com.selnolix.tvapp.network.OKHttpBuilderUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class OKHttpWebSocketCommunicator extends NetworkCommunicator{
    private static final String TAG = "OKHttpWebSocket";
    private static final int CONNECTION_READY = 0;
    private static final int CONNECTION_CONNECTING = 1;
    private static final int CONNECTION_CONNECTED = 2;
    private static final int CONNECTION_DISCONNECTED = 3;

    private OkHttpClient okHttpClient;
    private String websocketUrl ;
    private Request webSocketRequest;
    private WebSocketCallback webSocketCallback;

    private WebSocket webSocketCall;
    private CommunicatorCallback communicatorCallback;
    private int connectState = CONNECTION_READY;
    /**
     * Set by disconnect and cleared by connect; it stops failures and network returns from
     * starting retries after a caller-requested close.
     */
    private boolean isWanted2Disconnect = false;

    public OKHttpWebSocketCommunicator(Context context) {
        super(context);
    }

    @Override
    public void connect(CommunicatorCallback callback) {
        super.connect(callback);
        isWanted2Disconnect = false;
        communicatorCallback = callback;
        connectState = CONNECTION_CONNECTING;

        // Each connect builds a new client with 3000 ms read, write and connect timeouts.
        okHttpClient = OKHttpBuilderUtil.getWSOKHttpBuilder()
                .readTimeout(3000L, TimeUnit.MILLISECONDS)
                .writeTimeout(3000L, TimeUnit.MILLISECONDS)
                .connectTimeout(3000L, TimeUnit.MILLISECONDS)
                .build();

        // The request is built from websocketUrl, so setUrl must be called before connect; the
        // retry loop reuses this request.
        webSocketRequest = new Request.Builder().url(websocketUrl).build();
        // Releasing the previous callback detaches it from the caller and stops its ping thread,
        // so events from an earlier socket cannot reach the new session.
        if(webSocketCallback != null) {
            webSocketCallback.release();
            webSocketCallback = null;
        }
        webSocketCallback =  new WebSocketCallback(communicatorCallback);
        webSocketCall = okHttpClient.newWebSocket(webSocketRequest, webSocketCallback);
    }

    public void setUrl(String url) {
        this.websocketUrl = url;
    }

    @Override
    public boolean isCommunicatorOK() {
        return connectState == CONNECTION_CONNECTED;
    }
    public boolean isConnecting() {
        return connectState == CONNECTION_CONNECTING;
    }

    @Override
    public void send(int dtype, byte[] data) {
        if(webSocketCall == null) {
            return;
        }
        // dtype is ignored: the bytes are decoded with the platform default charset and always
        // sent as a text frame.
        webSocketCall.send(new String(data));
    }

    @Override
    public synchronized void disconnect() {
        super.disconnect();
        // The callback is released before closing so the socket's own closing events are not
        // forwarded; this method reports onDisconnect itself with code 1000 instead.
        if(webSocketCallback != null) {
            webSocketCallback.release();
            webSocketCallback = null;
        }
        if(webSocketCall != null) {
            webSocketCall.close(1000,"self_disconnect");
            webSocketCall = null;
        }
        connectState = CONNECTION_DISCONNECTED;
        isWanted2Disconnect = true;
        if(communicatorCallback != null) {
            communicatorCallback.onDisconnect(1000,"self_disconnect");
        }
    }

    @Override
    protected void onNetworkChange(boolean isOk) {
        // Reconnects only when the network has come back, the link is already DISCONNECTED (not
        // connecting or open), and retrying is on for a link the caller did not close.
        if(!isOk) {
            return;
        } else if(connectState != CONNECTION_DISCONNECTED){
            return;
        } else if(retryWhenConnectError == true && !isWanted2Disconnect) {
            retryConnect();
        }
    }

    private void retryConnect() {
        // READY means connect was never called, so there is nothing to retry. At most one retry
        // thread runs; a new one starts only after the previous one clears reconnectThread on
        // exit.
        if(!isNetworkOK) {
            return;
        } else if(connectState == CONNECTION_READY) {
            return;
        }
        if(reconnectThread == null) {
            reconnectThread = new DaemonThread();
            reconnectThread.start();
        }
    }

    private int reconnectedTryCount = 0;
    private DaemonThread reconnectThread = null;
    private class DaemonThread extends Thread {
        private boolean is2Start = false;

        public void release() {
            is2Start = false;
        }

        @Override
        public synchronized void start() {
            is2Start = true;
            super.start();
        }

        @Override
        public void run() {
            super.run();
            // Loops while the network is up, the thread is not released and the link is not open;
            // each pass first waits retryWaitedMs.
            while(isNetworkOK && is2Start && connectState != CONNECTION_CONNECTED) {
                try {
                    Thread.sleep(retryWaitedMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (OKHttpWebSocketCommunicator.this) {
                // Acts only in DISCONNECTED; a null webSocketCall means disconnect ran, so the
                // loop ends. Example with retryMaxTime 3: passes report onRetrying(0), (1) and
                // (2), each reopening the socket with the same request and callback. The fourth
                // disconnected pass reports onRetryConnectFailed and stops.
                if(connectState == CONNECTION_DISCONNECTED) {
                    if(webSocketCall == null) {
                        break;
                    } else if(reconnectedTryCount < retryMaxTime){
                        if(communicatorCallback != null) {
                            communicatorCallback.onRetrying(reconnectedTryCount);
                        }
                        connectState = CONNECTION_CONNECTING;
                        webSocketCall = okHttpClient.newWebSocket(webSocketRequest, webSocketCallback);
                        reconnectedTryCount++;
                    } else {
                        if(communicatorCallback != null) {
                            communicatorCallback.onRetryConnectFailed();
                        }
                        break;
                    }
                }
                }
            }
            reconnectThread = null;
        }
    }

    private class HeartBreakThread extends Thread {
        private boolean is2Start = false;

        public void release() {
            is2Start = false;
        }

        @Override
        public synchronized void start() {
            is2Start = true;
            super.start();
        }

        @Override
        public void run() {
            super.run();
            // Every 5000 ms sends a one-character text frame while the link is open; the loop ends
            // when released or when the network drops.
            while(isNetworkOK && is2Start) {
                if(isCommunicatorOK()) {
                    send(Communicator.DATA_TYPE_DATA,".".getBytes());
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private class WebSocketCallback extends WebSocketListener {
        private CommunicatorCallback targetCommunicateCallback;
        private HeartBreakThread heartBreakThread = null;
        public WebSocketCallback(CommunicatorCallback callback) {
            targetCommunicateCallback = callback;
        }
        /**
         * Nulls the caller callback so any later socket events are dropped, and stops this link's
         * ping thread.
         */
        public void release() {
            targetCommunicateCallback = null;
            if(heartBreakThread != null) {
                heartBreakThread.release();
                heartBreakThread = null;
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // A successful open resets the attempt count, marks the link ready, and replaces any
            // earlier ping thread with a new one.
            reconnectedTryCount = 0;
            connectState = CONNECTION_CONNECTED;
            if(targetCommunicateCallback != null) {
                targetCommunicateCallback.onConnected();
            }
            if(heartBreakThread != null) {
                heartBreakThread.release();
                heartBreakThread = null;
            }
            heartBreakThread = new HeartBreakThread();
            heartBreakThread.start();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if(targetCommunicateCallback != null) {
                try {
                    // Exceptions from the caller's handler are caught and printed so they do not
                    // propagate out of this listener.
                    targetCommunicateCallback.onReceiveData(Communicator.DATA_TYPE_DATA,text.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {

        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // onClosing and onClosed share this guard, so the caller gets one onDisconnect per
            // link, and none after disconnect has already set DISCONNECTED.
            if(targetCommunicateCallback != null && connectState != CONNECTION_DISCONNECTED) {
                connectState = CONNECTION_DISCONNECTED;
                targetCommunicateCallback.onDisconnect(code,reason);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if(targetCommunicateCallback != null && connectState != CONNECTION_DISCONNECTED) {
                connectState = CONNECTION_DISCONNECTED;
                targetCommunicateCallback.onDisconnect(code,reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A failure after the link is already DISCONNECTED is neither reported nor retried.
            if(connectState == CONNECTION_DISCONNECTED) {
                return;
            }
            connectState = CONNECTION_DISCONNECTED;
            try {
                // With no HTTP response the reported code is 0; with a response body, the body
                // text and HTTP status are reported, e.g. a handshake rejected with 403 arrives as
                // onConnectFaild(403, bodyText).
                if(response == null) {
                    if(null!=t){
                        Log.e(TAG,"onFailure ：：：："+t.getMessage());
                    }
                    if(targetCommunicateCallback != null) {
                        targetCommunicateCallback.onConnectFaild(0, t.getMessage());
                    }
                } else if(response.body() == null) {
                    if(null!=t){
                        Log.e(TAG,"onFailure ：：：："+t.getMessage());
                    }
                    if(targetCommunicateCallback != null) {
                        targetCommunicateCallback.onConnectFaild(0, "");
                    }
                } else {
                    String messageString = response.body().string();
                    if(messageString.equals("Unauthorized")) {

                    }
                    if(targetCommunicateCallback != null) {
                        targetCommunicateCallback.onConnectFaild(response.code(),messageString);
                    }
                    connectState = CONNECTION_DISCONNECTED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if(targetCommunicateCallback != null) {
                    targetCommunicateCallback.onConnectFaild(response.code(), e.getMessage());
                }
            }
            // After reporting, a failed connect or reconnect starts the retry thread unless the
            // caller asked to disconnect.
            if(retryWhenConnectError && !isWanted2Disconnect) {
                retryConnect();
            }
        }
    }
}
