/*
 * Popup volume control for the music stream. A vertical seek bar shows and sets the STREAM_MUSIC
 * level, and an icon switches between muted and unmuted images. initView seeds the bar from
 * AudioManager, and onVolumeChange lets the owner push in levels changed elsewhere so bar and icon
 * stay in step.
 */
package com.selnolix.tvapp.popuwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.view.VerticalSeekBar;

public class PopuAdjustVolume extends PopupWindow {

    private View rootView;
    private VerticalSeekBar verticalSeekBar;
    private ImageView imageView;
    private AudioManager mAudioManager;

    public PopuAdjustVolume(Context context, View rootView, int width, int hight) {
        super(rootView, width, hight);

        this.rootView = rootView;
        // Outside touches dismiss the popup; a background is set because older PopupWindow
        // versions ignore outside touches without one.
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initView();
    }

    public void initView() {

        verticalSeekBar = (VerticalSeekBar)rootView.findViewById(R.id.adjust_volume_seekbar);
        imageView = (ImageView)rootView.findViewById(R.id.adjust_volume_img);
        // The bar runs from 0 to the stream maximum, so one progress step equals one volume step.
        verticalSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        verticalSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)==0){
            imageView.setImageResource(R.drawable.volumeclose);
        }else {
            imageView.setImageResource(R.drawable.volumeopen);
        }

        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Writes only changes reported as not from the user, which includes setProgress
                // calls; FLAG_PLAY_SOUND plays a feedback tone.
                if(!b){
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_PLAY_SOUND);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    public void onVolumeChange(int currentVolume){
        // Skipping setProgress when the bar already shows the level avoids writing the same volume
        // back through the listener; the seek bar clamps out-of-range values.
        if(verticalSeekBar.getProgress() != currentVolume){
            verticalSeekBar.setProgress(currentVolume);
        }
        if(currentVolume==0){
            imageView.setImageResource(R.drawable.volumeclose);
        }else {
            imageView.setImageResource(R.drawable.volumeopen);
        }
    }

}
