/*
 * Drives the settings dialog of a bound launcher under Robolectric the way a user would: each test
 * starts the launcher, taps its setting button, and clicks through the video, audio, about,
 * upgrade, device-info and hidden-unbind pages. It then asserts on views, toasts, dialogs, started
 * intents and the server's record of the room. Fake hardware goes in before the dialog opens:
 * cameras are added to the shadow CameraManager and outputs to the shadow AudioManager. The
 * Speaker and Tone classes are hooked into the shadow AudioTrack and AudioRecord, so played and
 * recorded audio move at real-time pace. The helpers click a view and then let the main looper
 * run, so later asserts see posted work, and each test leaves its launcher in the launcher field
 * for closeLauncher to tear down.
 */
package com.selnolix.tvapp.jobs;

import static com.selnolix.tvapp.AppHarness.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.AppHarness;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.UpgradeService;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.tvapp.dialog.AboutUsDialog;
import com.selnolix.tvapp.dialog.ChangeNameDialog;
import com.selnolix.tvapp.dialog.DeviceBindingInfoDialog;
import com.selnolix.tvapp.dialog.HiddenUnbindingDialog;
import com.selnolix.tvapp.dialog.HiddenUnbindingTwiceDialog;
import com.selnolix.tvapp.dialog.SettingDialog;
import com.selnolix.tvapp.dialog.UpgradeDialog;
import com.selnolix.tvapp.dialog.UpgradingDialog;
import com.selnolix.tvapp.screen.WelcomeActivity;
import com.selnolix.utils.camera.Camera2SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


