/*
 * A local stream whose video comes from the device screen through ScreenCapturerAndroid. The
 * MediaProjection permission result intent must be given through setScreenCaptureIntent before the
 * capturer is created, because createVideoCapture passes the intent to the capturer's constructor.
 */
package com.selnolix.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.RequiresApi;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

public class WebRTCScreenCaptureLocalMediaStream extends WebRTCLocalMediaStream {
    private Intent screenCaptureIntent = null;
    private ScreenCaptureCallback screenCaptureCallback = new ScreenCaptureCallback();

    public WebRTCScreenCaptureLocalMediaStream(PeerConnectionFactory factory) {
        super(true,false,factory);
    }

    public void setScreenCaptureIntent(Intent screenCaptureIntent) {
        this.screenCaptureIntent = screenCaptureIntent;
    }

    @Override
    protected VideoCapturer createVideoCapture() {
        return new ScreenCapturerAndroid(screenCaptureIntent, screenCaptureCallback);
    }

    /**
     * The callback overrides nothing, so projection events get the default
     * MediaProjection.Callback behaviour. MediaProjection only exists from Lollipop on, which is
     * why the API annotation is needed.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static class ScreenCaptureCallback extends MediaProjection.Callback {

    }

}
