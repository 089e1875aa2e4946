package com.selnolix.tvapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.standin.MeetingPeer;
import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.constans.ConferenceStatusInstance;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.constans.HeartBeastInstance;
import com.selnolix.tvapp.constans.LastVersionConstance;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.tvapp.screen.WelcomeActivity;
import com.selnolix.utils.SystemUtils;
import com.selnolix.whiteboard.remote.GlobalDatas;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Test helper shared by the job tests: the stand-in server, this device's binding on it, the app's
 * process-wide singletons reset between tests (Robolectric keeps static state across tests in one
 * sandbox), and the launcher and meeting screens started as a user starts them.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** Starts the stand-in server (once per JVM) and forgets what an earlier test left in the app. */
    public static void reset() throws Exception {
        MeetingServer.start();
        for (Class<?> type : new Class<?>[]{DeviceInfoConstants.class, DeviceRoomInfoConstants.class,
                DeviceLoginInfoConstance.class, ConferenceStatusInstance.class, HeartBeastInstance.class,
                LastVersionConstance.class, GlobalDatas.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * A user's tap on the middle of the view, through the window that shows it: the point must lie
     * on the screen (a dialog's window is centred, a popup's placed where the app asked).
     */
    public static void tap(View view) {
        assertTrue(view + " is not shown", view.isShown());
        View root = view.getRootView();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) root.getLayoutParams();
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        boolean centred = (window.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL;
        float screenX = x + (centred ? (screen.widthPixels - root.getWidth()) / 2 : window.x);
        centred = (window.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL;
        float screenY = y + (centred ? (screen.heightPixels - root.getHeight()) / 2 : window.y);
        assertTrue(view + " is off the screen at " + screenX + "," + screenY,
                screenX >= 0 && screenX < screen.widthPixels && screenY >= 0 && screenY < screen.heightPixels);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();   // the view posts its click
    }

    /** This TV's identity as the app sends it to the server. */
    public static String serialNumber() {
        return SystemUtils.getMacAddress(RuntimeEnvironment.getApplication());
    }

    /** This TV's device login as the app sends it. */
    public static JSONObject login() throws Exception {
        return MeetingPeer.post(MeetingServer.BASE + "/conference_api/1/device/auth", null,
                JSON.toJSONString(MeetingServer.obj("deviceName", "TV", "serialNumber", serialNumber())));
    }

    /** The room as the server holds it, asked with the app's own device token. */
    public static JSONObject serverRoom() throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url(MeetingServer.BASE + "/conference_api/1/meeting/room")
                .header("ut", DeviceLoginInfoConstance.get().getDeviceAuthorData().token).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return JSON.parseObject(response.body().string()).getJSONObject("data");
        }
    }

    /** Binds this TV to ownerAccount on the server, as the phone does after scanning its QR. */
    public static void bindDevice(String ownerAccount) throws Exception {
        unbindDevice();
        JSONObject temp = MeetingPeer.post(MeetingServer.BASE + "/user_api/1/user/fingerauth?finger=harness", null, "{}");
        MeetingServer.bindFromPhone(JSON.toJSONString(MeetingServer.obj("tag", "tvActivation", "code",
                JSON.toJSONString(MeetingServer.obj("serialNumber", serialNumber(),
                        "tempUserId", temp.getJSONObject("user").getString("id"))))), ownerAccount);
    }

    /** Makes this TV unbound on the server. */
    public static void unbindDevice() throws Exception {
        JSONObject answer = login();
        if (answer.getIntValue("code") == 0) {
            MeetingPeer.post(MeetingServer.BASE + "/conference_api/1/device/invalidate", answer.getString("token"), "{}");
        }
    }

    /** Starts the launcher as the system does and waits until the device check has answered. */
    public static ActivityController<WelcomeActivity> startLauncher() throws Exception {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        assertTrue("the launcher did not settle", idleUntil(() -> shown(activity, R.id.layout_actions)
                || shown(activity, R.id.imageview_activeqrcode) || shown(activity, R.id.layout_errorresult), 20000));
        return controller;
    }

    /** A bound TV's launcher, its meeting actions shown. */
    public static ActivityController<WelcomeActivity> startBoundLauncher() throws Exception {
        reset();
        bindDevice("13800000000");
        ActivityController<WelcomeActivity> controller = startLauncher();
        assertTrue(shown(controller.get(), R.id.layout_actions));
        return controller;
    }

    /** Waits until the given activity starts target (other intents, such as the permission request, are passed over). */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> target) throws Exception {
        Intent[] started = new Intent[1];
        idleUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        }, 20000);
        return started[0];
    }

    /** Starts MeetingActivity with the intent the launcher sent, and waits until it joined the room. */
    public static ActivityController<MeetingActivity> enterMeeting(Intent intent) throws Exception {
        ActivityController<MeetingActivity> controller = Robolectric.buildActivity(MeetingActivity.class, intent).setup();
        assertTrue("the meeting socket did not join", idleUntil(() ->
                GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().getSelfMediaUser() != null, 20000));
        return controller;
    }

    /** From the bound launcher: start a meeting with the start button, and enter it. */
    public static ActivityController<MeetingActivity> startMeetingFromLauncher() throws Exception {
        WelcomeActivity launcher = startBoundLauncher().get();
        launcher.findViewById(R.id.button_startconference).performClick();
        Intent intent = nextStarted(launcher, MeetingActivity.class);
        assertTrue("MeetingActivity was not started", intent != null);
        return enterMeeting(intent);
    }

    /** The room code of the meeting the TV is in, for a second member to join. */
    public static String roomCode() {
        return DeviceRoomInfoConstants.get().deviceRoomInfo.roomNumber;
    }

    /**
     * Another TV (serial) bound by its phone, with its meeting open (opened with room password pwd
     * unless empty); returns its room number for this TV to join by code.
     */
    public static String openRoomOfAnotherTv(String serial, String pwd) throws Exception {
        String device = JSON.toJSONString(MeetingServer.obj("deviceName", "TV " + serial, "serialNumber", serial));
        MeetingPeer.post(MeetingServer.BASE + "/conference_api/1/device/auth", null, device);
        JSONObject temp = MeetingPeer.post(MeetingServer.BASE + "/user_api/1/user/fingerauth?finger=" + serial, null, "{}");
        MeetingServer.bindFromPhone(JSON.toJSONString(MeetingServer.obj("tag", "tvActivation", "code",
                JSON.toJSONString(MeetingServer.obj("serialNumber", serial,
                        "tempUserId", temp.getJSONObject("user").getString("id"))))), "owner-" + serial);
        String token = MeetingPeer.post(MeetingServer.BASE + "/conference_api/1/device/auth", null, device).getString("token");
        return MeetingPeer.post(MeetingServer.BASE + "/conference_api/1/meeting/open"
                + (pwd.isEmpty() ? "" : "?pwd=" + pwd), token, "{}").getString("roomCode");
    }
}
