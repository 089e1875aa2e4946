package com.selnolix.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The board's jobs through FSurfaceViewWhiteboard: touch input on a 960x540 view (half the
 * 1080-unit page), the page's gestures and actions, and the draw thread that commits strokes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WhiteboardEngineTest {

    private FSurfaceViewWhiteboard board;
    private FPage page;
    private long downTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        board = new FSurfaceViewWhiteboard(activity, null);
        board.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        board.layout(0, 0, 960, 540);
        board.surfaceChanged(board.getHolder(), PixelFormat.RGBA_8888, 960, 540);
        // As the room join does: a page by id, selected, then shown on the board.
        FPageManager pageManager = new FPageManager("ABC");
        pageManager.newPageById(0, true);
        pageManager.selectPageById(0, true);
        board.setPageManager(pageManager);
        board.setPage(pageManager.getSelectedPage());
        page = board.getPage();
    }

    @After
    public void tearDown() throws InterruptedException {
        // As when the view goes away: the draw thread stops before the next test's environment.
        board.surfaceDestroyed(board.getHolder());
        Thread.sleep(200);
    }

    @Test
    public void strokeDrawnByTouchIsCommittedToLayerOneInPageUnits() throws Exception {
        FGraphicPath stroke = drawStroke(100, 400, 100);
        assertEquals(1, page.getGraphicManager().getGraphics().size());
        assertFalse(stroke.isInvalidate());
        // View pixels are doubled into page units.
        GraphicPathPoint first = stroke.getSourcePointList().get(0);
        assertEquals(200f, first.point.x, 0.01f);
        assertEquals(200f, first.point.y, 0.01f);
        waitFor(() -> stroke.getDrawLayerLevel() == 1);
    }

    @Test
    public void undoHidesTheStrokeAndRedoShowsItAgain() throws Exception {
        FGraphicPath stroke = drawStroke(100, 400, 100);
        board.stopTouchActions();
        page.getActionManager().undoAction();
        assertTrue(stroke.isInvalidate());
        assertTrue(page.getActionManager().hasRedoAction());

        board.stopTouchActions();
        page.getActionManager().redoAction();
        assertFalse(stroke.isInvalidate());
        assertTrue(page.getActionManager().hasUndoAction());
        assertFalse(page.getActionManager().hasRedoAction());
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
        // The erasure is one undo step: undo brings the whole stroke back.
        board.stopTouchActions();
        page.getActionManager().undoAction();
        assertFalse(stroke.isInvalidate());
        assertTrue(pieces.get(0).isInvalidate() && pieces.get(1).isInvalidate());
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

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
