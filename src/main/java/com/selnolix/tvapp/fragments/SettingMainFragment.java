/*
 * Settings main page that, unlike the other settings fragments here, inflates a new view and
 * builds and inits a new SettingMainController on every onCreateView, keeping only the latest in
 * its fields.
 */
package com.selnolix.tvapp.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.controllers.SettingMainController;

public class SettingMainFragment extends Fragment {
    private View rootView;

    private SettingMainController settingMainController;
    private static final String TAG = "SettingMainFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Logged with the class tag so each view creation can be followed in logcat.
        Log.d(TAG, "onCreateView::::::::");
        rootView = inflater.inflate(R.layout.fragment_setting_main, null);
        settingMainController = new SettingMainController(getActivity(), rootView);
        settingMainController.init();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only logs; the controller is left as it is.
        Log.d(TAG, "onDetach::::::::");
    }
}
