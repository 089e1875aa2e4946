/*
 * Shows a settings screen as a dialog whose one FrameLayout holds one page at a time. Each page is
 * a freshly inflated layout driven by its own ISettingContorller. Click callbacks from a page's
 * controller call the select methods to move forward, and onBackPressed uses currentLayout to pick
 * the page to return to. An ExternalDevicesActionDetector is registered while the dialog is
 * started and tells the current controller when an external device is added or removed.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selnolix.media.ExternalDevicesActionDetector;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.controllers.ISettingContorller;
import com.selnolix.tvapp.controllers.SettingAboutController;
import com.selnolix.tvapp.controllers.SettingAudioController;
import com.selnolix.tvapp.controllers.SettingBindingInfoController;
import com.selnolix.tvapp.controllers.SettingDeviceInfoController;
import com.selnolix.tvapp.controllers.SettingMainController;
import com.selnolix.tvapp.controllers.SettingVideoController;
import com.selnolix.utils.DefaultOptUtil;

public class SettingDialog extends Dialog  {
    /**
     * Read only in onCreate, so setIsFullScreen has an effect only if called before the dialog is
     * first shown.
     */
    private boolean isFullScreen = false;

    private FrameLayout frameLayout;
    private View contentView ;
    /**
     * Layout resource id of the page on screen, and zero before onCreate; onBackPressed compares
     * it with the page layouts to choose the previous page.
     */
    private int currentLayout = 0;
    /**
     * Controller of the page on screen; it is replaced on each page change and read by the device
     * listener and by onBackPressed.
     */
    private ISettingContorller settingContorller;
    private ExternalDevicesActionDetector externalDevicesActionDetector;

    public SettingDialog(@NonNull Context context) {
        this(context, 0);
    }

    public SettingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setIsFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_fullscreen);
        frameLayout = findViewById(R.id.fragment_content);

        // Fullscreen mode paints an opaque white window background and stretches the window to the
        // full screen; otherwise the theme decides size and background.
        if (isFullScreen) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0xFFffffff));
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        selectSettingMain();
        externalDevicesActionDetector = new ExternalDevicesActionDetector();
        // Plug-in and removal both lead to the same onExternalDevisAction call, and the int passed
        // to onEDIn is ignored; the null check skips events that arrive while no controller is
        // set.
        externalDevicesActionDetector.addEdaListener(new ExternalDevicesActionDetector.EDAListener() {
            @Override
            public void onEDIn(int i) {
                if(settingContorller != null){
                    settingContorller.onExternalDevisAction();
                }
            }

            @Override
            public void onEDOut() {
                if(settingContorller != null){
                    settingContorller.onExternalDevisAction();
                }
            }
        });

        findViewById(R.id.button_back).setOnClickListener(view -> onBackPressed());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because registration is tied to onStart and onStop, device events arrive only while the
        // dialog is started; the detector is registered with the activity found from the dialog's
        // context.
        externalDevicesActionDetector.regist(DefaultOptUtil.scanForActivity(getContext()));
    }

    @Override
    protected void onStop() {
        externalDevicesActionDetector.unRegist();
        super.onStop();
    }

    private void selectSettingMain(){
        currentLayout = R.layout.fragment_setting_main;
        // The page is inflated with a null parent, so its root's layout attributes are not applied
        // and FrameLayout's default layout params are used when it is added.
        contentView = View.inflate(getContext(), currentLayout,null);
        // Removing the old views first keeps exactly one page in the container.
        frameLayout.removeAllViews();
        frameLayout.addView(contentView);
        // The controller is built from the new view and then cast to attach the click listener
        // that leads to the video, audio and about pages; init runs last, once the listener is in
        // place.
        settingContorller = new SettingMainController(contentView);
        ((SettingMainController) settingContorller).setOnItemClick(new SettingMainController.OnItemClick() {

            @Override
            public void onSettingVideoClick(View view) {
                selectSettingVideo();
            }

            @Override
            public void onSettingAudioClick(View view) {
                selectSettingAudio();
            }

            @Override
            public void onSettingAboutClick(View view) {
                selectSettingAbout();
            }
        });
        settingContorller.init();
    }
    private void selectSettingAbout(){
        currentLayout = R.layout.fragment_setting_about;
        contentView = View.inflate(getContext(), currentLayout,null);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView);
        settingContorller = new SettingAboutController(getContext(),contentView);

        ((SettingAboutController) settingContorller).setOnItemClick(new SettingAboutController.OnItemClick() {
            @Override
            public void onDeviceInfoClick(View view) {
                selectSettingDeviceInfo();
            }
        });
        settingContorller.init();
    }

    private void selectSettingVideo(){
        currentLayout = R.layout.fragment_setting_video;
        // The video page is inflated and controlled with the activity found by
        // DefaultOptUtil.scanForActivity, while the other pages use getContext() directly.
        contentView = View.inflate(DefaultOptUtil.scanForActivity(getContext()), currentLayout,null);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView);
        settingContorller = new SettingVideoController(DefaultOptUtil.scanForActivity(getContext()), contentView);
        settingContorller.init();
    }
    private void selectSettingAudio(){
        currentLayout = R.layout.fragment_setting_audio;
        contentView = View.inflate(getContext(), currentLayout,null);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView);
        settingContorller = new SettingAudioController(getContext(), contentView);
        settingContorller.init();
    }
    private void selectSettingDeviceInfo(){
        currentLayout = R.layout.fragment_setting_device_info;
        contentView = View.inflate(getContext(), currentLayout,null);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView);
        settingContorller = new SettingDeviceInfoController(getContext(), contentView);
        ((SettingDeviceInfoController) settingContorller).setOnItemClick(new SettingDeviceInfoController.OnItemClick() {
            @Override
            public void onDeviceInfoClick(View view) {
                selectSettingBindingInfo();
            }
        });
        settingContorller.init();
    }
    private void selectSettingBindingInfo(){
        currentLayout = R.layout.fragment_setting_bindinginfo;
        contentView = View.inflate(getContext(), currentLayout,null);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView);
        settingContorller = new SettingBindingInfoController(getContext(),contentView);
        settingContorller.init();
    }
    @Override
    public void onBackPressed() {
        // Worked path: main, about, device info, binding info; back then shows device info, about
        // and main in turn, and a fourth back closes the dialog. The video and audio pages return
        // straight to main.
        if(currentLayout != R.layout.fragment_setting_main) {
            if (settingContorller != null) {
                // The page being left is released before its replacement is built.
                settingContorller.release();
            }
            if(currentLayout == R.layout.fragment_setting_device_info){
                selectSettingAbout();
            }else if(currentLayout == R.layout.fragment_setting_bindinginfo){
                selectSettingDeviceInfo();
            }else {
                selectSettingMain();
            }
        }else{
            // The dialog closes from the main page; the detector is unregistered in onStop.
            super.onBackPressed();
        }
    }
}
