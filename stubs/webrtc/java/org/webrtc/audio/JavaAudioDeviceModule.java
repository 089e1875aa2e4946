/* Stand-in for the WebRTC native library (org.webrtc.audio): only what the app calls, with no native code. */
package org.webrtc.audio;

import android.content.Context;

/** Holds its settings; opens no audio device. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface SamplesReadyCallback {
    }

    private final Context context;
    private final int audioSource;
    private final SamplesReadyCallback samplesReadyCallback;
    private final boolean useHardwareAcousticEchoCanceler;
    private final boolean useHardwareNoiseSuppressor;

    private JavaAudioDeviceModule(Builder builder) {
        context = builder.context;
        audioSource = builder.audioSource;
        samplesReadyCallback = builder.samplesReadyCallback;
        useHardwareAcousticEchoCanceler = builder.useHardwareAcousticEchoCanceler;
        useHardwareNoiseSuppressor = builder.useHardwareNoiseSuppressor;
    }

    /** Holds no device, so there is nothing to free. */
    @Override
    public void release() {
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * This starts at 0 when it is never set, while the real builder defaults to the
         * voice-communication source.
         */
        private int audioSource;
        private SamplesReadyCallback samplesReadyCallback;
        /**
         * Both flags start as false here, while the real builder defaults each to whether the
         * device supports that hardware effect.
         */
        private boolean useHardwareAcousticEchoCanceler;
        private boolean useHardwareNoiseSuppressor;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            this.samplesReadyCallback = samplesReadyCallback;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
