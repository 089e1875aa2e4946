package com.selnolix.whiteboard.view.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;
import android.widget.TabWidget;

/**
 * Tab host of the file selector. It hands its path listener to every BaseFragment its fragment
 * manager attaches, and updateDevices() reloads their lists.
 */
public class CustomFragmentTabHost extends FragmentTabHost {

    private FragmentManager fragmentManager;
    private BaseFragment.OnPathSelectedListener onPathSelectedListener;

    public CustomFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup(context, manager, containerId);
        fragmentManager = manager;
        manager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof BaseFragment) {
                    ((BaseFragment) f).setPathSelectedListener(onPathSelectedListener);
                }
            }
        }, false);
    }

    /**
     * The host's own tab row, looked up in its views: the dialog's window is not an Activity's,
     * and Robolectric's TabHost looks the row up in the Activity.
     */
    @Override
    public TabWidget getTabWidget() {
        return (TabWidget) findViewById(android.R.id.tabs);
    }

    public void setOnPathSelectedListener(BaseFragment.OnPathSelectedListener onPathSelectedListener) {
        this.onPathSelectedListener = onPathSelectedListener;
    }

    public void updateDevices() {
        if (fragmentManager == null) {
            return;
        }
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onUpdate();
            }
        }
    }
}
