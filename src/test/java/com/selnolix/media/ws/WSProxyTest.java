/*
 * Checks WSProxy's dispatch order against a MockWebServer socket. Also provides the Recorder
 * receiver and the waitFor poll that MediaServerWSProxyTest reuses.
 */
package com.selnolix.media.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WSProxyTest {

    /** Records what reaches it on its addresses; accepts (stops dispatch) when told to. */
    static class Recorder extends WSMessgeReceiver {
        /**
         * Copy-on-write because the socket thread adds entries while the test thread reads and
         * prints them.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        final boolean accept;

        Recorder(boolean accept, String... addresses) {
            this.accept = accept;
            setRecieveAddresses(addresses);
        }

        @Override
        public boolean onMessage(WSMessage message) {
            // Each entry is the address, the action and the body's reason. A body without a reason
            // gives null, so the onNewConn frame with body {} is recorded as "/hub onNewConn
            // null".
            got.add(message.address + " " + message.action + " " + (message.body == null ? "" : message.body.get("reason")));
            return accept;
        }
    }

    /**
     * Polls at most 100 times at 50 ms, about 5 s in all, and returns quietly on timeout, leaving
     * the following assertion to report the shortfall.
     */
    static void waitFor(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
        }
    }

    /** Two receivers on one address: the first that accepts keeps the message from the next. */
    @Test
    public void theFirstAcceptingReceiverOnAnAddressStopsTheDispatch() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("{\"address\":\"/hub\",\"action\":\"onNewConn\",\"body\":{}}");
                // Closing with reason kill_off makes the proxy post a disconnect message, recorded
                // as "/ws_disconnected  kill_off" with an empty action.
                webSocket.close(1000, "kill_off");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }
        }));
        server.start();

        WSProxy proxy = new WSProxy(RuntimeEnvironment.getApplication());
        Recorder hub = new Recorder(true, "/hub", WSProxy.WSMSG_ONDISCONNECT);
        // Also accepts on /hub, but it is added after hub, which accepts first, so this receiver's
        // list stays empty.
        Recorder later = new Recorder(true, "/hub", "/iwb");
        proxy.addMessageReceiver(hub);
        proxy.addMessageReceiver(later);
        proxy.connect(server.url("/ws").toString().replace("http", "ws"));

        waitFor(hub.got, 2);
        assertEquals("[/hub onNewConn null, /ws_disconnected  kill_off]", hub.got.toString());
        assertTrue(later.got.isEmpty());
        server.shutdown();
    }
}
