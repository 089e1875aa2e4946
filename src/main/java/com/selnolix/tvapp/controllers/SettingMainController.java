/*
 * Wires the video, audio and about buttons of the main settings menu to one callback each on an
 * OnItemClick listener that the host supplies. init() must run to attach the click handlers, while
 * setOnItemClick may be called before or after it, since the listener is read at click time.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.view.View;

import com.selnolix.tvapp.R;

public class SettingMainController implements View.OnClickListener, ISettingContorller {
    private Activity activity;
    private View rootView;
    private OnItemClick onItemClick;

    public SettingMainController(View rootView) {
        this.rootView = rootView;
    }

    public SettingMainController(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public void init() {
        initViews();
    }

    private void initViews() {
        rootView.findViewById(R.id.button_videosetting).setOnClickListener(this);
        rootView.findViewById(R.id.button_audiosetting).setOnClickListener(this);
        rootView.findViewById(R.id.button_about).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, clicks on all three buttons are ignored.
        if (null == onItemClick) return;
        // Ids are compared in turn; any other view passed in triggers no callback.
        if(view.getId()==R.id.button_videosetting){
            onItemClick.onSettingVideoClick(view);
        }else if(view.getId()==R.id.button_audiosetting){
            onItemClick.onSettingAudioClick(view);
        }else if(view.getId()==R.id.button_about){
            onItemClick.onSettingAboutClick(view);
        }
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }


    @Override
    public void onExternalDevisAction() {

    }

    @Override
    public void release() {

    }

    public interface OnItemClick {
        void onSettingVideoClick(View view);

        void onSettingAudioClick(View view);

        void onSettingAboutClick(View view);
    }
}
