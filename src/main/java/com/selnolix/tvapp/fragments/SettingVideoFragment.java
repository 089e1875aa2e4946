/*
 * Video settings page built like the audio page: the view is inflated once and kept, while a
 * SettingVideoController lives from onCreateView to onDestroyView. External device events reported
 * while the fragment is started are passed to that controller.
 */
package com.selnolix.tvapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.controllers.SettingVideoController;

public class SettingVideoFragment extends SettingMediaFragment {
    private View rootView;

    private SettingVideoController settingVideoController;

    private static final String TAG = "SettingVideoFragment";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is reused across view recreation; the controller, released in onDestroyView, is
        // created and inited again.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_setting_video, null);
        }

        if(settingVideoController == null) {
            settingVideoController = new SettingVideoController(getActivity(),rootView);
            settingVideoController.init();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only logs the attach; onDetach below adds nothing to the base behaviour.
        Log.d(TAG, "onAttach:::::");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reference is cleared after release, so the next onCreateView creates and inits a new
        // controller.
        if(settingVideoController != null) {
            settingVideoController.release();
            settingVideoController = null;
        }
    }

    @Override
    public void onEDIn(int type) {
        settingVideoController.onExternalDevisAction();
    }

    @Override
    public void onEDOut() {
        settingVideoController.onExternalDevisAction();
    }
}
