/*
 * At process start, initialises WebRTC's peer connection factory, stores the application context
 * globally, picks a default camera, sets logging from the build's DEBUG flag and installs the
 * exception catcher.
 */
package com.selnolix.tvapp;

import android.app.Application;

import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.utils.ExceptionCatcher;
import com.selnolix.utils.Log;
import com.selnolix.webrtc.CameraUtils;
import com.selnolix.whiteboard.remote.GlobalDatas;

import org.webrtc.PeerConnectionFactory;

public class SelnolixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).setEnableInternalTracer(false).createInitializationOptions());
        GlobalDatas.getInstance().applicationContext = this;
        // The first camera name becomes the target camera, or null when getCameraNames returns
        // null or an empty array.
        DeviceInfoConstants.get().setTargetCameraId(CameraUtils.getCameraNames(this) != null && CameraUtils.getCameraNames(this).length != 0 ? CameraUtils.getCameraNames(this)[0] : null);

        Log.openLog(BuildConfig.DEBUG);
        ExceptionCatcher.getInstance().init(this);
    }
}
