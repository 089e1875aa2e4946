package com.selnolix.tvapp.jobs;

import static com.selnolix.tvapp.AppHarness.idleUntil;
import static com.selnolix.tvapp.AppHarness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.standin.MeetingPeer;
import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.AppHarness;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.view.PhotoPreviewLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sharing a file from the share menu, and following a file another member shares. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class FileShareJobsTest {

    private ActivityController<MeetingActivity> meeting;
    private MeetingPeer peer;

    @After
    public void tearDown() {
        if (peer != null) {
            peer.leave();
        }
        if (meeting != null) {
            meeting.pause().stop().destroy();
        }
    }

    @Test
    public void uploadOpenTurnAndAnnotateFromTheShareMenu() throws Exception {
        meeting = AppHarness.startMeetingFromLauncher();
        MeetingActivity activity = meeting.get();
        peer = MeetingPeer.join(AppHarness.roomCode(), "", "peer");
        String fs = peer.await("onInitFileShare", 5000).getJSONObject("body").getString("address");

        // A three-page document on the TV's storage.
        File root = storageRoot();
        Files.write(new File(root, "plan.pdf").toPath(),
                "%PDF-1.4 /Type /Pages /Type /Page /Type /Page /Type /Page %%EOF".getBytes(StandardCharsets.ISO_8859_1));

        // Share menu, "文件": the shared-file list, then its upload button.
        activity.findViewById(R.id.item_share).performClick();
        latestPopup().getContentView().findViewById(R.id.whiteboard_share_item_file).performClick();
        PopupWindow fileList = latestPopup();
        GridView grid = fileList.getContentView().findViewById(R.id.gridview_filelist);
        AppHarness.tap(fileList.getContentView().findViewById(R.id.button_uploadfile));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The "目录" tab (Robolectric's TabHost draws no tab row to click): the storage device, then the document.
        ((TabHost) picker.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        clickRow(picker, root.getAbsolutePath());
        clickRow(picker, "plan.pdf");

        // Uploaded, converted and submitted: listed on the TV and announced to the other member.
        assertTrue("the file is not listed", idleUntil(() -> grid.getCount() == 1, 10000));
        JSONObject submitted = peer.await("onSubmitFile", 5000).getJSONObject("body");
        assertEquals("plan.pdf", submitted.getString("fileName"));
        assertEquals(3, submitted.getJSONArray("files").size());

        // Open it: confirm, and the room switches to the file share with its pages.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idleUntil(() -> false, 200);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_pop_confirm).performClick();
        assertTrue("no file share view", idleUntil(() -> shown(activity, R.id.layout_fileshare), 10000));
        assertEquals(submitted.getString("id"), peer.await("onStartSpeaking", 5000).getJSONObject("body").getString("id"));
        ListView pages = activity.findViewById(R.id.listview_filepage);
        TextView pageNo = activity.findViewById(R.id.textview_pageno);
        assertEquals(3, pages.getCount());
        assertEquals("当前页面 1/3", pageNo.getText().toString());
        MeetingPeer late = MeetingPeer.join(AppHarness.roomCode(), "", "late");
        late.leave();
        assertEquals(10, late.joinHub.getIntValue("currentBoard"));

        // Next page: shown on the TV and followed by the other member.
        SystemClock.sleep(1200);
        activity.findViewById(R.id.button_right).performClick();
        idleUntil(() -> false, 200);
        assertEquals("当前页面 2 /3", pageNo.getText().toString());
        assertEquals(1, peer.await("onSwitchPage", 5000).getJSONObject("body").getIntValue("p"));

        // A stroke on the page, with the toolbar open, reaches the other member on the file-share address.
        assertTrue(activity.findViewById(R.id.view_filesharecontrol).findViewById(R.id.toolbar).isShown());
        FSurfaceViewWhiteboard board = ((PhotoPreviewLayout) activity.findViewById(R.id.layout_sharefilecontent)).getSurfaceViewWhiteboard();
        stroke(board, 300, 500, 200);
        JSONObject draw = peer.await("onRemotedraw", 5000);
        assertNotNull("the stroke was not mirrored", draw);
        assertEquals(fs, draw.getString("address"));
        assertEquals(1, draw.getJSONObject("body").getIntValue("p"));

        // The other member and the TV turn to the same page at once: each page shows, with its
        // picture (the two threads handling a switch once released a picture the UI was sizing).
        for (int p : new int[]{2, 0, 1, 2, 0, 1}) {
            peer.send(fs, "switchPage", MeetingServer.obj("p", p));
            pages.performItemClick(pages.getAdapter().getView(p, null, pages), p, p);
            assertTrue("page " + (p + 1) + " is not shown", idleUntil(() -> pageNo.getText().toString().equals("当前页面 " + (p + 1) + " /3")
                    && board.getPage().getBitmapDrawable().getBitmapUrl().endsWith("page" + (p + 1) + ".png"), 5000));
            assertNotNull(peer.await("onSwitchPage", 5000));   // its own turn and the TV's
            assertNotNull(peer.await("onSwitchPage", 5000));
            idleUntil(() -> false, 100);
        }
    }

    @Test
    public void followsAFileTheOtherMemberSharesAndTakesItOver() throws Exception {
        meeting = AppHarness.startMeetingFromLauncher();
        MeetingActivity activity = meeting.get();
        peer = MeetingPeer.join(AppHarness.roomCode(), "", "peer");
        String fs = peer.await("onInitFileShare", 5000).getJSONObject("body").getString("address");

        // The other member uploads and submits a three-page document, then starts presenting it.
        JSONObject info = peer.uploadShareFile(AppHarness.roomCode(), "slides.pdf",
                "%PDF-1.4 /Type /Page /Type /Page /Type /Page".getBytes(StandardCharsets.ISO_8859_1));
        info.remove("code");
        peer.send(fs, "submitFile", info);
        String id = peer.await("onSubmitFile", 5000).getJSONObject("body").getString("id");
        peer.send(fs, "startSpeaking", MeetingServer.obj("id", id, "connId", peer.meId(), "token", peer.joinHub.getString("adminToken")));
        assertEquals(peer.meId(), peer.await("onStartSpeaking", 5000).getJSONObject("body").getString("connId"));
        assertTrue("the TV did not follow", idleUntil(() -> shown(activity, R.id.layout_fileshare), 10000));
        ListView pages = activity.findViewById(R.id.listview_filepage);
        TextView pageNo = activity.findViewById(R.id.textview_pageno);
        assertEquals(3, pages.getCount());

        // The presenter turns to the last page and rotates it: the TV follows both.
        peer.send(fs, "switchPage", MeetingServer.obj("p", 2));
        assertTrue(idleUntil(() -> pageNo.getText().toString().equals("当前页面 3 /3"), 5000));
        peer.send(fs, "rotateBg", MeetingServer.obj("p", 2, "rotation", 90));
        FSurfaceViewWhiteboard board = ((PhotoPreviewLayout) activity.findViewById(R.id.layout_sharefilecontent)).getSurfaceViewWhiteboard();
        assertTrue("rotation not applied", idleUntil(() -> board.getPage().getBitmapDrawable().getRotate() == 90, 5000));

        // Not the presenter: the TV may not pick pages from the list.
        pages.performItemClick(pages.getAdapter().getView(0, null, pages), 0, 0);
        idleUntil(() -> false, 200);
        assertEquals("当前页面 3 /3", pageNo.getText().toString());

        // Hand-over as the TV offers it: opening the file from the share menu makes the TV the presenter.
        activity.findViewById(R.id.item_newshare).performClick();
        latestPopup().getContentView().findViewById(R.id.whiteboard_share_item_file).performClick();
        GridView grid = latestPopup().getContentView().findViewById(R.id.gridview_filelist);
        assertTrue("the room's file is not listed", idleUntil(() -> grid.getCount() == 1, 5000));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idleUntil(() -> false, 200);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_pop_confirm).performClick();
        JSONObject handedOver = peer.await("onStartSpeaking", 5000).getJSONObject("body");
        assertEquals(mm().getSelfMediaUser().connId, handedOver.getString("connId"));
        assertTrue(idleUntil(() -> mm().isBoardOwner(), 5000));
        while (peer.await("onSwitchPage", 300) != null) {
            idleUntil(() -> false, 10);
        }
        pages.performItemClick(pages.getAdapter().getView(0, null, pages), 0, 0);
        assertEquals(0, peer.await("onSwitchPage", 5000).getJSONObject("body").getIntValue("p"));
    }

    static MediaMessageReceiverManager mm() {
        return GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
    }

    static PopupWindow latestPopup() throws InterruptedException {
        idleUntil(() -> false, 100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The root of the first storage volume, as the file picker's "目录" tab lists it. */
    static File storageRoot() {
        String path = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0].getAbsolutePath();
        int android = path.indexOf("/Android/");
        File root = new File(android > 0 ? path.substring(0, android) : path);
        root.mkdirs();
        return root;
    }

    /** Clicks the picker's row whose text is name, once it is listed. */
    static void clickRow(Dialog picker, String name) throws InterruptedException {
        int[] at = {-1};
        assertTrue("no row " + name, idleUntil(() -> {
            ListView list = picker.findViewById(R.id.list_file_selector_category);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                TextView text = row.findViewById(R.id.text_file_name);
                if (text != null && name.equals(text.getText().toString())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000));
        ListView list = picker.findViewById(R.id.list_file_selector_category);
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], 0);
        idleUntil(() -> false, 100);
    }

    /** A horizontal pen stroke across the board, in its pixels, through the window that shows it. */
    static void stroke(View board, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        touch(board, down, MotionEvent.ACTION_DOWN, fromX, y);
        for (float x = fromX + 10; x <= toX; x += 10) {
            touch(board, down, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(board, down, MotionEvent.ACTION_UP, toX, y);
    }

    private static void touch(View board, long down, int action, float x, float y) {
        SystemClock.sleep(20);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        board.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }
}