/** The settings pages as a user opens and uses them from the launcher's setting button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SettingsJobsTest {
    /**
     * The account number the binding pages and the hidden-unbind tip are expected to show for the
     * bound launcher.
     */
    private static final String OWNER = "13800000000";
    /**
     * The platform's broadcast action for a plugged USB device; the settings dialog keeps a
     * receiver for it while open, and the audio page rebuilds its mic list when it arrives.
     */
    private static final String USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings and replaced in the unbind test after the restart; stays null in a test
     * that fails before opening settings.
     */
    private ActivityController<WelcomeActivity> launcher;

    @After
    public void closeLauncher() {
        // The null check covers a test that failed before openSettings ran; pause, stop and
        // destroy run in lifecycle order so the launcher's own teardown runs.
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
    }

    @Test
    public void videoPageListsTheCamerasAndPreviewsTheChosenOne() throws Exception {
        // Two cameras, so the page must offer a choice; with a single camera the back-navigation
        // test shows the preview starting unasked.
        addCameras("0", "1");
        SettingDialog settings = openSettings();
        click(settings, R.id.button_videosetting);
        // Must follow the click that inflates the video page, since camera_view is looked up in
        // the page currently shown.
        giveSurface(settings);
        Spinner spinner = settings.findViewById(R.id.spinner_choosedevice);
        // Labels count from 1 while camera ids count from "0", so id "1" is the second entry.
        assertEquals(Arrays.asList("摄像头 (1)", "摄像头 (2)"), items(spinner));
        // the first camera becomes the target as the page opens; nothing is previewed before a choice
        assertEquals("0", DeviceInfoConstants.get().getTargetCameraId());
        assertTrue(settings.findViewById(R.id.setting_video_mask).isShown());

        // Picking the second entry must open camera "1" and hide the mask; the open is
        // asynchronous, hence the wait of up to 2 s.
        spinner.setSelection(1);
        assertTrue(idleUntil(() -> previewing(settings, "1"), 2000));
        assertEquals("1", DeviceInfoConstants.get().getTargetCameraId());
    }

    @Test
    public void audioPageTestsSpeakerAndMicAndRebuildsTheMicListOnPlugging() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Two outputs, so the output spinner below must list exactly two entries.
        shadowOf(audio).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build()));
        // The speaker listener sees every AudioTrack write and slows the writer to real time, and
        // the tone feeds every AudioRecord read; both are static hooks, so the finally block
        // removes them for later tests.
        Speaker played = new Speaker();
        ShadowAudioTrack.addAudioDataListener(played);
        ShadowAudioRecord.setSource(new Tone());
        try {
            SettingDialog settings = openSettings();
            click(settings, R.id.button_audiosetting);
            assertEquals(2, ((Spinner) settings.findViewById(R.id.spinner_audiooutput)).getCount());

            SeekBar volume = settings.findViewById(R.id.seekbar_speaker);
            // A tap at 10/max of the track must set the bar to 10, which the page must pass on as
            // the music stream volume.
            touch(volume, 10f / volume.getMax());
            assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            click(settings, R.id.button_outputcheck);
            assertTrue(settings.findViewById(R.id.button_stopoutputcheck).isShown());
            ProgressBar speaker = settings.findViewById(R.id.progress_speaker);
            // ticking advances the looper clock so the level bar's polling runs; the output check
            // must raise the bar within 3 s.
            assertTrue("speaker level", ticking(() -> speaker.getProgress() > 0, 3000));
            byte[] asset;
            // The first 4096 bytes of the asset the output check plays; a single read must fill
            // the whole buffer.
            try (InputStream in = app.getAssets().open("audio/output.pcm")) {
                asset = new byte[4096];
                assertEquals(asset.length, in.read(asset));
            }
            // The speaker keeps the start of what was written, so the app must play the asset from
            // its first byte unchanged.
            assertArrayEquals(asset, played.first(asset.length));
            click(settings, R.id.button_stopoutputcheck);
            // Stopping resets the level bar at once, without waiting for another poll.
            assertEquals(0, speaker.getProgress());

            Spinner mics = settings.findViewById(R.id.spinner_audioinput);
            assertEquals(Arrays.asList("默认麦克风", "关闭"), items(mics));
            click(settings, R.id.button_checkmic);
            ProgressBar mic = settings.findViewById(R.id.progress_mic);
            assertTrue("mic level", ticking(() -> mic.getProgress() > 0, 3000));
            click(settings, R.id.button_stopcheckmic);
            // The mic bar must fall back to 0 within 1 s of stopping.
            assertTrue(ticking(() -> mic.getProgress() == 0, 1000));

            // Selecting the second entry hides both mic check buttons; the short idle lets the
            // selection listener run.
            mics.setSelection(1);
            idleUntil(() -> false, 100);
            assertFalse(settings.findViewById(R.id.button_checkmic).isShown());
            assertFalse(settings.findViewById(R.id.button_stopcheckmic).isShown());
            // a plugged USB device rebuilds the list, which starts again from the default mic
            Object oldList = mics.getAdapter();
            launcher.get().sendBroadcast(new Intent(USB_ATTACHED));
            // The adapter is compared by identity, so a new adapter object proves the list was
            // rebuilt rather than refreshed in place.
            assertTrue(idleUntil(() -> mics.getAdapter() != oldList, 2000));
            // After the rebuild the default mic is selected again, so its check button comes back.
            assertTrue(idleUntil(() -> settings.findViewById(R.id.button_checkmic).isShown(), 2000));
            assertEquals("默认麦克风", mics.getSelectedItem());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void aboutPageShowsLicenceDeviceAndVersion() throws Exception {
        // With no newer release found, the update row shows the app's own version and the update
        // icon stays hidden.
        UpgradeService.release();
        SettingDialog settings = openSettings();
        click(settings, R.id.button_about);
        // The server's room record is the source for the name, number, seat count and expiry shown
        // on the page.
        JSONObject room = AppHarness.serverRoom();
        assertEquals("专业版", text(settings, R.id.textview_policyType));
        assertEquals("1.0.1", text(settings, R.id.textview_softwareversion));
        assertEquals(room.getString("username"), text(settings, R.id.textview_terminalname));
        assertEquals(room.getString("roomNumber"), text(settings, R.id.textview_terminalnumber));
        assertEquals(room.getIntValue("maxPoints") + "人", text(settings, R.id.textview_maxPoint));
        // The expiry is the room's millisecond timestamp formatted as year.month.day in the local
        // time zone, followed by the expiry suffix.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(room.getLongValue("expireTime")) + "到期",
                text(settings, R.id.textview_authortime));
        assertEquals("1.0.1", text(settings, R.id.textview_softwareupdate));
        assertFalse(settings.findViewById(R.id.update_icon).isShown());
    }

    @Test
    public void checkForUpgradeDownloadsTheNewerReleaseWithProgressAndRequestsItsInstall() throws Exception {
        AppHarness.reset();
        // a second of download at the stand-in's pace, so the progress between 0% and 100% is seen
        byte[] apk = release(160 * 1024);
        // more parts than the app's own "1.0.1"
        MeetingServer.publishRelease("1.0.1.1", apk);
        UpgradeService.release();
        // Returns once the upgrade offer is up; the about page must then show the new-version text
        // and the update icon.
        SettingDialog settings = checkForUpgrade();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.0.1.1", text(upgrade, R.id.textview_title));
        assertEquals("发现新版本", text(settings, R.id.textview_softwareupdate));
        assertTrue(settings.findViewById(R.id.update_icon).isShown());

        // Accepting closes the offer and opens the progress dialog in its place.
        click(upgrade, R.id.button_sureupdate);
        assertFalse(upgrade.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradingDialog);
        Dialog upgrading = ShadowDialog.getLatestDialog();
        List<String> progress = new ArrayList<>();
        List<Intent> installs = new ArrayList<>();
        // Each poll records the progress text only when it differs from the last one recorded, so
        // 0%, 0%, 37%, 100% is kept as [0%, 37%, 100%]; polling stops once an install intent is
        // seen.
        assertTrue(idleUntil(() -> {
            String shown = text(upgrading, R.id.textview_progress);
            if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(shown)) {
                progress.add(shown);
            }
            collectInstalls(installs);
            return !installs.isEmpty();
        }, 10000));
        // At least one value strictly between 0% and 100% must have been shown; the whole list
        // serves as the failure message.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> !p.equals("0%") && !p.equals("100%")));
        // A further 300 ms catches any second install request, so exactly one must be made.
        idleUntil(() -> false, 300);
        collectInstalls(installs);
        assertEquals(1, installs.size());
        assertFalse(upgrading.isShowing());
        Intent install = installs.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed out through the app's FileProvider under the external-storage root,
        // named after the version, with read permission granted to the installer.
        assertEquals("content://com.selnolix.tvapp.fileprovider/external/tvapp-1.0.1.1.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved file must match the published bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "tvapp-1.0.1.1.apk").toPath()));
    }

    @Test
    public void aForcedUpgradeCannotBeDeclinedOrCancelled() throws Exception {
        AppHarness.reset();
        // The third argument marks the release as forced; at 1 MB the download is still running
        // while the progress dialog is checked.
        MeetingServer.publishRelease("1.0.3", release(1024 * 1024), true);
        UpgradeService.release();
        try {
            checkForUpgrade();
            Dialog upgrade = ShadowDialog.getLatestDialog();
            assertEquals("发现新版本 1.0.3", text(upgrade, R.id.textview_title));
            // A forced offer hides its cancel button.
            assertFalse(upgrade.findViewById(R.id.button_cancelupdate).isShown());
            click(upgrade, R.id.button_sureupdate);
            Dialog upgrading = ShadowDialog.getLatestDialog();
            assertTrue(upgrading instanceof UpgradingDialog);
            // Waiting for progress past 0% puts the dialog in its downloading state before its
            // cancel view is checked.
            assertTrue(idleUntil(() -> !text(upgrading, R.id.textview_progress).equals("0%"), 5000));
            assertFalse(upgrading.findViewById(R.id.cancle).isShown());
        } finally {
            UpgradeService.release();   // the app quits once a forced release is downloaded: stop before that
        }
    }

    @Test
    public void checkForUpgradeWithoutANewerReleaseSaysAlreadyNew() throws Exception {
        AppHarness.reset();
        // The same version as the app's 1.0.1, so no newer release is found.
        MeetingServer.publishRelease("1.0.1", release(1024));
        UpgradeService.release();
        SettingDialog settings = openSettings();
        click(settings, R.id.button_about);
        click(settings, R.id.button_checkupdate);
        assertTrue(idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Only a toast appears; the latest dialog can be the settings dialog but never an upgrade
        // offer.
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
    }

    @Test
    public void cancellingTheDownloadDeletesTheFile() throws Exception {
        AppHarness.reset();
        // 160 KB, so the download lasts long enough to be cancelled midway.
        MeetingServer.publishRelease("1.0.2", release(160 * 1024));
        UpgradeService.release();
        checkForUpgrade();
        click(ShadowDialog.getLatestDialog(), R.id.button_sureupdate);
        Dialog upgrading = ShadowDialog.getLatestDialog();
        File file = new File(Environment.getExternalStorageDirectory(), "tvapp-1.0.2.apk");
        // Progress past 0% means the file is partly written when the cancel comes.
        assertTrue(idleUntil(() -> !text(upgrading, R.id.textview_progress).equals("0%"), 5000));
        assertTrue(file.exists());
        // Cancelling closes the dialog and removes the partial file before the click returns.
        click(upgrading, R.id.cancle);
        assertFalse(upgrading.isShowing());
        assertFalse(file.exists());
        // the download stops: no file comes back and no install is asked for
        List<Intent> installs = new ArrayList<>();
        // 1.5 s gives any late download write time to show up.
        idleUntil(() -> false, 1500);
        collectInstalls(installs);
        assertFalse(file.exists());
        assertTrue(installs.isEmpty());
    }

    @Test
    public void aboutUsOpensItsDialog() throws Exception {
        SettingDialog settings = openSettings();
        click(settings, R.id.button_about);
        click(settings, R.id.button_about_us);
        Dialog aboutUs = ShadowDialog.getLatestDialog();
        assertTrue(aboutUs instanceof AboutUsDialog);
        assertTrue(aboutUs.isShowing());
        click(aboutUs, R.id.button_about_us_close);
        assertFalse(aboutUs.isShowing());
    }

    @Test
    public void deviceInfoShowsBindingAndRenamesTheDevice() throws Exception {
        SettingDialog settings = openSettings();
        click(settings, R.id.button_about);
        // The binding dialog shows the owner's account, and the device serial under the
        // mac_address id.
        click(settings, R.id.button_device_binding_info);
        Dialog bindingDialog = ShadowDialog.getLatestDialog();
        assertTrue(bindingDialog instanceof DeviceBindingInfoDialog);
        assertEquals(OWNER, text(bindingDialog, R.id.device_binding_number_info));
        assertEquals(AppHarness.serialNumber(), text(bindingDialog, R.id.mac_address));
        // Dismissed directly, not by a button, to return to the about page.
        bindingDialog.dismiss();

        // The device-info page shows the room's name and number from the server record and a bound
        // status.
        click(settings, R.id.tv_device_info);
        JSONObject room = AppHarness.serverRoom();
        assertEquals(room.getString("username"), text(settings, R.id.textview_ternimalname));
        assertEquals(room.getString("roomNumber"), text(settings, R.id.textview_ternimalnumber));
        assertEquals("已绑定", text(settings, R.id.textview_device_binding_info));
        // The binding-info subpage repeats the account and the serial; back returns to device
        // info.
        click(settings, R.id.button_binding_info);
        assertEquals(OWNER, text(settings, R.id.tv_account_num));
        assertEquals(AppHarness.serialNumber(), text(settings, R.id.mac_address));
        click(settings, R.id.button_back);

        click(settings, R.id.change_terminal_name);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertTrue(rename instanceof ChangeNameDialog);
        // An empty name is refused with a prompt toast, and the dialog stays open.
        click(rename, R.id.button_surechange);
        assertEquals("请输入新的终端名称", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        ((EditText) rename.findViewById(R.id.edit_change_name)).setText("一号会议室");
        // A non-empty name closes the dialog and is sent to the server; on success the page and
        // the server's room name both change.
        click(rename, R.id.button_surechange);
        assertFalse(rename.isShowing());
        assertTrue(idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("一号会议室", text(settings, R.id.textview_ternimalname));
        assertEquals("一号会议室", AppHarness.serverRoom().getString("username"));
    }

    @Test
    public void hiddenUnbindAfterEightTapsUnbindsAndRestartsTheAppUnbound() throws Exception {
        SettingDialog settings = openDeviceInfo();
        // The eighth tap opens the first confirmation, whose tip names the bound account.
        HiddenUnbindingDialog first = tapHiddenEightTimes(settings);
        assertTrue(text(first, R.id.hidden_unbunding_tips).contains(OWNER));
        click(first, R.id.hidden_unbunding_ensure);
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof HiddenUnbindingTwiceDialog);
        // Cleared so the kill checked below comes from this unbind.
        ShadowProcess.clearKilledProcesses();
        click(second, R.id.hidden_unbunding_ensure_twice);

        // The restart of WelcomeActivity is read from the activities the launcher started.
        Intent restart = AppHarness.nextStarted(launcher.get(), WelcomeActivity.class);
        assertNotNull("the app did not restart itself", restart);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        // the kill follows the restart on the response's thread
        assertTrue(idleUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 2000));
        // The same login check that returns code 0 after a cancelled unbind returns 400001 here.
        assertEquals(400001, AppHarness.login().getIntValue("code"));
        // the new process starts unbound: the launcher asks to be activated by QR
        launcher.pause().stop().destroy();
        AppHarness.reset();
        launcher = AppHarness.startLauncher();
        assertTrue(AppHarness.shown(launcher.get(), R.id.imageview_activeqrcode));
    }

    @Test
    public void cancellingTheHiddenUnbindDoesNothing() throws Exception {
        SettingDialog settings = openDeviceInfo();
        HiddenUnbindingDialog first = tapHiddenEightTimes(settings);
        click(first, R.id.hidden_unbunding_ensure);
        Dialog second = ShadowDialog.getLatestDialog();
        // Reset so the toast count below covers only what the cancels cause.
        ShadowToast.reset();
        // The second dialog is cancelled first, then the first, which is still open beneath it.
        click(second, R.id.hidden_unbunding_cancel_twice);
        click(first, R.id.hidden_unbunding_cancel);
        idleUntil(() -> false, 300);
        assertFalse(second.isShowing());
        assertFalse(first.isShowing());
        // No toast and a login code of 0 show that nothing was unbound.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, AppHarness.login().getIntValue("code"));
    }

    @Test
    public void backNavigationAndClosingReleaseCameraPlayerRecorderAndUsbReceiver() throws Exception {
        addCameras("0");
        Speaker played = new Speaker();
        ShadowAudioTrack.addAudioDataListener(played);
        Tone tone = new Tone();
        ShadowAudioRecord.setSource(tone);
        try {
            SettingDialog settings = openSettings();
            // The USB receiver is registered while the dialog is open; the last step checks it is
            // gone once the dialog closes.
            assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(USB_ATTACHED)));
            click(settings, R.id.button_videosetting);
            giveSurface(settings);
            // a single camera is previewed without a choice
            assertTrue(idleUntil(() -> previewing(settings, "0"), 2000));
            // Kept before leaving the page, since back must close this very device.
            CameraDevice camera = openedCamera();
            click(settings, R.id.button_back);
            // Back returns to the main settings page, where the video button exists again.
            assertNotNull(settings.findViewById(R.id.button_videosetting));
            assertTrue(closed(camera));

            click(settings, R.id.button_audiosetting);
            click(settings, R.id.button_outputcheck);
            // The speaker listener stores the track on its first write, which shows playback has
            // started.
            assertTrue(idleUntil(() -> played.track != null, 2000));
            AudioTrack track = played.track;
            click(settings, R.id.button_back);
            // Back must release the track, which leaves it uninitialised.
            assertTrue(idleUntil(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED, 2000));

            click(settings, R.id.button_audiosetting);
            click(settings, R.id.button_checkmic);
            // A read of the tone shows recording has started.
            assertTrue(idleUntil(() -> tone.reads.get() > 0, 2000));
            click(settings, R.id.button_back);
            int reads = tone.reads.get();
            idleUntil(() -> false, 300);
            // After back, at most one more read may finish: one already running on the recording
            // thread when back was clicked.
            assertTrue(tone.reads.get() <= reads + 1);

            // Back steps up one level at a time: binding info to device info, device info to
            // about, about to the main page, and from the main page it closes the dialog.
            click(settings, R.id.button_about);
            click(settings, R.id.tv_device_info);
            click(settings, R.id.button_binding_info);
            click(settings, R.id.button_back);
            assertNotNull(settings.findViewById(R.id.hidden_unbunding));
            click(settings, R.id.button_back);
            assertNotNull(settings.findViewById(R.id.button_checkupdate));
            click(settings, R.id.button_back);
            assertNotNull(settings.findViewById(R.id.button_about));
            click(settings, R.id.button_back);
            assertFalse(settings.isShowing());
            assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(USB_ATTACHED)));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
            ShadowAudioRecord.clearSource();
        }
    }

    // ------------------------------------------------------------------------------------------

    private SettingDialog openSettings() throws Exception {
        // Each call starts a new bound launcher and stores it in the field for closeLauncher.
        launcher = AppHarness.startBoundLauncher();
        launcher.get().findViewById(R.id.button_setting).performClick();
        // The dialog shows through posted work, so the click is followed by a wait of up to 2 s.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog, 2000));
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The about page's upgrade check, from the launcher's settings; returns once the upgrade dialog shows. */
    private SettingDialog checkForUpgrade() throws Exception {
        SettingDialog settings = openSettings();
        click(settings, R.id.button_about);
        click(settings, R.id.button_checkupdate);
        // The server check is asynchronous; up to 5 s are allowed for the offer to appear.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog, 5000));
        return settings;
    }

    /**
     * Leads to the device-info page under about, where the hidden unbind view lives.
     */
    private SettingDialog openDeviceInfo() throws Exception {
        SettingDialog settings = openSettings();
        click(settings, R.id.button_about);
        click(settings, R.id.tv_device_info);
        return settings;
    }

    private static HiddenUnbindingDialog tapHiddenEightTimes(SettingDialog settings) throws Exception {
        View hidden = settings.findViewById(R.id.hidden_unbunding);
        // Seven plain clicks, without idling, must not open the dialog; the eighth goes through
        // click, which also idles so the dialog can show.
        for (int i = 0; i < 7; i++) {
            hidden.performClick();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof HiddenUnbindingDialog);
        click(settings, R.id.hidden_unbunding);
        assertTrue(ShadowDialog.getLatestDialog() instanceof HiddenUnbindingDialog);
        return (HiddenUnbindingDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) throws Exception {
        // performClick returns false when the view has no click listener, so an unwired view fails
        // here; the 60 ms idle lets work posted by the click run before the next assert.
        assertTrue(dialog.findViewById(id).performClick());
        idleUntil(() -> false, 60);
    }

    /** Idles the main looper while its clock follows real time (the level bars poll every 20 ms). */
    private static boolean ticking(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        // Each poll moves the looper clock 20 ms, one polling period of the level bars, before
        // checking the condition.
        return idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, millis);
    }

    private static String text(Dialog dialog, int id) {
        // Fails with a ClassCastException if the id is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // Each entry's toString, in adapter order, so the list compares directly with expected
        // labels.
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** A user's tap on the bar at this fraction of its length. */
    private static void touch(SeekBar bar, float fraction) throws Exception {
        // x is measured from the left padding across the track only: a 400-wide bar with 16
        // padding each side and fraction 0.5 gives x = 16 + 0.5 * 368 = 200.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart in event time, make a tap at the bar's
        // vertical middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idleUntil(() -> false, 60);
    }

    private void addCameras(String... ids) {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (String id : ids) {
            // Default characteristics are enough, since these tests look only at the ids.
            shadowOf(cameras).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
    }

    /** What the window system does once the camera view is on screen: it gets its surface. */
    private static void giveSurface(SettingDialog settings) {
        Camera2SurfaceView view = settings.findViewById(R.id.camera_view);
        // The holder below returns this same surface each time getSurface is called.
        Surface surface = new Surface(new SurfaceTexture(0));
        view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
    }

    /** The mask is off and the camera last opened on the device is this one, still open. */
    private static boolean previewing(SettingDialog settings, String id) {
        CameraDevice device = openedCamera();
        return !settings.findViewById(R.id.setting_video_mask).isShown() && device != null
                && id.equals(device.getId()) && !closed(device);
    }

    private static CameraDevice openedCamera() {
        // ShadowCameraManager keeps the last device it opened in a private static field read by
        // reflection; previewing checks it for null before use.
        return ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
    }

    private static boolean closed(CameraDevice camera) {
        try {
            // A closed CameraDevice throws IllegalStateException when asked for a request, so
            // success means still open; a CameraAccessException is also counted as closed.
            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            return false;
        } catch (IllegalStateException | android.hardware.camera2.CameraAccessException e) {
            return true;
        }
    }

    private void collectInstalls(List<Intent> installs) {
        Intent intent;
        // Drains the whole queue of started activities; intents other than ACTION_VIEW are
        // dropped, so a later call cannot see them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                installs.add(intent);
            }
        }
    }

    private static byte[] release(int size) {
        byte[] apk = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i*31 plus i/251, cut to 8 bits: i=1 gives 31, i=251 gives 7781+1=7782,
            // which is 102 mod 256. The i/251 term keeps the pattern from repeating every 256
            // bytes, so a chunk saved at a wrong offset breaks the later byte compare.
            apk[i] = (byte) (i * 31 + i / 251);
        }
        return apk;
    }


    /** Real time passing on a device's audio thread (Robolectric's SystemClock is a test clock). */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** The speaker: takes what the app writes at 48 kHz 16-bit mono's pace, and keeps its start. */
    private static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * volatile because the audio thread writes it while the test thread polls it.
         */
        volatile AudioTrack track;
        /**
         * Guarded by synchronizing on itself, as writes and reads come from different threads.
         */
        private final java.io.ByteArrayOutputStream start = new java.io.ByteArrayOutputStream();

        @Override
        public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, android.media.AudioFormat format) {
            track = audioTrack;
            synchronized (start) {
                // The size is checked before each write, so the stored start can pass 64 KB by at
                // most one chunk; later data is only paced.
                if (start.size() < 65536) {
                    start.write(data, 0, data.length);
                }
            }
            // 48 kHz 16-bit mono is 96000 bytes per second, so a 4800-byte write sleeps 50 ms.
            pause(data.length * 1000L / 96000);
        }

        byte[] first(int length) {
            synchronized (start) {
                // Arrays.copyOf pads with zeros when fewer bytes were written than asked for, so a
                // short play fails the compare instead of throwing.
                return Arrays.copyOf(start.toByteArray(), length);
            }
        }
    }

    /** The microphone: a 440 Hz tone, delivered at the recording's pace. */
    private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts reads so tests can see recording start and stop.
         */
        final AtomicInteger reads = new AtomicInteger();

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++) {
                // Amplitude 3000 of the 16-bit range; sample i sits at i/48000 s, so one 440 Hz
                // period spans about 109 samples, and the phase starts again at 0 with each read.
                audioData[offsetInShorts + i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
            }
            reads.incrementAndGet();
            // One short is one sample at 48 kHz, so 960 shorts sleep 20 ms; the floor of 1 ms
            // keeps a tiny read from returning with no pause.
            pause(Math.max(1, sizeInShorts * 1000L / 48000));
            // Always reports the whole request as read.
            return sizeInShorts;
        }
    }
}
