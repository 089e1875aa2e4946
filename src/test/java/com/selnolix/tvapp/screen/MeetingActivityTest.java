/*
 * Launching MeetingActivity with a room code while the shared conference holds no room data sends
 * the user back to WelcomeActivity with a launcher main intent and finishes the meeting screen.
 */
package com.selnolix.tvapp.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selnolix.whiteboard.remote.GlobalDatas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeetingActivityTest {

    @Test
    public void withoutRoomDataGoesBackToTheLauncher() {
        // Clearing the shared room data is the condition under test; a room code alone is not
        // enough.
        GlobalDatas.getInstance().conference.openRoomData = null;
        MeetingActivity activity = Robolectric.buildActivity(MeetingActivity.class,
                new Intent().putExtra("roomCode", "123456")).setup().get();

        // Reads the intent the activity started during setup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }
}
