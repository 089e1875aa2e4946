/*
 * Lists the cameras reported by the preview view's Camera2Proxy in a spinner and keeps
 * DeviceInfoConstants' target camera id in step with what is previewed. init must run first: it
 * fetches the proxy from the surface view, builds one CameraItem per camera id and records the
 * first id as the target. It then wires the spinner so that a selection switches the proxy, starts
 * its preview and stores the new id. release stops the preview and frees the camera through that
 * same proxy, and does nothing if init never ran.
 */
package com.selnolix.tvapp.controllers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.utils.camera.Camera2Proxy;
import com.selnolix.utils.camera.Camera2SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.CameraVideoCapturer;

/**
 * Controller for the video settings page. It lists the proxy's cameras in a spinner and switches
 * the preview when the user picks one; a single camera is previewed at once.
 */
public class SettingVideoController implements ISettingContorller {
    private static final String TAG = "SettingVideoController";

    private Context activity;
    private Camera2SurfaceView mCameraView;
    private Camera2Proxy mCameraProxy;

    private View rootView;
    private View maskView;

    /**
     * Raw ids from the proxy, kept in the same order as list, so spinner position i maps to
     * cameraIds[i].
     */
    private String[] cameraIds;
    private List<CameraItem> list;
    private ArrayAdapter<CameraItem> adapter;
    private Spinner spinnerVideoDeviceChoose;

    public SettingVideoController(Context activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void init() {
        mCameraView = (Camera2SurfaceView) rootView.findViewById(R.id.camera_view);
        // Draws the camera surface above the other views of the window.
        mCameraView.setZOrderOnTop(true);
        maskView = rootView.findViewById(R.id.setting_video_mask);

        //create proxy
        mCameraProxy = mCameraView.getCameraProxy();

        //load camera id and create spinner
        cameraIds = mCameraProxy.getCameraNames();
        // Each id must parse as an integer, since CameraItem(String) builds its label from
        // Integer.valueOf; a non-numeric id throws here.
        list = new ArrayList<>();
        for (int i = 0; i < cameraIds.length; i++) {
            list.add(new CameraItem(cameraIds[i]));
        }

        //default camera
        if (list.size() > 0) {
            // Sets a target before any selection, because with several cameras the spinner's
            // automatic first selection is ignored; with no cameras the stored target is left
            // unchanged.
            DeviceInfoConstants.get().setTargetCameraId(list.get(0).id);
        }

        //spinner
        spinnerVideoDeviceChoose = (Spinner) rootView.findViewById(R.id.spinner_choosedevice);
        spinnerVideoDeviceChoose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // the first selection is fired by the spinner itself when the adapter is set; a single
            // camera, which the user can't choose again, is previewed from it
            private boolean isFirst = list.size() > 1;
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, " choose onItemSelected:" + position);
                CameraItem item = (CameraItem) parent.getSelectedItem();
                // With more than one camera the automatic first selection is skipped, so the mask
                // stays visible and no camera is opened until the user chooses.
                if (!isFirst) {
                    maskView.setVisibility(View.GONE);
                    // The proxy is switched before the preview starts, and the target id is stored
                    // only after both calls return.
                    mCameraProxy.switchCamera(item.id);
                    mCameraProxy.startPreview();
                    DeviceInfoConstants.get().setTargetCameraId(item.id);
                } else {
                    isFirst = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Drop-down width and vertical offset come from dimension resources, converted to whole
        // pixels.
        spinnerVideoDeviceChoose.setDropDownWidth(this.activity.getResources().
                getDimensionPixelOffset(R.dimen.videosetting_spinneritem_width));
        spinnerVideoDeviceChoose.setDropDownVerticalOffset(this.activity.getResources().
                getDimensionPixelOffset(R.dimen.videosetting_spinneritem_margintop));
        adapter = new ArrayAdapter<>(this.activity,
                android.R.layout.simple_spinner_item, list);
        // The listener was attached above, before the adapter, so it also receives the spinner's
        // initial selection.
        spinnerVideoDeviceChoose.setAdapter(adapter);

    }

    @Override
    public void onExternalDevisAction() {
    }

    @Override
    public void release() {
        // Stop preview comes before releasing the camera, and any exception from either call is
        // logged and swallowed so teardown never throws.
        try {
            if (mCameraProxy != null) {
                mCameraProxy.stopPreview();
                mCameraProxy.releaseCamera();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spinner entry; ArrayAdapter shows toString(), so name is the visible label while id is what
     * gets passed to the proxy.
     */
    private class CameraItem {
        String id;
        String name;

        public CameraItem(String id,String name) {
            this.id = id;
            this.name =name;
        }

        public CameraItem(String id) {
            this.id = id;
            // Label numbers cameras from one, e.g. id "0" becomes "摄像头 (1)" and id "2" becomes
            // "摄像头 (3)".
            this.name = "摄像头 ("+(Integer.valueOf(id)+1)+")";
        }

        public boolean isForbidden() {
            // True for a null or empty id.
            return id == null || "".equals(id);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * WebRTC camera event callbacks that only log; onCameraFreezed ignores its argument.
     */
    private class LocalCameraOpenHandler implements CameraVideoCapturer.CameraEventsHandler{
        @Override
        public void onCameraError(String s) {
            Log.e(TAG,"onCameraError:::::::::");
        }

        @Override
        public void onCameraDisconnected() {
            Log.e(TAG,"onCameraDisconnected:::::::::");
        }

        @Override
        public void onCameraFreezed(String s) {

        }

        @Override
        public void onCameraOpening(String s) {
            Log.e(TAG,"onCameraOpening:::::::::");
        }

        @Override
        public void onFirstFrameAvailable() {
            Log.e(TAG,"onFirstFrameAvailable:::::::::");
        }

        @Override
        public void onCameraClosed() {
            Log.e(TAG,"onCameraClosed:::::::::");
        }
    }
}
