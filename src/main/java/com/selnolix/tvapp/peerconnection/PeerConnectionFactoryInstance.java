/*
 * Holds one process-wide WebRTC PeerConnectionFactory together with the audio device module it was
 * built with. get() lazily creates the holder, and init builds the factory once with software
 * video codecs and a microphone-fed audio module. getPeerConnectionFactory hands the factory out,
 * and release disposes both and drops the holder. PeerConnectionFactory.initialize must already
 * have run before init, as the WebRTC builder requires it.
 */
package com.selnolix.tvapp.peerconnection;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactoryInstance {
  
    private PeerConnectionFactory peerConnectionFactory;
    private AudioDeviceModule audioDeviceModule;
    private static PeerConnectionFactoryInstance instance;

    public static PeerConnectionFactoryInstance get(){
        if(instance == null){
            instance = new PeerConnectionFactoryInstance();
        }
        return instance;
    }
    
    public void init(final Context appContext) {

        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Keeps encryption and network monitoring on; mask 0 ignores no network adapter type.
        options.disableEncryption = false;
        options.disableNetworkMonitor = false;
        options.networkIgnoreMask = 0;
        // A second init is a no-op, so the Context passed to later calls is ignored until release.
        if(peerConnectionFactory == null) {
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                    .setVideoDecoderFactory(new SoftwareVideoDecoderFactory())
                    .setAudioDeviceModule(audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                            .setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                            .setSamplesReadyCallback(null)
                            .setUseHardwareAcousticEchoCanceler(false)
                            .setUseHardwareNoiseSuppressor(false)
                            .createAudioDeviceModule())
                    .createPeerConnectionFactory();
        }
    }

    /**
     * Returns null before init and after release.
     */
    public PeerConnectionFactory getPeerConnectionFactory(){
        return peerConnectionFactory;
    }

    /**
     * Disposes the factory and its audio device module and clears the references. The next get() builds a new
     * holder that needs init again.
     */
    public void release(){
          if (peerConnectionFactory != null) {
              peerConnectionFactory.dispose();
          }
          if (audioDeviceModule != null) {
              audioDeviceModule.release();
          }
          audioDeviceModule = null;
          peerConnectionFactory = null;
          instance = null;
    }
}
