/*
 * Builds the about page once per fragment instance: the view and a SettingAboutController bound to
 * it are created on the first onCreateView and returned unchanged on later calls, so init runs
 * only once.
 */
package com.selnolix.tvapp.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.controllers.SettingAboutController;

import javax.annotation.Nullable;

public class SettingAboutFragment extends Fragment {
    private SettingAboutController settingAboutController;
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_setting_about, null);
        }

        // The controller is never released here, so it stays bound to the same view for the
        // fragment's life.
        if(settingAboutController == null) {
            settingAboutController = new SettingAboutController(getActivity(),rootView);
            settingAboutController.init();
        }
        return rootView;
    }
}
