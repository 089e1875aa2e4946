package com.selnolix.tvapp.screen;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.dialog.SettingDialog;
import com.selnolix.tvapp.fragments.MainLaunchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: hosts MainLaunchFragment (clock, device activation, start/join) in
 * R.id.fragment_content on the platform FragmentManager, holds the terminal number and the
 * settings button that the fragment looks up, and tells the fragment about network changes.
 */
public class WelcomeActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private MainLaunchFragment mainLaunchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        if (savedInstanceState == null) {
            mainLaunchFragment = new MainLaunchFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_content, mainLaunchFragment)
                    .commit();
        } else {
            // Restored by the FragmentManager together with the activity.
            mainLaunchFragment = (MainLaunchFragment) getFragmentManager().findFragmentById(R.id.fragment_content);
        }

        findViewById(R.id.button_setting).setOnClickListener(v -> {
            SettingDialog settingDialog = new SettingDialog(this);
            settingDialog.setIsFullScreen(true);
            settingDialog.show();
        });

        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        requestMissingPermissions();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(netReceiver);
        super.onDestroy();
    }

    private void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast delivered on registration reports the state the fragment starts
            // from, so only later changes are passed on.
            if (isInitialStickyBroadcast() || mainLaunchFragment == null || mainLaunchFragment.getActivity() == null) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();
            mainLaunchFragment.onNetConnect(connected);
            if (connected) {
                // Connected to a network is not the same as reaching the server: the ping shows
                // the error panel if the server stays out of reach.
                mainLaunchFragment.detectNet();
            }
        }
    };
}
