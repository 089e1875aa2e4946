/*
 * Plays a raw 16-bit mono 48 kHz PCM file from the app's assets through a streaming AudioTrack on
 * one background thread. Callers run createAudioTrack, then start, and stop or release ends
 * playback. The caller and the player thread share a volatile Status that gates the loop: it
 * writes only while the status is STATUS_START, so another thread changing it ends playback after
 * the current buffer. release queues the track's release on the same single-thread executor, so it
 * runs only after any playback task there has returned. getVolume exposes a decibel-style level of
 * the last written buffer.
 */
package com.selnolix.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PCMPlayer {
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;//采样精度

    // 指定音频量化位数 ，在AudioFormaat类中指定了以下各种可能的常量。通常我们选择ENCODING_PCM_16BIT和ENCODING_PCM_8BIT
    // PCM代表脉冲编码调制
    private static final int CHANNEL = AudioFormat.CHANNEL_OUT_MONO;     //指定音频频道
    // 指定音频频道数目
    // 在AudioFormat类中指定了以下各种可能的常量。通常我们选择CHANNEL_CONFIGURATION_MONO和CHANNEL_CONFIGURATION_STEREO
    // MONO单声道，STEREO立体声。
    private static final int SAMPLE_RATE = 48000;
    // 指定采样率
    private static final String TAG = "AudioTracker";
    /**
     * Minimum size reported by AudioTrack for these settings; it sizes both the track buffer and
     * the read buffer in playAudioData.
     */
    private int mBufferSizeInBytes = 0;

    //播放器状态
    private volatile Status mStatus = Status.STATUS_NO_READY;

    public enum Status {
        // 未开始
        STATUS_NO_READY,
        // 预备
        STATUS_READY,
        // 播放
        STATUS_START,
        // 停止
        STATUS_STOP
    }

    private AudioTrack mAudioTrack;

    /**
     * Latest level from checkVolume, written on the player thread; start, stop, release and the
     * end of each pass reset it to 0.
     */
    private double volume;
    //线程池
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    // assets 中的 PCM 文件路径
    private String mFilePath;
    // 是否循环播放
    private boolean isToLoop = false;

    private Context mContext;

    public PCMPlayer(Context context) {
        mContext = context;
    }

    /**
     * 设置是否进行循环播放
     * @param isToLoop 是否循环播放
     */
    public void setPlayLoop(boolean isToLoop){
        this.isToLoop = isToLoop;
    }

    public void createAudioTrack(String filePath) throws IllegalStateException{
        mFilePath = filePath;
        // 获得构建对象的最小缓冲区大小
        mBufferSizeInBytes = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL,
                AUDIO_FORMAT);

        // getMinBufferSize returns a negative error code when it cannot support or query these
        // parameters, so zero or less aborts before any track is built.
        if (mBufferSizeInBytes <= 0) {
            throw new IllegalStateException("AudioTrack is not available " + mBufferSizeInBytes);
        }

        // 创建AudioTrack
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AUDIO_FORMAT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(CHANNEL)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(mBufferSizeInBytes)
                    .build();
        } else {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL,
                    AUDIO_FORMAT, mBufferSizeInBytes, AudioTrack.MODE_STREAM);
        }

        mStatus = Status.STATUS_READY;
    }

    public void start() throws IllegalStateException {
        volume = 0;
        // Both READY and STOP pass this check, so a stopped player can start again on the same
        // track.
        if (Status.STATUS_NO_READY == mStatus || mAudioTrack == null) {
            throw new IllegalStateException("播放器尚未初始化");
        } else if (Status.STATUS_START == mStatus) {
            throw new IllegalStateException("正在播放...");
        } else {
            // set before the loop starts, which plays only while the status is START
            mStatus = Status.STATUS_START;
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        playAudioData();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 从assets目录读取到PCM数据，并送给播放器
     * @throws IOException
     */
    private void playAudioData() throws IOException {
        InputStream ins = null;
        // The track is read once; release() hands the actual release to this same thread.
        AudioTrack track = mAudioTrack;
        // The body plays the asset once, and repeats only while looping is enabled.
        while (track != null && mStatus == Status.STATUS_START) {
            try {
                // The asset is reopened on each pass, so every loop iteration plays from its first
                // byte.
                ins = new DataInputStream(new BufferedInputStream(mContext.getResources().getAssets().open(mFilePath)));
                byte[] buffer = new byte[mBufferSizeInBytes];    //缓存
                int len;
                track.play();
                // The status is rechecked after every read, so stop or release ends output within
                // one buffer.
                while ((len = ins.read(buffer)) != -1 && mStatus == Status.STATUS_START) {
                    track.write(buffer, 0, len);
                    volume = checkVolume(buffer, len);
                }
                volume = 0; //播放结束，设置volume=0
            } finally {
                if (ins != null) {
                    ins.close();
                }
            }
            if (!isToLoop) {
                // played once: ready for the next start
                if (mStatus == Status.STATUS_START) {
                    // Only START becomes READY, so a STOP or NO_READY set meanwhile by another
                    // thread is kept.
                    mStatus = Status.STATUS_READY;
                }
                break;
            }
            //播放完成后等待500ms再进行下一次播放
            try {
                // Interruption is only printed, and the loop continues if the status is still
                // START.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() throws IllegalStateException {
        volume = 0;
        // Valid only from START or STOP; a repeated stop just stops the track again.
        if (Status.STATUS_NO_READY == mStatus || Status.STATUS_READY == mStatus) {
            throw new IllegalStateException("播放尚未开始");
        } else {
            mStatus = Status.STATUS_STOP;
            // The status is set to STOP first, so the player loop exits after its current write.
            mAudioTrack.stop();
        }
    }

    public void release() {
        volume = 0;
        // 恢复状态
        mStatus = Status.STATUS_NO_READY;

        // Nulling the field makes start throw until createAudioTrack builds a new track. The old
        // track is released on the executor, after a running playback task has seen NO_READY and
        // returned.
        if (mAudioTrack != null) {
            final AudioTrack track = mAudioTrack;
            mAudioTrack = null;
            // released on the player thread, after any playback loop has ended
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    track.release();
                }
            });
        }
    }

    public double getVolume(){
        return volume;
    }

    /**
     * Squares each byte as a signed value, averages over len and takes 10·log10. Example: 4 bytes
     * all equal to 10 give 400/4 = 100, so the result is 20.0. An all-zero buffer gives log10(0),
     * which is negative infinity.
     */
    private double checkVolume(byte[] data, int len){ // 检查音频音量
        long v = 0;
        // 将buffer内容取出，进行平方和运算
        for (int i = 0; i < len; i++) {
            v += data[i] * data[i];
        }
        // 平方和除以数据总长度，得到音量大小。可以获取白噪声值，然后对实际采样进行标准化。
        // 如果想利用这个数值进行操作，建议用 sendMessage 将其抛出，在 Handler 里进行处理。
        double vol = 10 * Math.log10((double) v / (double) len);
        Log.d(TAG, "分贝值:" + vol);
        return vol;
    }
}
