/*
 * Base for settings pages that react to external devices: each instance owns one
 * ExternalDevicesActionDetector, created with this as listener in onCreate, registered with the
 * activity in onStart and unregistered in onStop, so events reach subclasses only while started.
 */
package com.selnolix.tvapp.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.selnolix.media.ExternalDevicesActionDetector;

public abstract class SettingMediaFragment extends Fragment implements ExternalDevicesActionDetector.EDAListener {
    private ExternalDevicesActionDetector externalDevicesActionDetector;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        externalDevicesActionDetector = new ExternalDevicesActionDetector();
        externalDevicesActionDetector.addEdaListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        externalDevicesActionDetector.regist(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        externalDevicesActionDetector.unRegist();
    }

    /**
     * Subclasses receive a type code on connect; removal carries none.
     */
    public abstract void onEDIn(int type);

    public abstract void onEDOut();
}
