package com.selnolix.utils.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that a Camera2Proxy previews into: the proxy gets the surface once it exists and
 * loses it when it is destroyed.
 */
public class Camera2SurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera2Proxy cameraProxy;

    public Camera2SurfaceView(Context context) {
        this(context, null);
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraProxy = new Camera2Proxy(context);
        getHolder().addCallback(this);
    }

    public Camera2Proxy getCameraProxy() {
        return cameraProxy;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraProxy.setPreviewSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraProxy.setPreviewSurface(null);
    }
}
