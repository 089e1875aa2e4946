/*
 * Audio settings page: a SettingAudioController is built on the first onCreateView after creation
 * or after onDestroyView, released in onDestroyView, and told about external device changes that
 * SettingMediaFragment reports while the fragment is started. The inflated view itself is kept for
 * reuse.
 */
package com.selnolix.tvapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.controllers.SettingAudioController;
import com.selnolix.utils.ToastUtils;

public class SettingAudioFragment extends SettingMediaFragment {
    private View rootView;
    private SettingAudioController settingAudioController;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_setting_audio, null);
        }

        if(settingAudioController == null) {
            settingAudioController = new SettingAudioController(getActivity(),rootView);
            settingAudioController.init();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reference is cleared after release, so a later onCreateView creates and inits a
        // new controller.
        if(settingAudioController != null) {
            settingAudioController.release();
            settingAudioController = null;
        }
    }

    @Override
    public void onEDIn(int type) {
        ToastUtils.get().showToast("外设已经连接",getActivity());
        if(settingAudioController != null) {
            if(type == 0 || type == 2) {
                settingAudioController.onExternalDevisAction();
            }
        }
    }

    @Override
    public void onEDOut() {
        // Removal refreshes the controller whatever kind of device left.
        ToastUtils.get().showToast("外设已经移除",getActivity());
        if(settingAudioController != null) {
            settingAudioController.onExternalDevisAction();
        }
    }
}
