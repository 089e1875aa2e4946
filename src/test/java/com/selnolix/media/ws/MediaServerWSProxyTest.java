/*
 * Runs MediaServerWSProxy against a MockWebServer socket that plays a scripted exchange, then
 * checks what came through. The first test has the server push hub frames and then close, and
 * asserts which actions reach a MessageHandler. The second listens on the server side for the
 * client's own report. Each test waits on a thread-safe list, filled from the socket thread, with
 * WSProxyTest.waitFor.
 */
package com.selnolix.media.ws;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.WSProxyTest.Recorder;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.network.data.DeviceRoomInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaServerWSProxyTest {

    /** Joins and board arrivals come from any address; a hub action from another address is dropped. */
    @Test
    public void joinHubIsRoutedByActionAndHubMessagesByAddress() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // onJoinHub comes first because its body names /hub/1 as the hub, and the proxy
                // then uses that address to accept or drop the hub actions that follow.
                webSocket.send("{\"address\":\"/any\",\"action\":\"onJoinHub\",\"body\":{\"address\":\"/hub/1\",\"currentBoard\":5,\"MEID\":\"m01\",\"role\":\"admin\"}}");
                // Sent from /other, not the hub address, so the expected list leaves
                // request_unlock_room out even though the handler registers it.
                webSocket.send("{\"address\":\"/other\",\"action\":\"request_unlock_room\",\"body\":{}}");
                webSocket.send("{\"address\":\"/hub/1\",\"action\":\"request_lock_room\",\"body\":{}}");
                // onIWBIn arrives from /x and still counts, because a board arrival is not
                // filtered by address.
                webSocket.send("{\"address\":\"/x\",\"action\":\"onIWBIn\",\"body\":{\"index\":1,\"name\":\"tv2\"}}");
                webSocket.close(1000, "hub_stoped");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close completes the handshake, so the client sees the
                // socket end and emits its disconnect message.
                webSocket.close(1000, null);
            }
        }));
        server.start();

        // Set from the device's room info before a meeting is joined.
        DeviceRoomInfoConstants.get().setDeviceRoomInfo(new DeviceRoomInfo());
        MediaServerWSProxy proxy = new MediaServerWSProxy(RuntimeEnvironment.getApplication());
        final List<String> handled = new CopyOnWriteArrayList<>();
        MessageHandler handler = new MessageHandler() {
            {
                handleredAction.add("onJoinHub");
                handleredAction.add("request_lock_room");
                handleredAction.add("request_unlock_room");
                handleredAction.add("onIWBIn");
            }

            @Override
            public boolean handlerMessage(HandlerMessage message) {
                handled.add(message.action);
                return true;
            }
        };
        proxy.getMediaMessageReceiverManager().addMessageHandler(handler);
        // Does not accept, so it only records. The test takes its one disconnect entry as the sign
        // that the frames before the close have been handled.
        Recorder room = new Recorder(false, WSProxy.WSMSG_ONDISCONNECT);
        proxy.addMessageReceiver(room);
        proxy.connect(server.url("/ws").toString().replace("http", "ws"));

        WSProxyTest.waitFor(room.got, 1);
        assertEquals("[onJoinHub, request_lock_room, onIWBIn]", handled.toString());
        server.shutdown();
    }

    /** Once connected, the client reports its live media type. */
    @Test
    public void theClientInfoReportCarriesTheLiveType() throws Exception {
        MockWebServer server = new MockWebServer();
        final List<String> liveTypes = new CopyOnWriteArrayList<>();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                JSONObject frame = JSON.parseObject(text);
                if ("#report_clientinfo".equals(frame.getString("action"))) {
                    // Each #report_clientinfo frame adds its body's liveType, and the test expects
                    // exactly one entry, webrtc.
                    liveTypes.add(frame.getJSONObject("body").getString("liveType"));
                }
            }
        }));
        server.start();

        DeviceRoomInfoConstants.get().setDeviceRoomInfo(new DeviceRoomInfo());
        MediaServerWSProxy proxy = new MediaServerWSProxy(RuntimeEnvironment.getApplication());
        proxy.connect(server.url("/ws").toString().replace("http", "ws"));

        WSProxyTest.waitFor(liveTypes, 1);
        assertEquals("[webrtc]", liveTypes.toString());
        proxy.disconnect();
        server.shutdown();
    }
}
