/*
 * Drives WelcomeActivity through its launcher jobs against MeetingServer: the clock, bound and
 * unbound start screens, activation by QR, failing requests with retry, starting a meeting,
 * joining by code with a password, and loss and return of the network. Most tests begin with
 * launcher, which resets AppHarness and binds or unbinds the device before the activity starts, so
 * the launcher reads that state at launch. Each controller is kept through keep, and closeScreens
 * stops the heartbeat and destroys them after the test. Small helpers read view text, the latest
 * toast, decoded QR content and started intents, and waits poll with AppHarness.idleUntil and its
 * millisecond limit.
 */
package com.selnolix.tvapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.AppHarness;
import com.selnolix.tvapp.QrCodes;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.constans.HeartBeastInstance;
import com.selnolix.tvapp.fragments.MainEnterCodeFragment;
import com.selnolix.tvapp.fragments.MainLaunchFragment;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.tvapp.screen.WelcomeActivity;
import com.selnolix.whiteboard.remote.GlobalDatas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The launcher's jobs, from WelcomeActivity against the stand-in server, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    /**
     * Digit buttons indexed by their digit, so DIGITS[c - '0'] turns a code character into its
     * key: '7' gives index 7, button_seven. Only '0' to '9' fit; any other character falls outside
     * the array.
     */
    private static final int[] DIGITS = {R.id.button_zero, R.id.button_one, R.id.button_two, R.id.button_three,
            R.id.button_four, R.id.button_five, R.id.button_six, R.id.button_seven, R.id.button_eight, R.id.button_nine};

    /**
     * Filled by keep with every controller a test creates, including the meeting screen, so
     * closeScreens can close them all.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void closeScreens() {
        // The heartbeat comes from the instance HeartBeastInstance.get() returns rather than from
        // one screen, so it is stopped explicitly before the screens are destroyed.
        HeartBeastInstance.get().stopHeartBeast();
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Reset and binding come before startLauncher because the launcher chooses its panels from the
     * binding it finds at start; the returned activity is already registered for teardown.
     */
    private WelcomeActivity launcher(boolean bound) throws Exception {
        AppHarness.reset();
        if (bound) {
            AppHarness.bindDevice("13800000000");
        } else {
            AppHarness.unbindDevice();
        }
        // keep records the controller and hands back its activity.
        return keep(AppHarness.startLauncher());
    }

    private <T extends Activity> T keep(ActivityController<T> controller) {
        started.add(controller);
        return controller.get();
    }

    /**
     * The view must be a TextView; any other view type makes the cast throw.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Only the latest toast is compared; with no toast the latest text is null and equals gives
     * false.
     */
    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static String qr(ImageView view) throws Exception {
        // Expects the ImageView's drawable to be a BitmapDrawable and returns the text QrCodes
        // decodes from its bitmap.
        return QrCodes.decode(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    /** Whether the activity has started MeetingActivity so far (no waiting). */
    private static boolean startedMeeting(Activity activity) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so this loop consumes the queue:
        // a later call sees only starts made after this one.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Implicit intents have no component and are skipped; only an explicit start of
            // MeetingActivity counts.
            if (intent.getComponent() != null && MeetingActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The room's password dialog, once the join has asked for it. */
    private static Dialog passwordDialog() throws InterruptedException {
        // Checks the latest dialog for the alert_pwd field and for being shown, so a different
        // dialog shown at the time does not satisfy the wait; it allows 10000 ms for the join
        // request.
        assertTrue(AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_pwd) != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static void typeInto(EditText edit, String keys) {
        edit.requestFocus();
        for (char key : keys.toCharArray()) {
            // Android's digit key codes are consecutive, so '3' maps to KEYCODE_0 + 3, KEYCODE_3;
            // a non-digit yields a code that is not a digit key.
            int code = KeyEvent.KEYCODE_0 + (key - '0');
            // Each key is sent as a down followed by an up, as a remote would send it.
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private static void network(Activity activity, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network to an Ethernet network that is connected or disconnected as
        // asked, then broadcasts CONNECTIVITY_ACTION so the activity's receiver reacts to the
        // change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, connected));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void clockShowsTimeDateAndWeekdayAndFollowsTheTick() throws Exception {
        WelcomeActivity activity = launcher(true);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof MainLaunchFragment);
        ((TextView) activity.findViewById(R.id.textview_minute)).setText("--");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Lets the tick broadcast be handled before the views are read.
        AppHarness.idleUntil(() -> true, 0);

        String shown = text(activity, R.id.textview_hour) + ":" + text(activity, R.id.textview_minute) + " "
                + text(activity, R.id.textview_date) + " " + text(activity, R.id.textview_week);
        String[] week = activity.getResources().getStringArray(R.array.week);
        List<String> now = new ArrayList<>();
        // Both the time a minute ago and now are accepted, so a minute boundary crossed between
        // the tick and this check still matches: a tick just before 10:00 shows "09:59", which is
        // in the list.
        for (long at : new long[]{System.currentTimeMillis() - 60000, System.currentTimeMillis()}) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(at);
            // Calendar numbers Sunday as 1, so DAY_OF_WEEK - 1 indexes the week array from 0,
            // Sunday giving week[0].
            now.add(new SimpleDateFormat("HH:mm M月d日 ", Locale.ROOT).format(new Date(at))
                    + week[calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1]);
        }
        assertTrue(shown + " not in " + now, now.contains(shown));
    }

    @Test
    public void boundDeviceShowsActionsAndTerminalNumberAndSendsHeartbeats() throws Exception {
        // Read before the launcher starts, so only heartbeats sent during this test can satisfy
        // the check.
        long since = System.currentTimeMillis();
        WelcomeActivity activity = launcher(true);
        String room = AppHarness.roomCode();

        assertTrue(AppHarness.shown(activity, R.id.button_startconference));
        assertTrue(AppHarness.shown(activity, R.id.button_joinconference));
        assertFalse(AppHarness.shown(activity, R.id.layout_activedevice));
        assertFalse(AppHarness.shown(activity, R.id.download_layout));
        assertTrue(AppHarness.shown(activity, R.id.button_setting));
        assertEquals(activity.getString(R.string.ternimalnumber_tip) + room, text(activity, R.id.textview_ternimalnumber));
        assertTrue(AppHarness.shown(activity, R.id.textview_ternimalnumber));

        String userId = DeviceRoomInfoConstants.get().deviceRoomInfo.userId;
        assertTrue("no heartbeat reached the server", AppHarness.idleUntil(() -> {
            try {
                // An entry counts when it starts with "2@" and the millisecond time after it is at
                // least since; with since 4000, "2@5000" matches and "2@3000" does not.
                return MeetingServer.heartbeats(userId).stream()
                        .anyMatch(beat -> beat.startsWith("2@") && Long.parseLong(beat.substring(2)) >= since);
            } catch (Exception e) {
                // Any failure of the lookup or the parse becomes an AssertionError, which ends the
                // wait with a test failure instead of a false result.
                throw new AssertionError(e);
            }
        }, 5000));
    }

    @Test
    public void unboundDeviceShowsActivationQrAndGoesOnOnceThePhoneBindsIt() throws Exception {
        WelcomeActivity activity = launcher(false);
        assertTrue(AppHarness.shown(activity, R.id.active_tip));
        assertTrue(AppHarness.shown(activity, R.id.download_layout));
        assertFalse(AppHarness.shown(activity, R.id.layout_actions));

        String content = qr(activity.findViewById(R.id.imageview_activeqrcode));
        JSONObject scanned = JSON.parseObject(content);
        assertEquals("tvActivation", scanned.getString("tag"));
        // The QR holds JSON whose "code" field is itself a JSON string, so it is parsed twice to
        // reach the serial number.
        assertEquals(AppHarness.serialNumber(), JSON.parseObject(scanned.getString("code")).getString("serialNumber"));

        // The scanned content is sent to the server as the phone would send it; "pushed" true
        // means the server pushed the binding to the TV, which then shows its actions.
        JSONObject answer = MeetingServer.bindFromPhone(content, "13900000000");
        assertEquals(Boolean.TRUE, answer.getBoolean("pushed"));
        assertTrue(AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.layout_actions), 10000));
        assertTrue(toastIs(activity.getString(R.string.activate_device_success)));
        assertFalse(AppHarness.shown(activity, R.id.layout_activedevice));
        assertFalse(AppHarness.shown(activity, R.id.download_layout));
        assertEquals(activity.getString(R.string.ternimalnumber_tip) + AppHarness.roomCode(),
                text(activity, R.id.textview_ternimalnumber));
    }

    // a failing login shows the error panel; a click on it retries
    @Test
    public void failingLoginShowsErrorPanelAndAClickRetries() throws Exception {
        AppHarness.reset();
        AppHarness.bindDevice("13800000000");
        // Only the next auth call fails, so the launcher opens on the error panel and the retry on
        // click gets a normal answer.
        MeetingServer.failNext("/conference_api/1/device/auth", 1);
        WelcomeActivity activity = keep(AppHarness.startLauncher());
        assertTrue(AppHarness.shown(activity, R.id.layout_errorresult));
        assertFalse(AppHarness.shown(activity, R.id.layout_waitingresult));
        assertFalse(AppHarness.shown(activity, R.id.layout_actions));
        assertFalse(AppHarness.shown(activity, R.id.button_setting));

        click(activity, R.id.layout_errorresult);
        assertTrue(AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.layout_actions), 10000));
        assertFalse(AppHarness.shown(activity, R.id.layout_errorresult));
    }

    // the activation socket's request fails
    @Test
    public void failingActivationSocketRequestShowsErrorPanelAndRetryShowsQr() throws Exception {
        AppHarness.reset();
        AppHarness.unbindDevice();
        // As above, the first connect request of an unbound device fails once, and the retry goes
        // on to the activation QR.
        MeetingServer.failNext("/im/1/im/requestConnect", 1);
        WelcomeActivity activity = keep(AppHarness.startLauncher());
        assertTrue(AppHarness.shown(activity, R.id.layout_errorresult));

        click(activity, R.id.layout_errorresult);
        assertTrue(AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.imageview_activeqrcode), 10000));
        assertFalse(AppHarness.shown(activity, R.id.layout_errorresult));
    }

    @Test
    public void downloadButtonShowsDownloadPageQrUntilAuthorized() throws Exception {
        WelcomeActivity activity = launcher(false);
        click(activity, R.id.download_mobile_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog can show before its QR image is set, so the wait needs both.
        assertTrue(AppHarness.idleUntil(() -> dialog.isShowing()
                && ((ImageView) dialog.findViewById(R.id.qr_img)).getDrawable() != null, 5000));
        assertEquals(API.HOST + "/meeting-download/index.html", qr(dialog.findViewById(R.id.qr_img)));

        // Binding the device while the dialog is open must close it.
        MeetingServer.bindFromPhone(qr(activity.findViewById(R.id.imageview_activeqrcode)), "13900000000");
        assertTrue(AppHarness.idleUntil(() -> !dialog.isShowing(), 10000));
    }

    @Test
    public void startButtonOpensTheRoomAndEntersTheMeeting() throws Exception {
        WelcomeActivity activity = launcher(true);
        click(activity, R.id.button_startconference);
        // The button is disabled at once on click, before the open request has answered.
        assertFalse(activity.findViewById(R.id.button_startconference).isEnabled());

        // nextStarted returns the intent for MeetingActivity, whose roomCode extra must match the
        // room the conference data now holds.
        Intent intent = AppHarness.nextStarted(activity, MeetingActivity.class);
        assertNotNull(intent);
        assertEquals(AppHarness.roomCode(), intent.getStringExtra("roomCode"));
        assertEquals(AppHarness.roomCode(), GlobalDatas.getInstance().conference.openRoomData.roomCode);
        // The meeting screen is started from that intent and kept so it is destroyed with the
        // launcher.
        keep(AppHarness.enterMeeting(intent));
        assertEquals("admin", GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager()
                .getSelfMediaUser().role);
    }

    // the server refuses to open the room (the device was unbound meanwhile)
    @Test
    public void refusedOpenShowsFailureToastAndEnablesTheButtonAgain() throws Exception {
        WelcomeActivity activity = launcher(true);
        // Unbinding after launch leaves the start button on screen while the server refuses the
        // open.
        AppHarness.unbindDevice();
        View start = activity.findViewById(R.id.button_startconference);
        start.performClick();
        assertFalse(start.isEnabled());
        assertTrue(AppHarness.idleUntil(() -> toastIs("发起会议失败"), 10000));
        assertTrue(start.isEnabled());
        // No dialog stays open after the refusal, and startedMeeting finds no start of
        // MeetingActivity.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(startedMeeting(activity));
    }

    @Test
    public void joinByCodeAsksForThePasswordAndEntersWithTheRightOne() throws Exception {
        // Another device opens a room with password "2468" before this launcher starts; its code
        // is what the test keys in.
        String room = AppHarness.openRoomOfAnotherTv("SN-JOBS-PWD", "2468");
        WelcomeActivity activity = launcher(true);
        click(activity, R.id.button_joinconference);
        AppHarness.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_content)
                instanceof MainEnterCodeFragment, 5000);

        click(activity, R.id.button_kk);
        click(activity, R.id.button_nine);
        // Two deletes then empty the three shown characters, so one delete removes the text
        // button_kk added.
        assertEquals("SU9", text(activity, R.id.textview_code));
        click(activity, R.id.button_delete);
        click(activity, R.id.button_delete);
        assertEquals("", text(activity, R.id.textview_code));
        for (char digit : room.toCharArray()) {
            click(activity, DIGITS[digit - '0']);
        }
        assertEquals(room, text(activity, R.id.textview_code));
        click(activity, R.id.button_join);

        Dialog password = passwordDialog();
        EditText input = password.findViewById(R.id.alert_pwd);
        TextView tips = password.findViewById(R.id.input_tips);
        // A two-digit password is answered with the rule tip for numbers in the same dialog.
        typeInto(input, "12");
        AppHarness.tap(password.findViewById(R.id.alert_pop_confirm));
        assertEquals(activity.getString(R.string.room_pwd_rule_tips_num), tips.getText().toString());
        assertTrue(tips.isShown());

        // Typing appends to the rejected digits, so the field holds "1234", a wrong password that
        // the server's answer marks in the tip.
        typeInto(input, "34");
        assertEquals("1234", input.getText().toString());
        AppHarness.tap(password.findViewById(R.id.alert_pop_confirm));
        assertTrue(AppHarness.idleUntil(() -> tips.isShown() && "会议密码错误".equals(tips.getText().toString()), 10000));

        // Cleared first, since typeInto only appends.
        input.setText("");
        typeInto(input, "2468");
        AppHarness.tap(password.findViewById(R.id.alert_pop_confirm));
        Intent intent = AppHarness.nextStarted(activity, MeetingActivity.class);
        assertNotNull(intent);
        assertEquals(room, intent.getStringExtra("roomCode"));
        assertEquals(room, GlobalDatas.getInstance().conference.openRoomData.roomCode);
        assertFalse(password.isShowing());
    }

    // a password with a character that is reserved in a query reaches the server as typed
    @Test
    public void joinByCodeSendsAPasswordWithAPlusAsTyped() throws Exception {
        WelcomeActivity activity = launcher(true);
        // Here the launcher starts before the room is opened, and the room's password is set as
        // "12%2B34".
        String room = AppHarness.openRoomOfAnotherTv("SN-JOBS-PLUS", "12%2B34");
        click(activity, R.id.button_joinconference);
        AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.button_join), 5000);
        for (char digit : room.toCharArray()) {
            click(activity, DIGITS[digit - '0']);
        }
        click(activity, R.id.button_join);
        Dialog password = passwordDialog();
        ((EditText) password.findViewById(R.id.alert_pwd)).setText("12+34");
        AppHarness.tap(password.findViewById(R.id.alert_pop_confirm));
        assertNotNull(AppHarness.nextStarted(activity, MeetingActivity.class));
    }

    // an empty code, then back to the launcher
    @Test
    public void joinWithEmptyCodeGivesItsToastAndBackReturns() throws Exception {
        WelcomeActivity activity = launcher(true);
        click(activity, R.id.button_joinconference);
        AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.button_join), 5000);
        click(activity, R.id.button_join);
        // The empty-code toast is checked without waiting.
        assertTrue(toastIs("会议ID不能为空"));

        click(activity, R.id.button_back);
        assertTrue(AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.layout_actions), 5000));
    }

    // a room the server does not know
    @Test
    public void joinUnknownRoomGivesFailureToast() throws Exception {
        WelcomeActivity activity = launcher(true);
        click(activity, R.id.button_joinconference);
        AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.button_join), 5000);
        // "99" names a room the server does not know, so the join must fail with a toast and no
        // meeting start.
        click(activity, R.id.button_nine);
        click(activity, R.id.button_nine);
        click(activity, R.id.button_join);
        assertTrue(AppHarness.idleUntil(() -> toastIs("加入房间失败"), 10000));
        assertFalse(startedMeeting(activity));
    }

    @Test
    public void networkLostHidesActionsAndBackRestoresThem() throws Exception {
        WelcomeActivity activity = launcher(true);
        network(activity, false);
        // Lets the connectivity broadcast be handled before the panels are checked.
        AppHarness.idleUntil(() -> true, 0);
        assertTrue(AppHarness.shown(activity, R.id.layout_errorresult));
        assertFalse(AppHarness.shown(activity, R.id.layout_actions));

        network(activity, true);
        // the launcher also pings the server; a reply leaves the panels as they are
        AppHarness.idleUntil(() -> false, 1500);
        assertTrue(AppHarness.shown(activity, R.id.layout_actions));
        assertFalse(AppHarness.shown(activity, R.id.layout_errorresult));
    }

    // back online, a device not yet bound starts its activation again
    @Test
    public void networkBackRestartsActivationOfAnUnboundDevice() throws Exception {
        WelcomeActivity activity = launcher(false);
        // The QR before the loss is kept so the one shown after reconnecting can be shown to
        // differ, and then binding with the new content must succeed.
        String before = qr(activity.findViewById(R.id.imageview_activeqrcode));
        network(activity, false);
        AppHarness.idleUntil(() -> true, 0);
        assertTrue(AppHarness.shown(activity, R.id.layout_errorresult));
        assertFalse(AppHarness.shown(activity, R.id.imageview_activeqrcode));

        network(activity, true);
        assertTrue(AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.imageview_activeqrcode), 10000));
        String after = qr(activity.findViewById(R.id.imageview_activeqrcode));
        assertNotEquals(before, after);
        assertEquals(Boolean.TRUE, MeetingServer.bindFromPhone(after, "13900000000").getBoolean("pushed"));
        assertTrue(AppHarness.idleUntil(() -> AppHarness.shown(activity, R.id.layout_actions), 10000));
    }
}
