/*
 * Abstract base for the file-list fragments: it holds an optional listener that receives a chosen
 * file's path, and requires subclasses to implement onUpdate.
 */
package com.selnolix.whiteboard.view.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    protected OnPathSelectedListener onPathSelectedListener;

    public void setPathSelectedListener(OnPathSelectedListener pathSelectedListener) {
        this.onPathSelectedListener = pathSelectedListener;
    }

    public abstract void onUpdate();

    public interface OnPathSelectedListener {
        void onPathSelected(String path);
    }
}
