package com.selnolix.tvapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.screen.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not a test: starts the stand-in meeting server, runs WelcomeActivity
 * under Robolectric on a TV-sized screen against it, lets it settle, prints the visible texts and
 * which launcher panels are shown, and writes the screen to target/welcome.png. Its name keeps it
 * out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LaunchWelcome {
    /**
     * Each panel is reported by its resource entry name as shown or hidden, whether or not the
     * launcher settled.
     */
    private static final int[] PANELS = {R.id.layout_actions, R.id.layout_activedevice, R.id.layout_waitingresult,
            R.id.layout_errorresult, R.id.active_tip, R.id.imageview_activeqrcode, R.id.download_layout,
            R.id.textview_ternimalnumber, R.id.button_setting};

    @Test
    public void run() throws Exception {
        MeetingServer.start();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The wait comes from the settle.ms system property, and is 20000 ms when that property is
        // unset.
        long settleMs = Long.getLong("settle.ms", 20000);
        long deadline = System.currentTimeMillis() + settleMs;
        // Settled: the device check has answered (error panel, QR code or the meeting actions).
        while (System.currentTimeMillis() < deadline && !(shown(activity, R.id.layout_errorresult)
                || shown(activity, R.id.imageview_activeqrcode) || shown(activity, R.id.layout_actions))) {
            // Idling runs posted main-thread work, and the sleep gives the server's replies time
            // to arrive on other threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the loop runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("== Visible texts ==");
        System.out.print(texts);
        System.out.println("== Panels ==");
        for (int id : PANELS) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (shown(activity, id) ? "shown" : "hidden"));
        }

        // Drawn at the decor's laid-out size, and native graphics mode makes the draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/welcome.png");
        // Creates target/ relative to the working directory when it does not exist yet.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== Screenshot: " + out.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") ==");
    }

    private static boolean shown(WelcomeActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group is skipped
        // together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
