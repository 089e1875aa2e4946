package com.selnolix.tvapp.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.fragments.MainLaunchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startsWithLaunchFragmentAndClockThenShowsErrorPanelWhenServerUnreachable() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof MainLaunchFragment);
        assertTrue(text(activity, R.id.textview_hour).matches("[0-2][0-9]"));
        assertTrue(text(activity, R.id.textview_minute).matches("[0-5][0-9]"));
        assertTrue(text(activity, R.id.textview_date).matches("[0-9]{1,2}月[0-9]{1,2}日"));
        String week = text(activity, R.id.textview_week);
        assertTrue(week, Arrays.asList(activity.getResources().getStringArray(R.array.week)).contains(week));

        // No server answers at API.BASE_HOST: the device check fails and the retry panel replaces
        // the waiting one, with no meeting actions and no settings button.
        long deadline = System.currentTimeMillis() + 60000;
        while (!activity.findViewById(R.id.layout_errorresult).isShown() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.findViewById(R.id.layout_errorresult).isShown());
        assertFalse(activity.findViewById(R.id.layout_waitingresult).isShown());
        assertFalse(activity.findViewById(R.id.layout_actions).isShown());
        assertFalse(activity.findViewById(R.id.button_setting).isShown());
    }

    private static String text(WelcomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
