package com.selnolix.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.MediaServerWSProxy;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageReceiver;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.tvapp.AppHarness;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.remote.WhiteboardMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The board's jobs through FSurfaceViewWhiteboard as the meeting joins it: a room WebSocket on
 * this machine sends onJoinIWB, the handler builds the page, and the sender reports local actions
 * back. Touches go to a 960x540 view, half the 1080-unit page.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardEngineTest {

    private static final String JOIN = "{\"action\":\"onJoinIWB\",\"address\":\"/iwb/1\",\"body\":{"
            + "\"address\":\"/iwb/1\",\"iwbId\":0,\"pageIndex\":1,\"bgcolor\":\"#FFFFFFFF\","
            + "\"pages\":[{\"index\":1,\"graphics\":[],\"optQue\":[]}]}}";

    private final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private MediaServerWSProxy wsProxy;
    private WhiteboardMessageSender sender;
    private FSurfaceViewWhiteboard board;
    private FPage page;
    private long downTime;

    @Before
    public void setUp() throws Exception {
        // Also writes the trust store the test JVM's TLS reads, which MockWebServer needs.
        AppHarness.reset();
        server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(JOIN);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (text.startsWith("{")) {
                    sent.add(JSON.parseObject(text));
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }
        }));
        server.start();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        board = new FSurfaceViewWhiteboard(activity, null);
        board.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        board.layout(0, 0, 960, 540);
        board.surfaceChanged(board.getHolder(), PixelFormat.RGBA_8888, 960, 540);

        // As MeetingWBViewController1.initWhiteboard joins them.
        wsProxy = new MediaServerWSProxy(activity);
        GlobalDatas.getInstance().conference.wsProxy = wsProxy;
        FPageManager pageManager = new FPageManager("ABC");
        WhiteboardMessageReceiver receiver = wsProxy.getWhiteboardMessageReceiver();
        sender = new WhiteboardMessageSender(receiver);
        receiver.addMessageHandler(new WhiteboardMessageHandler(pageManager, sender, board));
        pageManager.addPageStateListener(sender);
        board.setPageManager(pageManager);
        wsProxy.connect("ws://localhost:" + server.getPort() + "/");
        waitFor(() -> pageManager.getSelectedPage() != null);
        // As its UI handler does on onJoinIWB.
        pageManager.getSelectedPage().getActionManager().addActionStateChangeListener(sender);
        board.setPage(pageManager.getSelectedPage());
        page = board.getPage();
    }

    @After
    public void tearDown() throws Exception {
        // As when the view goes away: the draw thread stops before the next test's environment.
        board.surfaceDestroyed(board.getHolder());
        wsProxy.disconnect();
        GlobalDatas.getInstance().release();
        server.shutdown();
        Thread.sleep(200);
    }

    @Test
    public void strokeDrawnByTouchIsCommittedToThePageAndSentAsDraw() throws Exception {
        FGraphicPath stroke = drawStroke(100, 400, 100);
        assertEquals(1, page.getGraphicManager().getGraphics().size());
        assertFalse(stroke.isInvalidate());
        // View pixels are doubled into page units.
        GraphicPathPoint first = stroke.getSourcePointList().get(0);
        assertEquals(200f, first.point.x, 0.01f);
        assertEquals(200f, first.point.y, 0.01f);
        waitFor(() -> stroke.getDrawLayerLevel() == 1);

        JSONObject last = waitForSent("draw", 2);
        assertEquals(1, (int) last.getJSONObject("body").getInteger("p"));
        assertEquals(stroke.getId(), last.getJSONObject("body").getJSONArray("gids").getString(0));
    }

    @Test
    public void undoHidesTheStrokeAndRedoShowsItAgain() throws Exception {
        FGraphicPath stroke = drawStroke(100, 400, 100);
        board.stopTouchActions();
        page.getActionManager().undoAction();
        assertTrue(stroke.isInvalidate());
        assertTrue(page.getActionManager().hasRedoAction());
        waitForSent("undo", 3);

        board.stopTouchActions();
        page.getActionManager().redoAction();
        assertFalse(stroke.isInvalidate());
        assertTrue(page.getActionManager().hasUndoAction());
        assertFalse(page.getActionManager().hasRedoAction());
        waitForSent("redo", 4);
    }

    @Test
    public void rectErasureSplitsTheStrokeAroundTheErasedBlock() throws Exception {
        FGraphicPath stroke = drawStroke(100, 400, 100);
        board.setTouch2ActionState(1);
        // The 70x50 block centred on page point (500,200) and moved to (510,200).
        touch(MotionEvent.ACTION_DOWN, 250, 100);
        touch(MotionEvent.ACTION_MOVE, 255, 100);
        touch(MotionEvent.ACTION_UP, 255, 100);

        assertTrue(stroke.isInvalidate());
        List<FGraphic> pieces = new ArrayList<>();
        for (FGraphic graphic : page.getGraphicManager().getGraphics()) {
            if (!graphic.isInvalidate()) {
                pieces.add(graphic);
            }
        }
        assertEquals(2, pieces.size());
        for (FGraphic piece : pieces) {
            for (GraphicPathPoint point : ((FGraphicPath) piece).getSourcePointList()) {
                assertFalse("point " + point.point + " was under the block",
                        point.point.x > 475 && point.point.x < 545);
            }
        }
        JSONObject erasure = waitForSent("rerasure", 2).getJSONObject("body");
        assertEquals(stroke.getId(), erasure.getJSONArray("dgid").getString(0));
        assertEquals(2, erasure.getJSONArray("ag").size());
    }

    /** A horizontal pen stroke in view pixels, 10 px per move, 20 ms apart. */
    private FGraphicPath drawStroke(float fromX, float toX, float y) {
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        for (float x = fromX + 10; x <= toX; x += 10) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, toX, y);
        List<FGraphic> graphics = page.getGraphicManager().getGraphics();
        return (FGraphicPath) graphics.get(graphics.size() - 1);
    }

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        SystemClock.sleep(20);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The first message the room received with this action and body state s. */
    private JSONObject waitForSent(String action, int state) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject message : sent) {
                if (action.equals(message.getString("action"))
                        && message.getJSONObject("body").getIntValue("s") == state) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        assertEquals("/iwb/1", found[0].getString("address"));
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(AppHarness.idleUntil(condition, 5000));
    }
}
