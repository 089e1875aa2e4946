/*
 * Runs one meeting from the launcher, with a MeetingPeer in the same room, through screen-share
 * comments that start and stop from either side. The peer's messages go through the hub address it
 * got on joining, or through the "screen" address, and the TV's answers come back through
 * peer.await. Strokes are checked both ways: a stroke drawn on the TV's comment board must reach
 * the peer, and strokes the peer sends must appear on the TV's page. The meeting and peer fields
 * hold what tearDown closes after the test.
 */
package com.selnolix.tvapp.jobs;

import static com.selnolix.tvapp.AppHarness.idleUntil;
import static com.selnolix.tvapp.AppHarness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.standin.MeetingPeer;
import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.AppHarness;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.view.PhotoPreviewLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Comments on another member's screen share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CommentJobsTest {

    /**
     * Assigned by the test and closed in tearDown; it stays null if the test fails before the
     * meeting starts, which the null check allows for.
     */
    private ActivityController<MeetingActivity> meeting;
    private MeetingPeer peer;

    @After
    public void tearDown() {
        // The peer may be null when joining failed or never ran, so leave is only called on one
        // that joined.
        if (peer != null) {
            peer.leave();
        }
        if (meeting != null) {
            meeting.pause().stop().destroy();
        }
    }

    @Test
    public void commentsOnTheOtherMembersScreenShare() throws Exception {
        meeting = AppHarness.startMeetingFromLauncher();
        MeetingActivity activity = meeting.get();
        peer = MeetingPeer.join(AppHarness.roomCode(), "", "peer");
        // The hub address is read from the peer's join answer; board and comment start or stop
        // messages go to it, while strokes later go to the literal "screen" address.
        String hub = peer.joinHub.getString("address");

        // The other member shares its screen.
        peer.send(hub, "board_change", MeetingServer.obj("current", 0, "to", 1));
        // idleUntil polls the condition for up to 5000 ms and returns false if it never held,
        // which fails the assertion.
        assertTrue("no screen share view", idleUntil(() -> shown(activity, R.id.layout_screenshare), 5000));

        // It starts a comment: the TV switches to the comment view; its stop brings the share back.
        peer.send(hub, "startCommentInScreen", new JSONObject());
        assertTrue("no comment view", idleUntil(() -> shown(activity, R.id.layout_comment), 5000));
        peer.send(hub, "stopCommentInScreen", new JSONObject());
        assertTrue("not back to the share", idleUntil(() -> shown(activity, R.id.layout_screenshare)
                && !shown(activity, R.id.layout_comment), 5000));
        assertNotNull(peer.await("stopCommentInScreen", 5000)); // the room's answer reaches the stopper too

        // The TV starts a comment: the frame is captured, uploaded and set as the page background.
        activity.findViewById(R.id.button_startcomment).performClick();
        // The wait is 10000 ms here, twice the others, because capture and upload come before the
        // view switch.
        assertTrue("no comment view", idleUntil(() -> shown(activity, R.id.layout_comment), 10000));
        assertTrue("no comment toolbar", activity.findViewById(R.id.layout_comment).findViewById(R.id.toolbar).isShown());
        assertNotNull(peer.await("startCommentInScreen", 5000));
        JSONObject background = peer.await("onRemotechangeBGImg", 5000);
        assertEquals("screen", background.getString("address"));
        String url = background.getJSONObject("body").getString("bgImg");
        // A URL passes only with both the MeetingServer.BASE + "/files/" prefix and the ".jpg"
        // suffix; the URL itself is the failure message.
        assertTrue(url, url.startsWith(MeetingServer.BASE + "/files/") && url.endsWith(".jpg"));

        // The TV's stroke reaches the other member on the comment address.
        FSurfaceViewWhiteboard board = ((PhotoPreviewLayout) activity.findViewById(R.id.layout_filecomment)).getSurfaceViewWhiteboard();
        // Draws from x 100 to 300 at y 200 in board pixels: a down, moves every 10 px (110 to 300,
        // twenty moves), then an up.
        FileShareJobsTest.stroke(board, 100, 300, 200);
        JSONObject draw = peer.await("onRemotedraw", 5000);
        assertNotNull("the stroke did not reach the other member", draw);
        assertEquals("screen", draw.getString("address"));
        // The TV stroke's page index is reused below so the peer's strokes land on the page the TV
        // is showing.
        int page = draw.getJSONObject("body").getIntValue("p");

        // The other member's stroke shows on the TV's page.
        int before = board.getPage().getGraphicManager().getGraphics().size();
        // The brush array holds a width of 6 and a colour string; it rides on the first and last
        // segment as "b".
        JSONArray color = new JSONArray();
        color.add(6);
        color.add("#FF0000FF");
        // The three segments share action id "peer-a1" and run s 0, 1, 2: the first names graphic
        // "peer-g1" with its first point, the middle adds points, and the last closes it under
        // "gids"; together they cross x 200 to 800 at y 600.
        peer.send("screen", "draw", MeetingServer.obj("action", "draw", "i", "peer-a1", "p", page, "s", 0, "t", 0,
                "g", array("peer-g1"), "b", color, "c", array(array(200, 600))));
        peer.send("screen", "draw", MeetingServer.obj("action", "draw", "i", "peer-a1", "p", page, "s", 1, "t", 0,
                "c", array(array(400, 600), array(600, 600))));
        peer.send("screen", "draw", MeetingServer.obj("action", "draw", "i", "peer-a1", "p", page, "s", 2, "t", 0,
                "gids", array("peer-g1"), "b", color, "c", array(array(800, 600))));
        assertTrue("the other member's stroke is not shown", idleUntil(() ->
                board.getPage().getGraphicManager().getGraphics().size() == before + 1, 5000));

        // The TV's 结束共享, tapped on the screen, ends the comment: both go back to the share.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)); // brings the bar up
        // With a condition that is never true, this only idles for the full 300 ms so the bar can
        // appear before the tap.
        idleUntil(() -> false, 300);
        AppHarness.tap(activity.findViewById(R.id.btn_finishshare));
        assertTrue("the TV is not back to the share", idleUntil(() -> shown(activity, R.id.layout_screenshare)
                && !shown(activity, R.id.layout_comment), 5000));
        assertNotNull("the other member was not told", peer.await("stopCommentInScreen", 5000));
    }

    /**
     * Adds the items in order to a new array; nesting calls builds point lists, as
     * array(array(200, 600)) gives [[200,600]], and no items give an empty array.
     */
    private static JSONArray array(Object... items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.add(item);
        }
        return array;
    }
}
