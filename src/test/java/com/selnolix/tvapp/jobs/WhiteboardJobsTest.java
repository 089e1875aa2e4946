/*
 * Robolectric tests that start a meeting through AppHarness, open the whiteboard from the share
 * popup, and drive the board view with touch events. A MeetingPeer joined as "phone" takes part in
 * the same room: it receives the frames the TV sends and sends its own draw, undo, page and
 * background frames. Each test checks two sides: the board as rendered, read back through pixel(),
 * and the JSON frame the phone gets, awaited through frame(). Setup runs before every test and
 * teardown after it, so each test starts on a freshly opened, empty one-page board. The touch
 * helpers share downTime, so every move and up event belongs to the gesture that the last down
 * began.
 */
package com.selnolix.tvapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.standin.MediaStoreProvider;
import com.selnolix.standin.MeetingPeer;
import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.AppHarness;
import com.selnolix.tvapp.QrCodes;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.action.FActionSelect;
import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPic;
import com.selnolix.whiteboard.graphical.FGraphicSelectedUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The whiteboard jobs in a meeting the TV started from its launcher: the board is opened from the
 * media bar's share menu, and a second member (a phone) draws on the same board. The view is
 * 960x540 px, half the 1920x1080 page, so page units are twice the touch coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class WhiteboardJobsTest {
    /**
     * The pen colour that choosePen(3, ...) picks from the palette. Tests compare it with rendered
     * pixels and with the colour string in the TV's draw frames.
     */
    private static final int RED = Color.parseColor("#E62222");

    private ActivityController<MeetingActivity> meeting;
    private MeetingActivity activity;
    private MeetingPeer phone;
    /**
     * Address taken from the phone's whiteboard join reply, used as the target of every frame the
     * phone sends.
     */
    private String iwb;
    private FSurfaceViewWhiteboard board;
    /**
     * Set on each ACTION_DOWN and reused by the move and up events after it, so MotionEvent.obtain
     * builds one continuous gesture.
     */
    private long downTime;

    @Before
    public void openWhiteboardFromTheShareMenu() throws Exception {
        meeting = AppHarness.startMeetingFromLauncher();
        activity = meeting.get();
        // A second member joins the same room, with an empty second argument; its joinIwb reply
        // carries the board address and, for a later joiner, the page list.
        phone = MeetingPeer.join(AppHarness.roomCode(), "", "phone");
        iwb = phone.joinIwb.getString("address");
        board = activity.findViewById(R.id.whiteboard_view);
        // The page arrives asynchronously, and pixel() and stroke() both dereference getPage(), so
        // the test waits up to 10 s for it.
        assertTrue(AppHarness.idleUntil(() -> board.getPage() != null, 10000));

        activity.findViewById(R.id.item_share).performClick();
        popup().findViewById(R.id.whiteboard_share_item_wb).performClick();
        // The board must be laid out with a width before its size can be handed to the fake
        // surface holder below.
        assertTrue(AppHarness.idleUntil(() -> board.isShown() && board.getWidth() > 0, 5000));
        // The system hands the shown surface its size.
        ((ShadowSurfaceView) Shadow.extract(board)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, board.getWidth(), board.getHeight());
    }

    @After
    public void leave() {
        phone.leave();
        // Leaves the phone first, then runs the activity through pause, stop and destroy, so the
        // next test launches a new meeting.
        meeting.pause().stop().destroy();
    }

    @Test
    public void shareMenuOpensTheBoardWithItsToolsAndTheRoomFollows() throws Exception {
        assertTrue(AppHarness.shown(activity, R.id.wb_edit));
        assertTrue(AppHarness.shown(activity, R.id.wb_actionbar_page_ly));
        assertEquals("1/1", pageLabel());
        // Opening the board makes the TV announce a board change whose "to" value is 2; closing
        // the share later reports 5.
        assertEquals(2, frame("board_change", f -> true).getIntValue("to"));
        // (480,270) is the centre of the 960x540 view, so a fresh board is white there.
        assertEquals(Color.WHITE, pixel(480, 270));
    }

    @Test
    public void penAndHighlighterDrawInTheChosenColourAndSizeBothWays() throws Exception {
        choosePen(3, R.id.wb_pw_pencil_b);  // red, thick
        // Runs 300 px along y=100, which is page units 200..800 at height 200.
        String id = stroke(100, 400, 100);
        assertEquals(RED, pixel(250, 100));
        // The brush width is 24 page units, which is 12 px on screen. A line centred on y=100
        // covers about 94..106, so 105 is inside the line and 110 is outside it.
        assertEquals(RED, pixel(250, 105));   // 24 page units = 12 px wide
        assertEquals(Color.WHITE, pixel(250, 110));
        // The predicate skips start and move frames; s==2 is the frame that ends the stroke.
        JSONObject end = frame("onRemotedraw", f -> f.getIntValue("s") == 2);
        assertEquals(id, end.getJSONArray("gids").getString(0));
        // The brush array "b" holds the width at index 0 and the colour string at index 1.
        assertEquals(24, end.getJSONArray("b").getIntValue(0));
        assertEquals(RED, Color.parseColor(end.getJSONArray("b").getString(1)));

        tool(R.id.fluorescent).performClick();
        stroke(100, 400, 200);
        int marked = pixel(250, 200);
        // The highlighter colour is #59F8E71C, with alpha 0x59, about 35%. Over white, blue
        // becomes about 255-0.35*(255-28), roughly 176, and red stays about 252, so the checks
        // separate it from both white and opaque yellow.
        assertTrue(Color.blue(marked) < 200 && Color.red(marked) > 240);   // yellow, see-through on white
        assertEquals(Color.parseColor("#59F8E71C"), Color.parseColor(
                frame("onRemotedraw", f -> f.getIntValue("s") == 2).getJSONArray("b").getString(1)));

        // the phone draws a blue line across the lower half
        phoneLine("phone-line", 800);
        // phoneLine at page height 800 lies at view y 400 and spans view x 100..500, so (300,400)
        // turns blue once the phone's frames are applied.
        assertTrue(AppHarness.idleUntil(() -> pixel(300, 400) == Color.parseColor("#326FFF"), 5000));
    }

    @Test
    public void erasersRemoveInkOnScreenAndForThePhone() throws Exception {
        choosePen(3, R.id.wb_pw_pencil_b);
        String cut = stroke(100, 400, 100);
        // Slants from (100,290) to (400,310); at x=340 it passes y = 290 + 240/300*20 = 306, the
        // pixel checked below.
        drag(100, 290, 400, 310);   // a slanting line
        // Index 1 is the second graphic on the page, the slanting line just drawn.
        String lassoed = board.getPage().getGraphicManager().getGraphics().get(1).getId();

        tool(R.id.rubber).performClick();
        // Eraser 1 cuts ink: a short pass at x 250..255 clears that spot but leaves the rest of
        // the line, as the red pixel at 150 shows.
        popup().findViewById(R.id.whiteboard_rubber_1).performClick();
        touch(MotionEvent.ACTION_DOWN, 250, 100);
        touch(MotionEvent.ACTION_MOVE, 255, 100);
        touch(MotionEvent.ACTION_UP, 255, 100);
        assertEquals(Color.WHITE, pixel(252, 100));
        assertEquals(RED, pixel(150, 100));
        JSONObject erased = frame("onRemotererasure", f -> f.getIntValue("s") == 2);
        // The frame names the cut stroke in "dgid", and "ag" lists two graphics, matching the
        // pieces left on either side of the cut.
        assertEquals(cut, erased.getJSONArray("dgid").getString(0));
        assertEquals(2, erased.getJSONArray("ag").size());

        tool(R.id.rubber).performClick();
        // Eraser 2 removes whole graphics that the swipe crosses, reported as a delete rather than
        // a cut.
        popup().findViewById(R.id.whiteboard_rubber_2).performClick();
        assertEquals(RED, pixel(340, 306));
        // The drag passes x=200 near y≈297, where the slanting line runs, so that whole line goes.
        drag(190, 250, 210, 350);
        assertEquals(Color.WHITE, pixel(340, 306));
        assertTrue(frame("onRemotedelete", f -> true).getJSONArray("g").contains(lassoed));
    }

    @Test
    public void selectedStrokeIsMovedScaledAndDeletedForBoth() throws Exception {
        choosePen(3, R.id.wb_pw_pencil_b);
        String id = stroke(100, 300, 100);
        tool(R.id.drag).performClick();
        // With the drag tool chosen, a tap on the stroke starts a select action; the first one on
        // the page holds this stroke.
        tap(200, 100);
        FActionSelect select = board.getPage().getActionManager().getSelectActions().get(0);
        assertEquals(id, select.getSelectedGraphics().get(0).getId());
        assertTrue(frame("onRemoteselect", f -> true).getJSONArray("g").contains(id));

        // Pressed at x=150, on the line but away from the frame's handles. The 100 px move is 200
        // page units, so the line ends up at view y 200.
        drag(150, 100, 150, 200);   // grabbed off the handles, moved down by 200 page units
        assertEquals(RED, pixel(200, 200));
        assertEquals(Color.WHITE, pixel(200, 100));
        assertNotNull(frame("onRemotetransform", f -> f.getIntValue("s") == 2));

        FGraphicSelectedUI frameUi = select.getGraphicSelectedUI();
        // Corner points are in page units; halving them gives the touch position on the
        // 960-px-wide view. Index 3 is the handle this test treats as the right edge.
        PointF right = frameUi.getCornerPoint(3);
        drag(right.x / 2, right.y / 2, right.x / 2 + 100, right.y / 2);   // stretch to the right
        // Stretching by 100 px moves the line's right end past its old end at x=300, so 330 is
        // inked now.
        assertEquals(RED, pixel(330, 200));
        assertNotNull(frame("onRemotetransform", f -> f.getIntValue("s") == 2));

        // a transform leaves the frame without its delete icon: tap away, select again, delete
        tap(600, 450);
        assertNotNull(frame("onRemoteclearSelect", f -> true));
        tap(150, 200);
        List<FActionSelect> selects = board.getPage().getActionManager().getSelectActions();
        // Re-selecting adds a new select action, so the last one in the list is the current frame.
        PointF leftBottom = selects.get(selects.size() - 1).getGraphicSelectedUI().getCornerPoint(6);
        // The delete icon sits 10 and 32 page units off corner 6 of the frame. Adding these
        // offsets before halving converts the point to view pixels.
        tap((leftBottom.x + 10) / 2, (leftBottom.y + 32) / 2);   // the delete icon under the frame
        assertEquals(Color.WHITE, pixel(200, 200));
        assertTrue(frame("onRemotedelete", f -> true).getJSONArray("g").contains(id));
    }

    @Test
    public void clearAllUndoAndRedoAreMirrored() throws Exception {
        choosePen(3, R.id.wb_pw_pencil_b);
        String first = stroke(100, 400, 100);
        String second = stroke(100, 400, 300);
        tool(R.id.rubber).performClick();
        // Eraser 3 clears the page, but only after the confirm dialog.
        popup().findViewById(R.id.whiteboard_rubber_3).performClick();
        dialog().findViewById(R.id.alert_pop_confirm).performClick();
        assertEquals(Color.WHITE, pixel(250, 100));
        assertEquals(Color.WHITE, pixel(250, 300));
        JSONArray cleared = frame("onRemotedelete", f -> true).getJSONArray("g");
        assertTrue(cleared.contains(first) && cleared.contains(second));

        tool(R.id.undo).performClick();
        // Undo restores the cleared strokes; the one at y=300 is checked.
        assertEquals(RED, pixel(250, 300));
        assertNotNull(frame("onRemoteundo", f -> true));
        tool(R.id.recovery).performClick();
        assertEquals(Color.WHITE, pixel(250, 300));
        assertNotNull(frame("onRemoteredo", f -> true));

        // the phone undoes the clear: the strokes come back on the TV
        phone.send(iwb, "undo", new JSONObject().fluentPut("p", board.getPage().getIndex()));
        assertTrue(AppHarness.idleUntil(() -> pixel(250, 100) == RED, 5000));
    }

    @Test
    public void pagesChangeOnBothSidesAsTheServerAnswers() throws Exception {
        choosePen(3, R.id.wb_pw_pencil_b);
        // Runs to x=800 px, page x 1600, so the first page's thumbnail has a long line to detect.
        stroke(100, 800, 100);
        int first = board.getPage().getIndex();
        activity.findViewById(R.id.wb_actionbar_new).performClick();
        // The new page's index comes from the TV's own frame. Later switch and delete frames are
        // checked against it, because page indexes are not positions.
        int second = frame("onCreatePage", f -> true).getIntValue("index");
        assertTrue(AppHarness.idleUntil(() -> "2/2".equals(pageLabel()), 5000));
        assertEquals(second, board.getPage().getIndex());
        assertEquals(Color.WHITE, pixel(250, 100));

        activity.findViewById(R.id.wb_actionbar_left).performClick();
        assertEquals(first, frame("onSwitchPage", f -> true).getIntValue("p"));
        assertTrue(AppHarness.idleUntil(() -> "1/2".equals(pageLabel()), 5000));

        // the page list: a thumbnail per page, the first one with its red line
        activity.findViewById(R.id.wb_actionbar_pagenumber).performClick();
        RecyclerView list = popup().findViewById(R.id.recyclerview_page);
        // Thumbnails load asynchronously; waiting for both rows also makes sure itemAt finds a
        // view holder.
        assertTrue(AppHarness.idleUntil(() -> list.getChildCount() == 2, 5000));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) itemAt(list, 0).findViewById(R.id.imageview_pagebitmap))
                .getDrawable()).getBitmap();
        // Scaling blends the line's edges, so countInk counts clearly red pixels rather than exact
        // RED matches.
        assertTrue(countInk(thumb) > 0);
        itemAt(list, 1).performClick();
        assertEquals(second, frame("onSwitchPage", f -> true).getIntValue("p"));
        assertTrue(AppHarness.idleUntil(() -> "2/2".equals(pageLabel()), 5000));

        activity.findViewById(R.id.wb_actionbar_pagenumber).performClick();
        RecyclerView again = popup().findViewById(R.id.recyclerview_page);
        assertTrue(AppHarness.idleUntil(() -> again.getChildCount() == 2, 5000));
        // Each row has its own delete button; deleting page 2 asks for confirmation first.
        itemAt(again, 1).findViewById(R.id.button_delete).performClick();
        dialog().findViewById(R.id.alert_pop_confirm).performClick();
        assertEquals(second, frame("onDeletePage", f -> true).getIntValue("toRemovedId"));
        assertTrue(AppHarness.idleUntil(() -> "1/1".equals(pageLabel()), 5000));
        // After the deletion the board is back on the first page, whose red line is still there.
        assertEquals(RED, pixel(250, 100));

        // the phone adds a page: the TV goes to it as well
        phone.send(iwb, "createPage", new JSONObject().fluentPut("name", "phone").fluentPut("directChangePage", true));
        assertTrue(AppHarness.idleUntil(() -> "2/2".equals(pageLabel()), 5000));

        // a page made on the first one goes right after it, for a member who joins later too
        activity.findViewById(R.id.wb_actionbar_left).performClick();
        assertTrue(AppHarness.idleUntil(() -> "1/2".equals(pageLabel()), 5000));
        activity.findViewById(R.id.wb_actionbar_new).performClick();
        // Made from page 1 of 2, the new page becomes 2 of 3, so it sits right after the current
        // page and not at the end.
        assertTrue(AppHarness.idleUntil(() -> "2/3".equals(pageLabel()), 5000));
        MeetingPeer late = MeetingPeer.join(AppHarness.roomCode(), "", "late");
        late.leave();
        // A member joining now receives the pages in order; index 1 must be the page just made.
        assertEquals(board.getPage().getIndex(), late.joinIwb.getJSONArray("pages").getJSONObject(1).getIntValue("index"));
    }

    @Test
    public void backgroundColourFromTheMoreMenuPairsThePen() throws Exception {
        // Palette index 2 is a white pen. The background choice below replaces it with the
        // background's paired line colour.
        choosePen(2, R.id.wb_pw_pencil_b);   // white
        tool(R.id.more).performClick();
        AppHarness.tap(popup().findViewById(R.id.wb_actionbar_bg));
        // The colour dialog is searched by its visible label; clickText clicks the label's parent.
        clickText(dialog(), "素水绿");
        int green = Color.parseColor("#CBDCC0");
        assertEquals(green, pixel(480, 270));
        JSONObject changed = frame("onRemotechangeTBG", f -> true);
        assertEquals("#CBDCC0", changed.getString("bgcolor"));
        // The frame pairs the background with a black line colour.
        assertEquals("#000000", changed.getString("linecolor"));

        // the pen the background brings stays on a new page
        activity.findViewById(R.id.wb_actionbar_new).performClick();
        assertTrue(AppHarness.idleUntil(() -> "2/2".equals(pageLabel()), 5000));
        stroke(100, 400, 100);
        // The black pen set by the background still holds on a new page, even though white was
        // chosen before.
        assertEquals(Color.BLACK, pixel(250, 100));

        phone.send(iwb, "changeTBG", new JSONObject().fluentPut("bgcolor", "#26806F").fluentPut("linecolor", "#FFFFFF"));
        assertTrue(AppHarness.idleUntil(() -> pixel(480, 270) == Color.parseColor("#26806F"), 5000));
    }

    @Test
    public void lockedBoardKeepsMembersOffWhileTheHostDraws() throws Exception {
        tool(R.id.more).performClick();
        AppHarness.tap(popup().findViewById(R.id.wb_actionbar_lock));
        // The host's lock reaches the phone as an "onIwbLocked" frame.
        assertNotNull(frame("onIwbLocked", f -> true));
        assertTrue(AppHarness.idleUntil(() -> "白板已被锁定, 其他人无法书写".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The lock overlay stays hidden on the TV, because the host may keep drawing.
        assertFalse(AppHarness.shown(activity, R.id.view_lockview));

        choosePen(3, R.id.wb_pw_pencil_b);
        String id = stroke(100, 400, 100);
        assertEquals(RED, pixel(250, 100));
        assertEquals(id, frame("onRemotedraw", f -> f.getIntValue("s") == 2).getJSONArray("gids").getString(0));
        // At page y 800, view y 400. The assert at the end shows that this line never appears.
        phoneLine("phone-locked", 800);   // kept off the board while it is locked

        // The first click closes the open menu, and the second opens a freshly built one that
        // offers unlock.
        tool(R.id.more).performClick();   // closes the menu, the next click builds it again
        tool(R.id.more).performClick();
        View unlock = popup().findViewById(R.id.wb_actionbar_unlock);
        AppHarness.tap(unlock);
        assertNotNull(frame("onIwbUnLocked", f -> true));
        assertTrue(AppHarness.idleUntil(() -> "白板已解锁".equals(ShadowToast.getTextOfLatestToast()), 5000));
        phoneLine("phone-unlocked", 900);
        // A line sent after unlock, at page y 900 (view y 450), is drawn.
        assertTrue(AppHarness.idleUntil(() -> pixel(300, 450) == Color.parseColor("#326FFF"), 5000));
        assertEquals(Color.WHITE, pixel(300, 400));
    }

    /** The phone draws a blue line across the page at height y (page units). */
    private void phoneLine(String id, int y) {
        // Frames carry the shown page's index so they land on the page the TV displays.
        int p = board.getPage().getIndex();
        // The start frame (s=0) gives the graphic id, the brush [12 wide, blue] and the first
        // point (200,y). In view pixels the line runs from x 100 to 500.
        phone.send(iwb, "draw", drawFrame(p, 0).fluentPut("i", id).fluentPut("g", list(id))
                .fluentPut("b", list(12, "#FF326FFF")).fluentPut("c", list(list(200, y))));
        // The move frame (s=1) adds the far point (1000,y).
        phone.send(iwb, "draw", drawFrame(p, 1).fluentPut("i", id).fluentPut("c", list(list(1000, y))));
        // The end frame (s=2) lists the finished graphic in "gids".
        phone.send(iwb, "draw", drawFrame(p, 2).fluentPut("i", id).fluentPut("gids", list(id)));
    }

    @Test
    public void saveUploadsEveryPageAsPngAndShowsItsAddressAsQrCode() throws Exception {
        choosePen(3, R.id.wb_pw_pencil_b);
        stroke(100, 400, 100);
        activity.findViewById(R.id.wb_actionbar_new).performClick();
        assertTrue(AppHarness.idleUntil(() -> "2/2".equals(pageLabel()), 5000));

        tool(R.id.more).performClick();
        AppHarness.tap(popup().findViewById(R.id.wb_actionbar_save));
        // A one-slot array lets the waiting lambda hand the found view out, since it can only
        // capture effectively final locals.
        ImageView[] qr = new ImageView[1];
        assertTrue(AppHarness.idleUntil(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            qr[0] = shown == null ? null : shown.findViewById(R.id.imageview_sharecode);
            return qr[0] != null && qr[0].getDrawable() instanceof BitmapDrawable;
        }, 10000));
        // The dialog shows the download address only as a QR code, so it is decoded back to text.
        String url = QrCodes.decode(((BitmapDrawable) qr[0].getDrawable()).getBitmap());
        assertTrue(url, url.startsWith(MeetingServer.BASE + "/files/"));

        int pngs = 0;
        boolean redInk = false;
        try (ZipInputStream zip = new ZipInputStream(new URL(url).openStream())) {
            // pngs is incremented after each entry, so it counts the pages in the archive; each
            // entry is decoded straight from the zip stream.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; pngs++) {
                Bitmap page = android.graphics.BitmapFactory.decodeStream(zip);
                // Only the first page has the red line; an exact RED match is enough because saved
                // pages are not scaled.
                redInk |= countColour(page, RED) > 0;
            }
        }
        assertEquals(2, pngs);
        assertTrue(redInk);
        // No .png files may be left in the app's files directory after the upload.
        assertEquals(0, activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".png")).length);
    }

    @Test
    public void pictureFromTheDeviceIsUploadedDrawnAndSentToThePhone() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        // A 200x100 solid blue picture is written under external Pictures for the picker to list.
        Bitmap blue = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "blue.png"))) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers MediaStoreProvider under the MediaStore authority and grants read permission,
        // so the picker's query returns the file.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        tool(R.id.image).performClick();
        ListView[] list = new ListView[1];
        // The picker dialog fills its list asynchronously; the test waits until it has exactly the
        // one file.
        assertTrue(AppHarness.idleUntil(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            list[0] = shown == null ? null : shown.findViewById(R.id.list_file_selector_picture);
            return list[0] != null && list[0].getCount() == 1;
        }, 5000));
        assertEquals("blue.png", ((TextView) list[0].getAdapter().getView(0, null, list[0])
                .findViewById(R.id.text_file_name)).getText().toString());
        list[0].performItemClick(list[0].getAdapter().getView(0, null, list[0]), 0, 0);

        JSONObject drawn = frame("onRemotedraw", f -> f.getIntValue("s") == 2);
        // "t" 1 marks a picture graphic; "a" is its uploaded address, and width and height are the
        // source size in pixels.
        assertEquals(1, drawn.getIntValue("t"));
        assertTrue(drawn.getString("a").startsWith(MeetingServer.BASE + "/files/"));
        assertEquals(200, drawn.getIntValue("width"));
        assertEquals(100, drawn.getIntValue("height"));
        // The size is in page units, so on screen the picture is 100x50 px and (50,25) falls
        // inside it.
        assertTrue(AppHarness.idleUntil(() -> pixel(50, 25) == Color.BLUE, 5000));

        // undoing the picture reaches the phone too
        tool(R.id.undo).performClick();
        // The view is white again right after the undo click, so the undo is applied immediately.
        assertEquals(Color.WHITE, pixel(50, 25));
        assertNotNull(frame("onRemoteundo", f -> true));

        // the phone places the same picture at (600,400), 400x200 page units
        int p = board.getPage().getIndex();
        phone.send(iwb, "draw", drawFrame(p, 0).fluentPut("t", 1).fluentPut("g", list("phone-pic")));
        // The end frame carries the address the TV uploaded, with position and size in page units.
        // In view pixels the picture spans x 300..500 and y 200..300.
        phone.send(iwb, "draw", drawFrame(p, 2).fluentPut("t", 1).fluentPut("g", list("phone-pic"))
                .fluentPut("a", drawn.getString("a")).fluentPut("x", 600).fluentPut("y", 400)
                .fluentPut("width", 400).fluentPut("height", 200));
        // Pixels 2 px inside opposite corners are checked here, and pixels 4 px outside below, to
        // pin the placement and the size.
        assertTrue(AppHarness.idleUntil(() -> pixel(302, 202) == Color.BLUE && pixel(498, 298) == Color.BLUE, 5000));
        assertEquals(Color.WHITE, pixel(296, 202));
        assertEquals(Color.WHITE, pixel(502, 298));

        // a selection swipe whose one step spans the whole picture selects it
        tool(R.id.drag).performClick();
        // The swipe starts left of the picture (x 250 < 300). Its first move jumps to 550, past
        // the right edge at 500, in one step.
        touch(MotionEvent.ACTION_DOWN, 250, 250);
        touch(MotionEvent.ACTION_MOVE, 550, 250);
        touch(MotionEvent.ACTION_MOVE, 560, 250);
        touch(MotionEvent.ACTION_MOVE, 570, 250);
        touch(MotionEvent.ACTION_UP, 570, 250);
        assertNotNull(frame("onRemoteselect", f -> f.getJSONArray("g").contains("phone-pic")));
    }

    @Test
    public void collapsedToolbarStopsDrawingAndFinishingTheShareGoesBackToTheVideoList() throws Exception {
        activity.findViewById(R.id.wb_actionbar_collapse).performClick();
        // A condition that never holds turns the wait into running the main looper for 100 ms,
        // letting the collapse animation settle.
        AppHarness.idleUntil(() -> false, 100);
        assertFalse(AppHarness.shown(activity, R.id.wb_edit));
        assertFalse(AppHarness.shown(activity, R.id.wb_actionbar_page_ly));
        int before = board.getPage().getGraphicManager().getGraphics().size();
        stroke(100, 400, 100);
        // With the toolbar collapsed, touches add no graphic, so the page's count is unchanged.
        assertEquals(before, board.getPage().getGraphicManager().getGraphics().size());

        activity.findViewById(R.id.wb_actionbar_collapse).performClick();
        AppHarness.idleUntil(() -> false, 100);
        assertTrue(AppHarness.shown(activity, R.id.wb_edit));
        assertTrue(AppHarness.shown(activity, R.id.wb_actionbar_page_ly));

        // Takes the board_change frame sent on opening out of the way, so the check below sees the
        // one sent on finish.
        frame("board_change", f -> true);
        activity.findViewById(R.id.btn_finishshare).performClick();
        dialog().findViewById(R.id.alert_pop_confirm).performClick();
        assertTrue(AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.layout_videolist), 5000));
        assertFalse(AppHarness.shown(activity, R.id.layout_wb));
        assertEquals(5, frame("board_change", f -> true).getIntValue("to"));
    }

    // ------------------------------------------------------------------------------------ helpers

    /** A tool of the whiteboard's own toolbar (the file-share and comment toolbars reuse the ids). */
    private View tool(int id) {
        // Searching inside wb_edit picks the whiteboard toolbar's view when other toolbars use the
        // same id.
        return activity.findViewById(R.id.wb_edit).findViewById(id);
    }

    private String pageLabel() {
        return ((TextView) activity.findViewById(R.id.wb_actionbar_pagenumber)).getText().toString();
    }

    private View popup() {
        // Runs queued main-thread work first, so a popup opened by the last click is already
        // shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns the most recent popup window, and fails if it is not showing.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    private View dialog() throws InterruptedException {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is not showing; the decor view gives access to all its
        // buttons.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The pencil popup: a colour swatch (palette index), then the pencil again and a size. */
    private void choosePen(int swatch, int size) {
        View pencil = tool(R.id.pencil);
        // The first pencil click opens the colour grid, and the second opens the size choices.
        pencil.performClick();
        ViewGroup colours = popup().findViewById(R.id.wb_pw_pencil_color_grid);
        colours.getChildAt(swatch).performClick();
        pencil.performClick();
        popup().findViewById(size).performClick();
    }

    /** The board as drawn for its pictures: background, then every graphic of the shown page. */
    private int pixel(int x, int y) {
        // Allocates a new view-sized bitmap for every call. It draws the background, then the
        // shown page's graphics, and does not read the SurfaceView's own surface.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.getBackgroundDrawable().drawForBitmap(new Canvas(bitmap));
        board.getPage().getPageBitmap(bitmap);
        return bitmap.getPixel(x, y);
    }

    /** Pixels that are clearly red, as the scaled-down thumbnails blend the line's edges. */
    private static int countInk(Bitmap bitmap) {
        int found = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Clearly red means red above 200 and both green and blue below 120.
                found += Color.red(c) > 200 && Color.green(c) < 120 && Color.blue(c) < 120 ? 1 : 0;
            }
        }
        return found;
    }

    private static int countColour(Bitmap bitmap, int colour) {
        int found = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only exact matches count, alpha included.
                found += bitmap.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return found;
    }

    /** A horizontal pen stroke in view pixels; returns the id of the graphic it made. */
    private String stroke(float fromX, float toX, float y) {
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        // Moves every 10 px: stroke(100, 400, y) sends moves at 110, 120, ... 400, then the up
        // event.
        for (float x = fromX + 10; x <= toX; x += 10) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, toX, y);
        List<FGraphic> graphics = board.getPage().getGraphicManager().getGraphics();
        // Returns null when the page has no graphics, for example while drawing is off.
        return graphics.isEmpty() ? null : graphics.get(graphics.size() - 1).getId();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Ten equal steps, with the last move on the target. For drag(150,100,150,200) each step
        // is 10 px down.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Spaces events 20 ms apart in uptime, so each has a distinct, later event time.
        SystemClock.sleep(20);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A "draw" frame as the phone's client sends it. */
    private static JSONObject drawFrame(int page, int state) {
        // State "s" is 0 for start, 1 for move and 2 for end. "t" 0 is a pen line; callers
        // override "i", "t" and the graphic fields.
        return new JSONObject().fluentPut("action", "draw").fluentPut("i", "phone-draw-" + page)
                .fluentPut("p", page).fluentPut("s", state).fluentPut("t", 0).fluentPut("gIndex", 0);
    }

    /** The body of the first frame with this action the phone receives that matches. */
    private JSONObject frame(String action, Predicate<JSONObject> matches) throws InterruptedException {
        // The deadline bounds the whole search at 5 s, however many frames fail the predicate.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // Waits up to 100 ms for one frame of this action.
            JSONObject frame = phone.await(action, 100);
            // With a zero timeout, this runs pending main-thread work, so the TV side keeps
            // sending while the phone waits.
            AppHarness.idleUntil(() -> false, 0);
            // A frame that fails the predicate is skipped, and the loop waits for the next one.
            if (frame != null && matches.test(frame.getJSONObject("body"))) {
                return frame.getJSONObject("body");
            }
        }
        throw new AssertionError("the phone got no " + action);
    }

    private static JSONArray list(Object... items) {
        // Nested calls build point lists such as [[200, y]].
        return new JSONArray(java.util.Arrays.asList(items));
    }

    private static View itemAt(RecyclerView list, int position) {
        // Returns the laid-out row's view; callers wait for the rows first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickText(View root, String text) {
        // Matches the whole text exactly and clicks the label's parent, the clickable row.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            ((View) root.getParent()).performClick();
        } else if (root instanceof ViewGroup) {
            // Walks the view tree depth first and clicks every matching label, not just the first.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
