/*
 * Captures microphone audio as 16-bit PCM at 48 kHz on a new thread per start, and keeps only a
 * loudness figure for getVolume, not the samples. Each start builds a fresh AudioRecord and a
 * fresh running flag. stop or release clears the latest flag, after which that thread stops and
 * releases its own AudioRecord. isMicOK separately probes whether recording can begin.
 */
package com.selnolix.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.atomic.AtomicBoolean;

public class PCMRecorder {


    static final int SAMPLE_RATE_IN_HZ = 48000;
    /**
     * Computed once at class load, then used both as the record's buffer size and as the read
     * array length.
     */
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    //AudioRecord对象
    private AudioRecord mAudioRecord;
    private double volume;
    private AtomicBoolean isToStartRecorder = new AtomicBoolean(false);

    public void start() {
        // The thread polls this local flag, not the field, so later starts do not change which
        // flag it watches.
        final AtomicBoolean running = new AtomicBoolean(true);
        isToStartRecorder = running;

        mAudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT,
                BUFFER_SIZE);
        final AudioRecord audioRecord = mAudioRecord;

        new Thread(new Runnable() {
            @Override
            public void run() {
                audioRecord.startRecording();
                short[] audioData = new short[BUFFER_SIZE];
                int readSize;
                while (running.get()) {
                    readSize = audioRecord.read(audioData, 0, BUFFER_SIZE);
                    // Zero or negative results, including error codes, are skipped and the read is
                    // retried.
                    if (readSize <= 0) {
                        continue;
                    }
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < readSize; i++) {
                        // Example: 4 samples all equal to 100 give 40000/4 = 10000, so volume
                        // becomes 40.0.
                        v += audioData[i] * audioData[i];
                    }
                    // 平方和除以数据总长度，得到音量大小。可以获取白噪声值，然后对实际采样进行标准化。
                    // 如果想利用这个数值进行操作，建议用 sendMessage 将其抛出，在 Handler 里进行处理。
                    volume =  10 * Math.log10((double) v / (double) readSize);
                }
                audioRecord.stop();
                audioRecord.release();
            }
        }).start();
    }

    public void stop() {
        // The thread holds its own AudioRecord reference, so nulling the field does not stop it
        // from releasing the record.
        isToStartRecorder.set(false);
        mAudioRecord = null;
    }

    public void release() {
        isToStartRecorder.set(false);
    }

    /**
     * 一个基本的检测，有的深度定制版本可能没有录音功能
     */
    public static boolean isMicOK() {
        Boolean mExist = true;
        AudioRecord mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT,
                44100);
        try {
            // 根据开始录音判断是否有录音权限
            if (mRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                mExist = false;
            }
            mRecord.startRecording();
            if (mRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            /*
           （通过是否获得异常确定是否在录音状态，或者获取录音的启动状态，等于录音才说明有麦克风和录音权限。
             */
                mRecord.stop();
                mExist = false;
            }
            mRecord.stop();
        } catch (Exception e) {
            mExist = false;
        } finally {
            mRecord.release();
        }
        return mExist;
    }

    public double getVolume(){
        return volume;
    }
}
