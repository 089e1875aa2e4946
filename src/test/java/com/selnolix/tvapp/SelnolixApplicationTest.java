/*
 * Checks that the application picks the first camera the camera service lists as its target camera
 * id.
 */
package com.selnolix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.selnolix.tvapp.constans.DeviceInfoConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class SelnolixApplicationTest {

    @Test
    public void startsWithTheFirstCameraAsTarget() {
        SelnolixApplication app = (SelnolixApplication) RuntimeEnvironment.getApplication();
        // No camera exists when Robolectric creates the app, so no target is set yet.
        assertNull(DeviceInfoConstants.get().getTargetCameraId());

        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("7", characteristics);
        // onCreate runs again by hand, now with camera "7" registered, and takes that camera as
        // the target.
        app.onCreate();
        assertEquals("7", DeviceInfoConstants.get().getTargetCameraId());
    }
}
