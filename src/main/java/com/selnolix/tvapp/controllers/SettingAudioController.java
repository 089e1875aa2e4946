/*
 * Drives the audio settings page. It lists output devices and a microphone choice in two spinners,
 * and sets the music stream volume from a seek bar. It runs one test at a time: either a PCM file
 * loops through a player, or the microphone records, and starting either test stops the other.
 * While a test runs, a Handler polls the live level every 20 ms into a progress bar, gated by the
 * two AtomicBoolean flags that stop messages clear. init() must run before any other method, since
 * it looks up every view and the AudioManager those methods use.
 */
package com.selnolix.tvapp.controllers;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.selnolix.media.PCMPlayer;
import com.selnolix.media.PCMRecorder;
import com.selnolix.tvapp.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class SettingAudioController implements View.OnClickListener, ISettingContorller {
    private static final String TAG = "SettingAudioController";

    private Context activity;
    private View rootView;
    private Spinner spinnerAudioOutputChoose;
    private Spinner spinnerAudioInputChoose;
    private View buttonOutputCheck;
    private View buttonStopOutputCheck;
    private View buttonInputCheck;
    private View buttonInputStopCheck;
    private AudioManager audioManager;
    private SeekBar seekbarSpeaker;
    private ProgressBar progressBarSpeaker;
    private PCMPlayer pcmPlayer;
    private PCMRecorder pcmRecorder;
    private ArrayAdapter<String> micAdapter;
    private String[] micToChooseDevice;
    private ProgressBar progressbarMic;
    /**
     * True while a speaker test runs; the handler re-posts its speaker update only while this
     * holds, so clearing it ends the 20 ms loop. The mic flag below works the same way for the
     * recorder.
     */
    private AtomicBoolean istoUpdateSpeakerVolume = new AtomicBoolean(false);
    private AtomicBoolean istoUpdateMicVolume = new AtomicBoolean(false);


    public SettingAudioController(Context activity, View rootview) {
        this.activity = activity;
        this.rootView = rootview;
    }

    @Override
    public void onExternalDevisAction() {
        checkMic();
    }

    @Override
    public void init() {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        initAudioOutput();
        initAudioInput();
    }

    private void initAudioOutput() {
        spinnerAudioOutputChoose = (Spinner) rootView.findViewById(R.id.spinner_audiooutput);
        spinnerAudioOutputChoose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerAudioOutputChoose.setDropDownWidth(activity.getResources().getDimensionPixelOffset(R.dimen.audiosetting_speekerspinner_width));
        spinnerAudioOutputChoose.setDropDownVerticalOffset(activity.getResources().getDimensionPixelOffset(R.dimen.videosetting_spinneritem_margintop));
        // 可选的音频输出设备
        String[] speakerToChooseDevice = null;
        // AudioManager.getDevices exists only from API 23, so on older systems the name array
        // stays null and the output spinner gets no adapter.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            speakerToChooseDevice = new String[outputDevices.length];
            for (int index = 0; index < outputDevices.length; index++) {
                // Each entry is the product name of the device at the same index getDevices
                // returned, so two devices with one name show as two identical entries.
                speakerToChooseDevice[index] = outputDevices[index].getProductName().toString();
            }
        }

        if (speakerToChooseDevice != null) {
            ArrayAdapter<String> audioOutNameAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, speakerToChooseDevice);
            spinnerAudioOutputChoose.setAdapter(audioOutNameAdapter);
        }

        buttonOutputCheck = rootView.findViewById(R.id.button_outputcheck);
        buttonOutputCheck.setOnClickListener(this);
        buttonStopOutputCheck = rootView.findViewById(R.id.button_stopoutputcheck);
        buttonStopOutputCheck.setOnClickListener(this);

        progressBarSpeaker = (ProgressBar) rootView.findViewById(R.id.progress_speaker);
        // The bar is fed by getSpeakerVolume(); a reading above 12500 shows as a full bar because
        // ProgressBar caps progress at its max.
        progressBarSpeaker.setMax(12500);
        seekbarSpeaker = (SeekBar) rootView.findViewById(R.id.seekbar_speaker);
        // Read once here, so volume changes made outside this seek bar do not move it.
        seekbarSpeaker.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekbarSpeaker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is written only when the user lets go of the bar, not on each drag
                // step; FLAG_PLAY_SOUND asks the system to play a short sound at the new level.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_PLAY_SOUND);
            }
        });
    }

    private void initAudioInput() {
        spinnerAudioInputChoose = (Spinner) rootView.findViewById(R.id.spinner_audioinput);
        spinnerAudioInputChoose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //选择"关闭"时，锁定录音按钮
                if (position == micToChooseDevice.length - 1) {
                    disablePcmRecorder();
                } else {
                    enablePcmRecorder();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerAudioInputChoose.setDropDownWidth(activity.getResources().getDimensionPixelOffset(R.dimen.audiosetting_speekerspinner_width));
        spinnerAudioInputChoose.setDropDownVerticalOffset(activity.getResources().getDimensionPixelOffset(R.dimen.videosetting_spinneritem_margintop));

        // The selection listener above reads this array, and checkMic fills it before handing the
        // adapter to the spinner, so a selection never sees it unset.
        micToChooseDevice = null;
        checkMic();

        buttonInputCheck = rootView.findViewById(R.id.button_checkmic);
        buttonInputStopCheck = rootView.findViewById(R.id.button_stopcheckmic);
        buttonInputCheck.setOnClickListener(this);
        buttonInputStopCheck.setOnClickListener(this);
        progressbarMic = (ProgressBar) rootView.findViewById(R.id.progress_mic);
        //最大值设置为125
        progressbarMic.setMax(125);
    }

    /**
     * 检测MIC，并在输入设备中显示。
     */
    private void checkMic() {
        // A passing check gives two entries, default microphone then off; otherwise only off. Each
        // call replaces the adapter, which lets onExternalDevisAction rerun this to refresh the
        // list.
        if (PCMRecorder.isMicOK()) {
            micToChooseDevice = new String[2];
            micToChooseDevice[0] = activity.getResources().getString(R.string.audio_default_mic);
        } else {
            micToChooseDevice = new String[1];
        }
        //加入“关闭”选项
        if (micToChooseDevice.length > 0) {
            // The length here is 1 or 2, so "off" lands in the last slot after the optional
            // microphone entry.
            micToChooseDevice[micToChooseDevice.length - 1] = activity.getResources().getString(R.string.audio_mic_disable);
        } else {
            micToChooseDevice[0] = activity.getResources().getString(R.string.audio_mic_disable);
        }
        micAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, micToChooseDevice);
        spinnerAudioInputChoose.setAdapter(micAdapter);
    }

    @Override
    public void onClick(View view) {
        // All four buttons share this listener; any other view id does nothing.
        if (view.getId() == R.id.button_outputcheck) {
            startPcmPlayer();
        } else if (view.getId() == R.id.button_stopoutputcheck) {
            stopPcmPlayer();
        } else if (view.getId() == R.id.button_checkmic) {
            startPcmRecorder();
        } else if (view.getId() == R.id.button_stopcheckmic) {
            stopPcmRecorder();
        }
    }

    private void startPcmPlayer() {
        // Playback and recording are exclusive, so the mic test is stopped first, and any earlier
        // player is released before a new one replaces it.
        stopPcmRecorder();
        if (pcmPlayer != null) {
            pcmPlayer.release();
        }
        buttonStopOutputCheck.setVisibility(View.VISIBLE);
        buttonOutputCheck.setVisibility(View.GONE);
        pcmPlayer = new PCMPlayer(activity);
        // The file at this path loops until stopPcmPlayer or release() frees the player.
        pcmPlayer.createAudioTrack("audio/output.pcm");
        pcmPlayer.setPlayLoop(true);
        pcmPlayer.start();
        progressBarSpeaker.setProgress(0);
        // The flag must be true before the first update is posted, or the handler would drop that
        // message and the bar would never move.
        istoUpdateSpeakerVolume.set(true);
        handlerUpdateVolumeUI.sendEmptyMessageDelayed(HANDLER_UPDATE_SPEAKERVOLUME, 20);
    }

    private void stopPcmPlayer() {

        if (pcmPlayer != null) {
            pcmPlayer.release();
            pcmPlayer = null;
        }
        buttonStopOutputCheck.setVisibility(View.GONE);
        buttonOutputCheck.setVisibility(View.VISIBLE);

        // Sent without delay so the handler clears the flag and zeroes the bar; an update already
        // queued then sees the flag false and does not re-post.
        handlerUpdateVolumeUI.sendEmptyMessage(HANDLER_STOPUPDATE_SPEAKERVOLUME);
    }

    /**
     * 停止录音，并重置相关UI
     */
    private void stopPcmRecorder() {
        buttonInputStopCheck.setVisibility(View.GONE);
        // When the mic is disabled the start button is GONE, and this check keeps it hidden
        // instead of showing it again.
        if (buttonInputCheck.getVisibility() != View.GONE) {
            buttonInputCheck.setVisibility(View.VISIBLE);
        }
        if (pcmRecorder != null) {
            pcmRecorder.stop();
            pcmRecorder.release();
            pcmRecorder = null;
        }
        // Posted 20 ms later; the handler then clears the mic flag and resets the bar to 0.
        handlerUpdateVolumeUI.sendEmptyMessageDelayed(HANDLER_STOPUPDATE_MICVOLUME, 20);
    }

    /**
     * 开始录音，并初始化相关UI
     */
    private void startPcmRecorder() {
        stopPcmPlayer();
        buttonInputStopCheck.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so stopPcmRecorder shows this button again; GONE is kept for
        // the disabled state.
        buttonInputCheck.setVisibility(View.INVISIBLE);
        if (pcmRecorder != null) {
            pcmRecorder.stop();
            pcmRecorder.release();
        }
        pcmRecorder = new PCMRecorder();
        pcmRecorder.start();
        istoUpdateMicVolume.set(true);
        progressbarMic.setProgress(0);
        handlerUpdateVolumeUI.sendEmptyMessageDelayed(HANDLER_UPDATE_MICVOLUME, 20);
    }

    /**
     * 关闭录音
     */
    private void disablePcmRecorder() {
        stopPcmRecorder();
        // Both buttons are hidden after the stop, because stopPcmRecorder would otherwise leave
        // the start button showing.
        buttonInputStopCheck.setVisibility(View.GONE);
        buttonInputCheck.setVisibility(View.GONE);
    }

    private void enablePcmRecorder() {
        buttonInputStopCheck.setVisibility(View.GONE);
        buttonInputCheck.setVisibility(View.VISIBLE);
    }

    /**
     * Scales the music stream volume by the player's own level and truncates; for example, stream
     * volume 10 with a player level of 0.37 gives 3. With no player the raw stream volume is
     * returned.
     */
    private int getSpeakerVolume() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (pcmPlayer == null) {
            return volume;
        }
        return (int) (volume * pcmPlayer.getVolume());
    }

    private int getMicVolume() {
        // Returns 0 when no recording runs, so an update that arrives late shows an empty bar.
        if (pcmRecorder != null) {
            return (int) pcmRecorder.getVolume();
        }
        return 0;
    }


    private static final int HANDLER_UPDATE_SPEAKERVOLUME = 1;
    private static final int HANDLER_STOPUPDATE_SPEAKERVOLUME = 2;
    private static final int HANDLER_UPDATE_MICVOLUME = 3;
    private static final int HANDLER_STOPUPDATE_MICVOLUME = 4;
    /**
     * Created without a Looper argument, so messages run on the thread that constructed the
     * controller, and they touch views. Each update message re-posts itself every 20 ms while its
     * flag is set; each stop message clears the flag and zeroes the bar.
     */
    private Handler handlerUpdateVolumeUI = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == HANDLER_UPDATE_SPEAKERVOLUME) {
                if (istoUpdateSpeakerVolume.get()) {
                    progressBarSpeaker.setProgress(getSpeakerVolume());
                    handlerUpdateVolumeUI.sendEmptyMessageDelayed(HANDLER_UPDATE_SPEAKERVOLUME, 20);
                }
            } else if (msg.what == HANDLER_STOPUPDATE_SPEAKERVOLUME) {
                progressBarSpeaker.setProgress(0);
                istoUpdateSpeakerVolume.set(false);
            } else if (msg.what == HANDLER_UPDATE_MICVOLUME) {
                if (istoUpdateMicVolume.get()) {
                    progressbarMic.setProgress(getMicVolume());
                    handlerUpdateVolumeUI.sendEmptyMessageDelayed(HANDLER_UPDATE_MICVOLUME, 20);
                }
            } else if (msg.what == HANDLER_STOPUPDATE_MICVOLUME) {
                istoUpdateMicVolume.set(false);
                progressbarMic.setProgress(0);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void release() {
        // Both polling flags are cleared through the handler before the player and recorder are
        // freed and the buttons reset.
        handlerUpdateVolumeUI.sendEmptyMessage(HANDLER_STOPUPDATE_SPEAKERVOLUME);
        handlerUpdateVolumeUI.sendEmptyMessage(HANDLER_STOPUPDATE_MICVOLUME);
        stopPcmPlayer();
        stopPcmRecorder();
    }
}
