/*
 * Drives MeetingActivity end to end under Robolectric. Each test starts the meeting screen from
 * the bound launcher and lets other members join as MeetingPeer sockets against MeetingServer. It
 * then checks both what those members receive and what the TV's screen shows. Tests poll with
 * idleUntil because the TV's socket thread runs apart from the main looper. Every screen and peer
 * a test opens goes into the screens and peers lists, so tearDown can close screens before peers
 * leave and then wait for the server room's roomStatus to reach 0.
 */
package com.selnolix.tvapp.jobs;

import static com.selnolix.tvapp.AppHarness.enterMeeting;
import static com.selnolix.tvapp.AppHarness.idleUntil;
import static com.selnolix.tvapp.AppHarness.nextStarted;
import static com.selnolix.tvapp.AppHarness.roomCode;
import static com.selnolix.tvapp.AppHarness.shown;
import static com.selnolix.tvapp.AppHarness.startBoundLauncher;
import static com.selnolix.tvapp.AppHarness.startMeetingFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.standin.MeetingPeer;
import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.AppHarness;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.dialog.LoadingDialog;
import com.selnolix.tvapp.dialog.MembersDialog;
import com.selnolix.tvapp.dialog.SettingDialog;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.tvapp.screen.WelcomeActivity;
import com.selnolix.tvapp.view.WebRTCVideoView;
import com.selnolix.whiteboard.remote.GlobalDatas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The meeting screen's jobs, from the launcher's start against the stand-in, with other members as MeetingPeers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MeetingJobsTest {

    /**
     * Peers opened through join(); a test that makes a peer leave also removes it here, so
     * tearDown does not call leave on it a second time.
     */
    private final List<MeetingPeer> peers = new ArrayList<>();
    /**
     * Meeting screens opened by the helpers or a test, closed in order by tearDown; index 0 is the
     * first screen the test started.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // the screens go first: their lifecycle runs the UI thread, which must not read the member list
        // while the TV's socket thread takes leaving members off it
        for (ActivityController<?> screen : screens) {
            // Screens already destroyed, for example by closedWith or by a test itself, are
            // skipped, because driving a destroyed controller through pause again would run its
            // lifecycle twice.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (MeetingPeer peer : peers) {
            peer.leave();
        }
        // the next test starts a fresh meeting: this one ends when the server has seen everyone leave
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // A roomStatus of 0 on the server's room record is the signal taken here that the
            // meeting has ended.
            if (AppHarness.serverRoom().getIntValue("roomStatus") == 0) {
                return;
            }
            Thread.sleep(50);
        }
    }

    // ------------------------------------------------------------------------------ helpers

    private MeetingActivity start() throws Exception {
        // startMeetingFromLauncher returns a controller already set up; it is recorded so tearDown
        // closes it.
        ActivityController<MeetingActivity> meeting = startMeetingFromLauncher();
        screens.add(meeting);
        return meeting.get();
    }

    private MeetingPeer join(String name) throws Exception {
        MeetingPeer peer = MeetingPeer.join(roomCode(), "", name);
        peers.add(peer);
        return peer;
    }

    /** Threads running a whiteboard message sender's worker. */
    private static int senderWorkers() {
        // Scans every live thread's stack; the break makes a thread count once even if the worker
        // class appears in several of its frames.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // endsWith matches the inner class whatever its package, since frames carry the
                // full binary name with the $ separator.
                if (frame.getClassName().endsWith("WhiteboardMessageSender$ActionDataSendRunnable")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static MediaMessageReceiverManager mm() {
        // Reads the process-wide conference state, so it only works once a meeting screen has set
        // up wsProxy, and it reflects whichever screen set it up last.
        return GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
    }

    private static void idle() throws InterruptedException {
        // The condition is never true, so this always runs the UI thread for the full 300 ms as a
        // fixed settling time.
        idleUntil(() -> false, 300);
    }

    private static JSONObject got(MeetingPeer peer, String action) throws InterruptedException {
        // A null from await within five seconds fails the test with the action name; otherwise
        // only the frame's body object is returned.
        JSONObject frame = peer.await(action, 5000);
        assertNotNull(action + " did not reach the other member", frame);
        return frame.getJSONObject("body");
    }

    /** Sends an action on the meeting hub as the other member. */
    private static void hub(MeetingPeer peer, String action, Object... kv) {
        // The action goes to the hub address from the peer's join reply; callers pass alternating
        // names and values, such as "allow", 0, which MeetingServer.obj turns into the body.
        peer.send(peer.joinHub.getString("address"), action, MeetingServer.obj(kv));
    }

    /** A tap through the window, then time for what it sets off. */
    private static void tap(View view) throws InterruptedException {
        AppHarness.tap(view);
        idle();
    }

    private static Dialog dialog() {
        // Robolectric's most recently created dialog, which can be null before any dialog exists
        // or an older one that is no longer showing.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Answers the latest AlertDialog with its confirm button and returns its message. */
    private static String confirm() throws InterruptedException {
        Dialog alert = dialog();
        // The message is read before the confirm tap, because the tap may dismiss the dialog and
        // its window.
        String message = text(alert.getWindow().getDecorView(), R.id.alert_pop_message);
        tap(alert.findViewById(R.id.alert_pop_confirm));
        return message;
    }

    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The row of a RecyclerView whose view with id textId shows text. */
    private static View row(RecyclerView list, int textId, String text) throws InterruptedException {
        // A one-slot array, because the lambda passed to idleUntil cannot assign a local variable.
        View[] found = new View[1];
        idleUntil(() -> {
            // Measuring and laying out on every poll makes the RecyclerView bind rows for items
            // that arrived since the last pass; the 1200 by 1200 size gives it room for several
            // rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1200, 1200);
            for (int i = 0; i < list.getChildCount(); i++) {
                // No break here, so when several rows show the same text, the last one wins.
                if (text.equals(text(list.getChildAt(i), textId))) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        }, 5000);
        assertNotNull("no row " + text, found[0]);
        return found[0];
    }

    private MembersDialog openMembers(MeetingActivity meeting) throws InterruptedException {
        tap(meeting.findViewById(R.id.item_people));
        // The cast assumes the tap on the people item left MembersDialog as the newest dialog.
        return (MembersDialog) dialog();
    }

    /** In the members dialog, "more" on the member's row, then the option with this title, then confirm. */
    private static String memberAction(MembersDialog members, String name, String option) throws InterruptedException {
        View row = row(members.findViewById(R.id.members_recycler_view), R.id.meeting_members_item_name, name);
        // performClick skips the window tap that tap() uses, so idle() follows by hand.
        row.findViewById(R.id.meeting_members_item_btn_more).performClick();
        idle();
        // The control dialog that "more" just opened; its option list is searched next.
        Dialog control = dialog();
        row(control.findViewById(R.id.members_control_recycler_view), R.id.members_options_item_title, option).performClick();
        idle();
        return confirm();
    }

    /** The TV hands the host role to peer through the members dialog. */
    private void handHostTo(MeetingActivity meeting, MeetingPeer peer, String name) throws Exception {
        MembersDialog members = openMembers(meeting);
        // The option title is passed exactly as the app shows it in the control list.
        memberAction(members, name, "设为主持人");
        // The other member's onAdminChange must carry its own connection id as the new admin.
        assertEquals(peer.meId(), got(peer, "onAdminChange").getJSONObject("admin").getString("id"));
        // The TV's own admin flag drops only after its socket thread handles the change, hence the
        // wait.
        assertTrue(idleUntil(() -> !mm().isAdmin(), 5000));
        members.dismiss();
        idle();
    }

    /** The app asked for the camera and mic at join; the user allows both and the system reports it. */
    private static void allowCameraAndMic(MeetingActivity meeting) throws Exception {
        // Waits for the join to ask for permissions; the first requested one must be the camera.
        assertTrue(idleUntil(() -> shadowOf(meeting).getLastRequestedPermission() != null, 5000));
        assertEquals(Manifest.permission.CAMERA, shadowOf(meeting).getLastRequestedPermission().requestedPermissions[0]);
        grantCameraAndMic();
        // The result is delivered by calling the callback directly with request code 1 and both
        // grants, after the shadow application has granted them so later permission checks agree.
        meeting.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    /** The TV's name as the server holds it (a settings test may have renamed it). */
    private static String tvName() {
        return DeviceRoomInfoConstants.get().deviceRoomInfo.userName;
    }

    private static void grantCameraAndMic() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Plugs in camera "0", the camera chosen in the settings. */
    private static void plugCamera() {
        // Registers camera "0" with the shadow CameraManager, then makes it the target camera so
        // the app opens that id.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        DeviceInfoConstants.get().setTargetCameraId("0");
    }

    /** Starts the meeting from this launcher; the screen is returned whether or not it joins. */
    private ActivityController<MeetingActivity> startFrom(WelcomeActivity launcher) throws Exception {
        // The click only asks the launcher to start the screen; nextStarted picks up the intent,
        // and setup runs the new activity through create, start and resume.
        launcher.findViewById(R.id.button_startconference).performClick();
        Intent intent = nextStarted(launcher, MeetingActivity.class);
        assertNotNull("MeetingActivity was not started", intent);
        ActivityController<MeetingActivity> meeting = Robolectric.buildActivity(MeetingActivity.class, intent).setup();
        screens.add(meeting);
        return meeting;
    }

    /** Waits for the one-button dialog a refused or ended meeting shows, presses it and checks the screen closes. */
    private static void closedWith(ActivityController<MeetingActivity> screen, String message) throws InterruptedException {
        MeetingActivity meeting = screen.get();
        // The dialog must be showing, must be an alert with a message view, and must show exactly
        // this message, so a loading dialog or an earlier alert does not count.
        boolean ok = idleUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.alert_pop_message) != null
                && message.equals(text(dialog().getWindow().getDecorView(), R.id.alert_pop_message)), 8000);
        // On failure the message names the latest dialog's class, whether it shows, and its text
        // if it has one.
        assertTrue("no dialog " + message + "; latest " + (dialog() == null ? null : dialog().getClass() + " "
                + dialog().isShowing() + " " + (dialog().findViewById(R.id.alert_pop_message) == null ? "" : text(dialog().getWindow().getDecorView(), R.id.alert_pop_message))), ok);
        // alert_pop_cancel is the id of the single button on these dialogs; pressing it must
        // finish the screen.
        tap(dialog().findViewById(R.id.alert_pop_cancel));
        assertTrue(meeting.isFinishing());
        // The screen is destroyed here, so tearDown skips it later.
        screen.pause().stop().destroy();
    }

    // --------------------------------------------------------------------------------- jobs

    @Test
    public void enteringShowsTheLoadingDialogThenTheRoomsBoardAndRejoinsAfterARebuild() throws Exception {
        // Starts from a real launcher click so the loading dialog shown during join can be
        // observed before it closes.
        WelcomeActivity launcher = startBoundLauncher().get();
        ActivityController<MeetingActivity> meeting = startFrom(launcher);
        Dialog loading = null;
        // Scans every dialog shown so far and keeps the last LoadingDialog, because newer dialogs
        // may have followed it.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            loading = shown instanceof LoadingDialog ? shown : loading;
        }
        assertNotNull("no loading dialog", loading);
        assertEquals(meeting.get().getString(R.string.initing_room), text(loading.getWindow().getDecorView(), R.id.tips));
        // An effectively final copy, because the lambda below cannot capture the reassigned
        // loading variable.
        Dialog shownLoading = loading;
        assertTrue(idleUntil(() -> !shownLoading.isShowing(), 10000));
        assertTrue(shown(meeting.get(), R.id.layout_videolist));

        MeetingPeer bob = join("Bob");
        // A board_change to 2 from another member switches the TV from its video list to the
        // whiteboard layout.
        hub(bob, "board_change", "current", 5, "to", 2);
        assertTrue(idleUntil(() -> shown(meeting.get(), R.id.layout_wb), 5000));

        // recreate destroys and rebuilds the activity; the new instance must join again on its
        // own.
        meeting.recreate();
        assertTrue("rebuilt screen did not rejoin", idleUntil(() -> mm().getSelfMediaUser() != null, 10000));
        // Bob first sees the old connection leave, then a new one under the TV's current name.
        got(bob, "onConnLeft");
        assertEquals(tvName(), got(bob, "onNewConn").getJSONObject("conn").getString("uname"));
        // The rebuilt screen must restore the whiteboard layout from the room's state, not from
        // the old activity.
        assertTrue(idleUntil(() -> shown(meeting.get(), R.id.layout_wb), 5000));
    }

    @Test
    public void roomInfoBarShowsCodeDurationSignalAndWhiteboardLock() throws Exception {
        MeetingActivity meeting = start();
        plugCamera();
        allowCameraAndMic(meeting);
        // The code label is a fixed prefix followed by the room code.
        assertEquals("会议号：" + roomCode(), text(meeting, R.id.meeting_room_code));
        // Robolectric leaves the meeting window's visibility GONE, which keeps the chronometer from ticking
        meeting.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // Two seconds on the main looper let the chronometer tick so its text takes the hours,
        // minutes and seconds form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(meeting, R.id.meeting_room_chronometer), text(meeting, R.id.meeting_room_chronometer).matches("会议时长：\\d\\d:\\d\\d:\\d\\d"));
        assertTrue("no signal level", idleUntil(() -> showsASignalLevel(meeting), 10000));

        MeetingPeer bob = join("Bob");
        // Bob becomes host first, since lockIwb is sent from him.
        handHostTo(meeting, bob, "Bob");
        hub(bob, "lockIwb");
        // The lock appends a bracketed suffix to the room code label.
        assertTrue(idleUntil(() -> text(meeting, R.id.meeting_room_code).equals("会议号：" + roomCode() + "(白板已锁定)"), 5000));
    }

    @Test
    public void aTvWithoutACameraStillShowsItsSignalLevel() throws Exception {
        // No plugCamera here, so no camera is registered and the signal icon must still get a
        // level.
        MeetingActivity meeting = start();
        allowCameraAndMic(meeting);
        assertTrue("no signal level", idleUntil(() -> showsASignalLevel(meeting), 10000));
    }

    @Test
    public void theTvsNameReachesTheOtherMembersWithItsReservedCharacters() throws Exception {
        // A fresh device binding, so the nickname change below applies to the account the TV will
        // use.
        AppHarness.reset();
        AppHarness.bindDevice("13800000000");
        // Renames the account through the server's HTTP API, with the login token in the "ut"
        // header, before the meeting starts.
        okhttp3.Request rename = new okhttp3.Request.Builder().url(MeetingServer.BASE + "/user_api/1/user/nickname")
                .header("ut", AppHarness.login().getString("token"))
                .put(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), "{\"nickname\":\"Room A&B #1\"}")).build();
        // The response is closed without checking its status; the assertion below shows whether
        // the rename took effect.
        new okhttp3.OkHttpClient().newCall(rename).execute().close();
        start();
        MeetingPeer bob = join("Bob");
        // Bob's join reply lists every connection, and the TV's must carry the name unchanged,
        // with its ampersand and hash intact.
        assertTrue(bob.joinHub.getJSONArray("conns").stream().anyMatch(c -> "Room A&B #1".equals(((JSONObject) c).getString("uname"))));
    }

    private static boolean showsASignalLevel(MeetingActivity meeting) {
        android.widget.ImageView signal = meeting.findViewById(R.id.signal);
        // The icon counts as showing a level only if its drawable was built from one of the four
        // level resources.
        return signal.getDrawable() != null && java.util.Arrays.asList(R.drawable.singal_level1, R.drawable.singal_level2,
                R.drawable.singal_level3, R.drawable.singal_level4).contains(shadowOf(signal.getDrawable()).getCreatedFromResId());
    }

    /**
     * A variant of text(View, int) that looks the view up on the activity.
     */
    private static String text(MeetingActivity meeting, int id) {
        return ((TextView) meeting.findViewById(id)).getText().toString();
    }

    @Test
    public void mediaBarHidesAfterItsTimeoutComesBackOnTouchAndFollowsRoleAndBoard() throws Exception {
        // A fresh host TV shows the media bar, the end-meeting label and the grid switch.
        MeetingActivity meeting = start();
        assertTrue(shown(meeting, R.id.layout_mediabar));
        assertEquals("结束会议", text(meeting, R.id.btn_finishmeeting));
        assertTrue(shown(meeting, R.id.item_layoutgrid));
        // Sixteen seconds on the main looper run past the bar's hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(shown(meeting, R.id.layout_mediabar));
        // A down touch on the activity brings the bar back.
        meeting.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        assertTrue(shown(meeting, R.id.layout_mediabar));

        MeetingPeer bob = join("Bob");
        hub(bob, "board_change", "current", 5, "to", 2);     // Bob opens the whiteboard
        assertTrue(idleUntil(() -> shown(meeting, R.id.layout_wb), 5000));
        meeting.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        // Bob opened the board, so the TV, not owning it, must not offer pause.
        assertFalse("pause belongs to the board owner", shown(meeting, R.id.item_pauseshare));
        // Once the TV is only a member, the finish button stays, finish-share hides, and the label
        // changes from end to leave.
        handHostTo(meeting, bob, "Bob");
        View bar = meeting.findViewById(R.id.layout_mediabar);
        assertTrue(idleUntil(() -> visible(bar, R.id.btn_finishmeeting) && !visible(bar, R.id.btn_finishshare), 5000));
        assertEquals("离开会议", text(meeting, R.id.btn_finishmeeting));
    }

    @Test
    public void micAndCameraReachTheOtherMemberWithHandsUpAndMuteAll() throws Exception {
        MeetingActivity meeting = start();
        plugCamera();
        MeetingPeer bob = join("Bob");
        // Permissions are allowed after Bob joins, so the TV's media signal start reaches him as a
        // live event.
        allowCameraAndMic(meeting);
        JSONObject signal = got(bob, "onRemoteSignalStart").getJSONObject("signal");
        assertTrue(signal.getBoolean("hasVideo") && signal.getBoolean("hasAudio"));
        assertTrue(idleUntil(() -> shown(meeting, R.id.item_openvideo), 5000));

        tap(meeting.findViewById(R.id.item_openvideo));          // camera off
        assertFalse(got(bob, "onMediaEnableChange").getBoolean("video"));
        assertTrue(shown(meeting, R.id.item_closevideo));

        handHostTo(meeting, bob, "Bob");
        // allow 0 from the host turns off members' self-unmute; the TV's flag follows once its
        // socket thread handles it.
        hub(bob, "allowDisSilenceSelf", "allow", 0);
        assertTrue(idleUntil(() -> !mm().isAllowDisSilenceSelf(), 5000));
        tap(meeting.findViewById(R.id.item_micopen));            // mic off
        assertFalse(got(bob, "onMediaEnableChange").getBoolean("audio"));
        // With self-unmute off, the closed-mic icon opens a confirm dialog, and confirming sends a
        // hand-up request with the TV's name.
        tap(meeting.findViewById(R.id.item_micclose));           // asks to speak
        assertEquals("当前不允许成员自我解除静音，您可以申请发言", confirm());
        assertEquals(tvName(), got(bob, "onRequestHandUp").getString("name"));
        // The host answers res 1 for the TV's connection, which must re-enable its audio and show
        // the toast.
        hub(bob, "respHandsUp", "conn", mm().getSelfMediaUser().connId, "res", 1);
        assertTrue(got(bob, "onMediaEnableChange").getBoolean("audio"));
        assertTrue(idleUntil(() -> toastIs("主持人同意你的发言请求") && shown(meeting, R.id.item_micopen), 5000));

        // silence from the host mutes the TV, which reports audio off and swaps back to the
        // closed-mic icon.
        hub(bob, "silence");                                      // the host mutes everyone
        assertFalse(got(bob, "onMediaEnableChange").getBoolean("audio"));
        assertTrue(idleUntil(() -> toastIs("主持人已将全体成员静音") && shown(meeting, R.id.item_micclose), 5000));
    }

    @Test
    public void videoGridAndListShowTheOtherMembersVideoUntilTheyLeave() throws Exception {
        MeetingActivity meeting = start();
        MeetingPeer bob = join("Bob");
        // Bob announces a camera stream whose id is his connection id followed by ":s_0".
        hub(bob, "request_s_on", "id", bob.meId() + ":s_0", "type", "camera", "video", true, "audio", true);
        ListView side = meeting.findViewById(R.id.listview_videos);
        // Two list rows: the TV itself and Bob.
        assertTrue(idleUntil(() -> side.getAdapter().getCount() == 2, 5000));

        tap(meeting.findViewById(R.id.item_layoutgrid));
        assertTrue(shown(meeting, R.id.layout_videogrid) && !shown(meeting, R.id.layout_videolist));
        ViewGroup tiles = meeting.findViewById(R.id.layout_videos);
        assertTrue("Bob's video is not in a tile", idleUntil(() -> {
            for (int i = 0; i < tiles.getChildCount(); i++) {
                WebRTCVideoView tile = (WebRTCVideoView) tiles.getChildAt(i);
                if (tile.getVisibility() == View.VISIBLE && tile.getMediaUser() != null
                        && "Bob".equals(tile.getMediaUser().name) && tile.getReceptor() != null && tile.getReceptor().getWebRTCMediaStream() != null) {
                    return true;
                }
            }
            return false;
        }, 5000));
        for (String name : new String[]{"Carol", "Dan", "Eve"}) {
            join(name);
        }
        // With five members a grid page shows four tiles, so the fifth goes to page two.
        assertTrue(idleUntil(() -> visibleTiles(tiles) == 4, 5000));
        // The media bar may have hidden by now, and the page buttons sit on it, so a touch brings
        // it back first.
        if (!shown(meeting, R.id.button_nextPage)) {
            meeting.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            idle();
        }
        Thread.sleep(1200);                                       // the page buttons take one click per 1158 ms
        tap(meeting.findViewById(R.id.button_nextPage));          // the fifth member is on page 2
        assertTrue(idleUntil(() -> visibleTiles(tiles) == 1, 5000));
        tap(meeting.findViewById(R.id.button_prevpage));
        // Index 0 is Bob; indexes 1 to 3 are Carol, Dan and Eve.
        for (MeetingPeer peer : peers.subList(1, 4)) {
            peer.leave();
        }
        // Cleared from the list so tearDown does not make them leave again.
        peers.subList(1, 4).clear();
        // Wait for the socket thread before running the UI, which reads the same member list.
        awaitMembers(2);
        assertTrue("the grid keeps members who left", idleUntil(() -> visibleTiles(tiles) == 2, 5000));

        tap(meeting.findViewById(R.id.item_layoutlist));
        assertTrue(shown(meeting, R.id.layout_videolist));
        WebRTCVideoView main = meeting.findViewById(R.id.webrtc_mainview);
        // The list row follows the order of the media user list, so Bob's row index is his
        // position in it.
        int bobRow = mm().getMediaUsers().indexOf(mm().getMediaUserByConnId(bob.meId()));
        side.performItemClick(side.getAdapter().getView(bobRow, null, side), bobRow, bobRow);
        idle();
        assertEquals("Bob", main.getMediaUser().name);
        // The show-and-hide button collapses the side list of videos.
        tap(meeting.findViewById(R.id.button_showandhide));
        assertFalse(shown(meeting, R.id.layout_videolists));

        // When Bob leaves, the main view falls back to the TV's own video and the list drops to
        // one row.
        bob.leave();
        peers.remove(bob);
        awaitMembers(1);
        assertTrue(idleUntil(() -> side.getAdapter().getCount() == 1, 5000));
        assertEquals(tvName(), main.getMediaUser().name);
    }

    /**
     * Waits with plain sleeps, the UI thread not run, until the TV's socket thread has taken the members
     * who left off its member list: the UI reads that list while the socket thread changes it.
     */
    private static void awaitMembers(int count) throws InterruptedException {
        // Gives up after five seconds without failing; later assertions then report the problem.
        long deadline = System.currentTimeMillis() + 5000;
        while (mm().getMediaUsers().size() > count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The extra 200 ms covers the reorder and notices the socket thread runs after each
        // removal.
        Thread.sleep(200);                                        // its reorder and notices follow each removal
    }

    private static int visibleTiles(ViewGroup tiles) {
        int count = 0;
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Counts only visible children; hidden tiles stay in the grid as empty slots.
            count += tiles.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aPluggedInCameraIsOfferedAndOpened() throws Exception {
        // Granted before the start, so joining does not stop to ask.
        grantCameraAndMic();
        MeetingActivity meeting = start();
        // Camera "0" is chosen, but no camera has been registered with CameraManager yet.
        DeviceInfoConstants.get().setTargetCameraId("0");        // chosen in the settings, now unplugged
        MeetingPeer bob = join("Bob");
        // The TV's signal may already be in Bob's join reply or may arrive after it; either way it
        // must carry no video.
        if (bob.joinHub.getJSONArray("signals").isEmpty()) {
            assertFalse(got(bob, "onRemoteSignalStart").getJSONObject("signal").getBoolean("hasVideo"));
        } else {
            assertFalse(bob.joinHub.getJSONArray("signals").getJSONObject(0).getBoolean("hasVideo"));
        }
        // The TV still publishes a stream without video before any camera appears.
        assertTrue(idleUntil(() -> mm().getSignals() != null && mm().getSelfCameraSignal().getWebRTCMediaStream() != null, 5000));

        plugCamera();
        // A USB attach broadcast after registering the camera must prompt the TV to reopen it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(idleUntil(() -> dialog() != null && dialog().isShowing()
                && "检测到您有摄像头接入，是否重新打开？".equals(text(dialog().getWindow().getDecorView(), R.id.textview_message)), 5000));
        tap(dialog().findViewById(R.id.button_sure));
        // Confirming the prompt restarts the TV's signal, now with video.
        assertTrue(got(bob, "onRemoteSignalStart").getJSONObject("signal").getBoolean("hasVideo"));
    }

    @Test
    public void theOtherMembersScreenShareIsShownWithItsPauseOverlay() throws Exception {
        MeetingActivity meeting = start();
        MeetingPeer bob = join("Bob");
        // A screenshare stream from Bob, then a board change to 1, moves the TV to the screen
        // share layout.
        hub(bob, "request_s_on", "id", bob.meId() + ":s_0", "type", "screenshare", "video", true);
        hub(bob, "board_change", "current", 5, "to", 1);
        assertTrue(idleUntil(() -> shown(meeting, R.id.layout_screenshare) && !shown(meeting, R.id.layout_videolist), 5000));
        com.selnolix.webrtc.view.WebRTCView screen = meeting.findViewById(R.id.webrtcview_screenshare);
        assertTrue("no remote screen stream", idleUntil(() -> screen.getVideoTrack() != null, 5000));

        // pauseScreen shows the overlay with a message naming Bob; resumeScreen hides it.
        hub(bob, "pauseScreen");
        assertTrue(idleUntil(() -> shown(meeting, R.id.hide_view), 5000));
        assertEquals("Bob暂停了屏幕共享", text(meeting, R.id.hide_view));
        hub(bob, "resumeScreen");
        assertTrue(idleUntil(() -> !shown(meeting, R.id.hide_view), 5000));
    }

    @Test
    public void theHostActsOnMembersFromTheMembersDialog() throws Exception {
        MeetingActivity meeting = start();
        // The dialog is opened before Bob joins, so its title must update while open.
        MembersDialog members = openMembers(meeting);
        MeetingPeer bob = join("Bob");
        assertTrue("a new member is not listed", idleUntil(() -> text(members.getWindow().getDecorView(), R.id.textview_title).startsWith("成员(2人)"), 5000));

        // The option title is passed as the app shows it; choosing it makes Bob the main view.
        memberAction(members, "Bob", "设为主会场");
        assertEquals(bob.meId(), got(bob, "onMainViewChange").getString("connId"));
        assertTrue(idleUntil(() -> "Bob".equals(((WebRTCVideoView) meeting.findViewById(R.id.webrtc_mainview)).getMediaUser().name), 5000));
        memberAction(members, "Bob", "取消主会场");
        got(bob, "onCancelMainView");

        // Each footer button asks for confirmation, and Bob receives silence, then disSilence.
        tap(members.findViewById(R.id.member_item_footer_all_mute));
        confirm();
        got(bob, "silence");
        tap(members.findViewById(R.id.member_item_footer_all_unmute));
        confirm();
        got(bob, "disSilence");

        MeetingPeer carol = join("Carol");
        // Each request opens an alert naming the asker; confirming it sends onRespHandsUp with res
        // 1.
        for (String name : new String[]{"Bob", "Carol"}) {        // Bob, then Carol, asks to speak
            MeetingPeer asker = name.equals("Bob") ? bob : carol;
            hub(asker, "requestHandsUp");
            assertTrue(idleUntil(() -> dialog().isShowing() && dialog().findViewById(R.id.alert_pop_message) != null, 5000));
            assertEquals(name + "申请解除静音", confirm());
            assertEquals(1, (int) got(asker, "onRespHandsUp").getInteger("res"));
        }
        View carolRow = row(members.findViewById(R.id.members_recycler_view), R.id.meeting_members_item_name, "Carol");
        carolRow.findViewById(R.id.meeting_members_item_btn_more).performClick();
        idle();
        // Same steps as memberAction, but the confirm message is checked here.
        row(dialog().findViewById(R.id.members_control_recycler_view), R.id.members_options_item_title, "移出会议").performClick();
        idle();
        assertEquals("确定将Carol移出会议？", confirm());
        // The removed member's socket is closed with the reason kill_off.
        assertEquals("kill_off", got(carol, "closed").getString("reason"));
        peers.remove(carol);
        // The title count goes back to two once Carol is gone.
        assertTrue(idleUntil(() -> text(members.getWindow().getDecorView(), R.id.textview_title).startsWith("成员(2人)"), 5000));

        memberAction(members, "Bob", "设为主持人");
        assertEquals(bob.meId(), got(bob, "onAdminChange").getJSONObject("admin").getString("id"));
        // After handing host to Bob, the footer's more button hides on the TV.
        assertTrue(idleUntil(() -> !visible(members.getWindow().getDecorView(), R.id.member_item_footer_more), 5000));

        // The recycle footer button takes the host role back to the TV after confirmation.
        tap(members.findViewById(R.id.member_item_footer_recycle_mc));   // the room's TV takes the host role back
        confirm();
        assertEquals(mm().getSelfMediaUser().connId, got(bob, "onAdminChange").getJSONObject("admin").getString("id"));
        assertTrue(idleUntil(() -> mm().isAdmin() && visible(members.getWindow().getDecorView(), R.id.member_item_footer_more), 5000));
    }

    private static boolean visible(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void theAdminMorePopupSetsSelfUnmutePasswordAndRoomLock() throws Exception {
        MeetingActivity meeting = start();
        // finally sends the pwd request to the server for this room, whatever the popup steps did.
        try {
            adminMorePopup(meeting);
        } finally {
            okhttp3.Request clear = new okhttp3.Request.Builder().url(MeetingServer.BASE
                    + "/conference_api/1/meeting/pwd?roomNum=" + roomCode() + "&pwd=")
                    .header("ut", com.selnolix.tvapp.constans.DeviceLoginInfoConstance.get().getDeviceAuthorData().token).build();
            new okhttp3.OkHttpClient().newCall(clear).execute().close();
        }
    }

    private void adminMorePopup(MeetingActivity meeting) throws Exception {
        MeetingPeer bob = join("Bob");
        MembersDialog members = openMembers(meeting);
        tap(members.findViewById(R.id.member_item_footer_more));
        // The popup's content is read from the shadow application's latest popup window.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();

        popup.findViewById(R.id.allow_dissilence_self).performClick();   // allowed now, so this forbids it
        assertEquals(0, (int) got(bob, "onAllowDisSilenceSelf").getInteger("allow"));

        popup.findViewById(R.id.set_room_pwd).performClick();
        idle();
        Dialog input = dialog();
        ((EditText) input.findViewById(R.id.alert_pwd)).setText("123");
        // AppHarness.tap runs without idle, so the dialog state is checked at once.
        AppHarness.tap(input.findViewById(R.id.alert_pop_confirm));
        assertTrue("a short password was taken", input.isShowing() && input.findViewById(R.id.input_tips).getVisibility() == View.VISIBLE);
        ((EditText) input.findViewById(R.id.alert_pwd)).setText("5678");
        AppHarness.tap(input.findViewById(R.id.alert_pop_confirm));
        assertTrue(idleUntil(() -> toastIs("会议密码设置成功"), 5000));
        got(bob, "resetPwd");

        // The lock button toggles: the first click locks, the second unlocks.
        popup.findViewById(R.id.lock_meeting).performClick();
        got(bob, "request_lock_room");
        assertTrue(idleUntil(() -> shown(meeting, R.id.room_lock) && toastIs("锁定后成员将无法加入"), 5000));
        popup.findViewById(R.id.lock_meeting).performClick();
        got(bob, "request_unlock_room");
        assertTrue(idleUntil(() -> !shown(meeting, R.id.room_lock), 5000));
    }

    @Test
    public void theVolumePopupSetsTheMusicVolume() throws Exception {
        MeetingActivity meeting = start();
        AudioManager audio = (AudioManager) meeting.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5, so the change to 2 below is visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Whichever volume icon the screen shows opens the same popup.
        View volume = shown(meeting, R.id.item_unmute) ? meeting.findViewById(R.id.item_unmute) : meeting.findViewById(R.id.item_mute);
        tap(volume);
        SeekBar bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.adjust_volume_seekbar);
        bar.setProgress(2);       // what a drag on the upright bar does
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void settingsOpenOverTheMeeting() throws Exception {
        MeetingActivity meeting = start();
        tap(meeting.findViewById(R.id.item_setting));
        // Settings open as a dialog over the meeting, not as a new screen that would finish it.
        assertTrue(dialog() instanceof SettingDialog && dialog().isShowing());
        assertFalse(meeting.isFinishing());
    }

    @Test
    public void aMemberLeavesAndTheHostEndsTheMeetingForEveryone() throws Exception {
        // Baseline count, because sender workers from earlier tests may still be running.
        int workersBefore = senderWorkers();
        MeetingActivity meeting = start();
        MeetingPeer bob = join("Bob");
        MeetingPeer carol = join("Carol");
        // The people item's label ends with the member count in brackets.
        assertTrue(idleUntil(() -> text(meeting.findViewById(R.id.item_people), R.id.icon_text).endsWith("(3)"), 5000));
        carol.leave();
        peers.remove(carol);
        assertTrue(idleUntil(() -> text(meeting.findViewById(R.id.item_people), R.id.icon_text).endsWith("(2)"), 5000));

        tap(meeting.findViewById(R.id.btn_finishmeeting));
        confirm();
        // Ending the meeting closes every other member's socket with reason hub_stoped.
        assertEquals("hub_stoped", got(bob, "closed").getString("reason"));
        peers.remove(bob);
        assertTrue(idleUntil(meeting::isFinishing, 5000));

        // the closed screen's whiteboard, file share and comment senders stop their workers
        screens.get(0).pause().stop().destroy();
        assertTrue(idleUntil(() -> senderWorkers() == workersBefore, 2000));
    }

    @Test
    public void aRemovedTvSeesWhyAndReturnsToTheLauncher() throws Exception {
        WelcomeActivity launcher = startBoundLauncher().get();
        ActivityController<MeetingActivity> meeting = startFrom(launcher);
        assertTrue(idleUntil(() -> mm().getSelfMediaUser() != null, 10000));
        MeetingPeer bob = join("Bob");
        handHostTo(meeting.get(), bob, "Bob");
        // With black 1 the test expects the TV to be able to start again and join.
        hub(bob, "killsomeone", "who", mm().getSelfMediaUser().connId, "black", 1);
        closedWith(meeting, "您已被主持人移出会议");

        ActivityController<MeetingActivity> again = startFrom(launcher);           // may join again
        assertTrue(idleUntil(() -> mm().getSelfMediaUser() != null, 10000));
        // With black 2 the next start is refused with a different message.
        hub(bob, "killsomeone", "who", mm().getSelfMediaUser().connId, "black", 2);
        closedWith(again, "您已被主持人移出会议");
        closedWith(startFrom(launcher), "您已被主持人移出会议，无法加入会议");

    }

    @Test
    public void aLockedFullOrClosedRoomSendsTheTvBackToTheLauncher() throws Exception {
        WelcomeActivity launcher = startBoundLauncher().get();
        // The meeting is started from the launcher, so later starts from it take the join path
        // again.
        MeetingActivity meeting = startFrom(launcher).get();
        assertTrue(idleUntil(() -> mm().getSelfMediaUser() != null, 10000));
        MeetingPeer bob = join("Bob");
        handHostTo(meeting, bob, "Bob");
        tap(meeting.findViewById(R.id.btn_finishmeeting));       // the TV, now a member, leaves
        assertEquals("您确定要离开会议吗？", confirm());
        assertTrue(meeting.isFinishing());
        // The TV's screen is destroyed, so it is fully out before the room is locked.
        screens.get(0).pause().stop().destroy();
        got(bob, "onConnLeft");

        hub(bob, "request_lock_room");
        // Bob sees his own lock request come back, which shows the server applied it.
        got(bob, "request_lock_room");
        closedWith(startFrom(launcher), "会议已锁定，如需加入请联系主持人");
        hub(bob, "request_unlock_room");
        // The test expects the room to be full with Bob and these five members present.
        for (int i = 0; i < 5; i++) {
            join("P" + i);
        }
        closedWith(startFrom(launcher), "抱歉,会议室人数已满!");
        // One peer leaves, freeing a place, so the last start joins.
        peers.remove(peers.size() - 1).leave();

        ActivityController<MeetingActivity> again = startFrom(launcher);
        assertTrue(idleUntil(() -> mm().getSelfMediaUser() != null, 10000));
        hub(bob, "requestClose");
        assertTrue(idleUntil(() -> toastIs("会议室已关闭"), 5000));
        // The screen finishes three seconds after the closed toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void theWhiteboardPropertyFollowsTheForeground() throws Exception {
        // Started directly, so the controller can be paused and resumed.
        ActivityController<MeetingActivity> meeting = startMeetingFromLauncher();
        screens.add(meeting);
        assertEquals("on", property());
        meeting.pause();
        assertEquals("off", property());
        meeting.resume();
        assertEquals("on", property());
    }

    private static String property() throws Exception {
        // SystemProperties is hidden from the SDK, so its get method is reached by reflection.
        return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "app.whiteboard.onoff");
    }
}
