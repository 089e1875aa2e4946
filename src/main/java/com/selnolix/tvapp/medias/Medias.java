/*
 * Manages the local camera and microphone signal and the remote receptors for a media session that
 * runs through a MediaMessageReceiverManager. After init registers a handler, an onJoinHub message
 * requests the receptors, starts listening for USB events and checks permissions. The device is
 * then probed on a worker thread, and the local signal is requested with only the kinds that
 * actually opened. USB attach events probe the hardware again and show a confirmation dialog that
 * leads back into the same permission-and-probe path. A camera error tears the local signal down.
 * The selfSignalId, selfCameraSignal, hasAudio and isRequestingOpen fields are shared by the UI
 * thread, broadcast callbacks and the worker thread.
 */
package com.selnolix.tvapp.medias;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.media.WebRTCReceptor;
import com.selnolix.media.ws.media.WebRTCSignal;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.utils.ExcutorPool;
import com.selnolix.webrtc.CameraUtils;
import com.selnolix.webrtc.WebRTCCameraLocalMediaStream;
import com.selnolix.webrtc.WebRTCMediaStream;
import com.selnolix.whiteboard.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Medias {
    private static final String TAG = "Medias";
    private Activity context;
    private String selfSignalId = null;
    private int maxReceptorCount = 10;
    /**
     * Number of camera receptors requested when onJoinHub arrives; each one is added to
     * webRTCReceptorList.
     */
    private static final int MAX_RECEPTOR_COUNT = 4;
    private List<WebRTCReceptor> webRTCReceptorList = new ArrayList<>();
    private WebRTCReceptor screenShareReceptor;
    private WebRTCReceptor mixAudioRecetor;
    private MediaMessageReceiverManager mediaMessageReceiverManager;
    private AudioManager audioManager;
    private UsbBroadCastReceiver usbBroadCastReceiver;
    private WebRTCSignal selfCameraSignal;
    /**
     * Set from isSelfAudioEnable on each USB attach, before the attach check runs. When true, the
     * microphone counts as available without probing, and it changes which dialog message is
     * chosen.
     */
    private boolean hasAudio = false;
    /**
     * Set just before the confirmation dialog is requested and cleared only when that dialog is
     * dismissed. While it is set, checkCameraAttached returns at once, so repeated attach
     * broadcasts cannot stack prompts.
     */
    private boolean isRequestingOpen = false;
    /**
     * Non-null only while the confirmation dialog exists. showDeviceOn creates it only when this
     * is null, and the dismiss listener resets it.
     */
    private MessageDialog openCameraMessageDialog;
    private OnOpenCameraSureClickListener openCameraSureClickListener = new OnOpenCameraSureClickListener();

    public Medias(Activity context, MediaMessageReceiverManager mediaMessageReceiverManager) {
        this.context = context;
        this.mediaMessageReceiverManager = mediaMessageReceiverManager;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // The receiver is only created here; it is registered when onJoinHub is handled.
        usbBroadCastReceiver = new UsbBroadCastReceiver();
    }

    public void init() {
        // Must be called before joining the hub, otherwise onJoinHub and onSignalStart never reach
        // this object and no receptors or local signal are set up.
        mediaMessageReceiverManager.addMessageHandler(new MediaMessageHandler());
    }

    /**
     * After this runs, mediaMessageReceiverManager is null. requestSelfSignal checks for that, but
     * openVideo, closeVideo, openMic and closeMic do not. Unregistering is wrapped in a try block
     * because the receiver may never have been registered if onJoinHub did not arrive.
     */
    public void release() {
        if (selfCameraSignal != null) {
            selfCameraSignal.release();
        }
        mediaMessageReceiverManager.releasePeerConnections();
        mediaMessageReceiverManager.release();
        webRTCReceptorList.clear();
        if (screenShareReceptor != null) {
            screenShareReceptor.release();
            screenShareReceptor = null;
        }
        if (mixAudioRecetor != null) {
            mixAudioRecetor.release();
            mixAudioRecetor = null;
        }
        selfCameraSignal = null;
        mediaMessageReceiverManager = null;

        unRegisterUsbBroadCast();
    }

    /****************** 设置本地摄像头状态的相关操作 ****************/
    // 打开本地摄像头
    public void openVideo() {
        // Keeps the audio flag as it currently is, true only if the signal has audio and it is
        // enabled on the device. The bitwise & on two booleans gives the same result as && but
        // evaluates both calls.
        mediaMessageReceiverManager.requestChangeSignalEnable(selfSignalId, true, isSelfAudioEnable() & isSelfAudioOpen(), true);
    }

    // 关闭本地摄像头
    public void closeVideo() {
        mediaMessageReceiverManager.requestChangeSignalEnable(selfSignalId, false, isSelfAudioEnable() & isSelfAudioOpen(), true);
    }

    // 打开本地麦克
    public void openMic() {
        // Mirrors openVideo: the video flag keeps its current combined state while audio is forced
        // on. The request goes out with selfSignalId, which is null or empty until onSignalStart
        // sets it.
        mediaMessageReceiverManager.requestChangeSignalEnable(selfSignalId, isSelfVideoEnable() & isSelfVideoOpen(), true, true);
    }

    // 关闭本地麦克
    public void closeMic() {
        mediaMessageReceiverManager.requestChangeSignalEnable(selfSignalId, isSelfVideoEnable() & isSelfVideoOpen(), false, true);
    }

    // 请求本地的信号源
    public void requestSelfSignal(boolean videoEnbale, boolean audioEnable) {
        // Reads the field once into a local, so a release on another thread (this runs from the
        // worker in CheckMicAndCameraRunnable) cannot null it between the check and the calls.
        MediaMessageReceiverManager manager = mediaMessageReceiverManager;
        if (manager != null) {
            // The signal id is not known yet; selfSignalId is filled in later, when onSignalStart
            // arrives.
            selfCameraSignal = manager.requestWebRTCSignal("camera", videoEnbale, audioEnable);
            manager.setSelfCameraSignal(selfCameraSignal);
        }
    }

    /*   软件上打开关闭摄像头状况     */
    public boolean isSelfVideoEnable() {
        // Returns false when no local signal exists, as do the three checks below. This one
        // reports whether the signal carries a video track, while isSelfVideoOpen reports whether
        // that track is enabled.
        if (selfCameraSignal == null) {
            return false;
        }
        return selfCameraSignal.hasVideo();
    }

    public boolean isSelfAudioEnable() {
        if (selfCameraSignal == null) {
            return false;
        }
        return selfCameraSignal.hasAudio();
    }

    /*  摄像头设备上状况  */
    public boolean isSelfVideoOpen() {
        if (selfCameraSignal == null) {
            return false;
        } else {
            return selfCameraSignal.isVideoEanble();
        }
    }

    public boolean isSelfAudioOpen() {
        if (selfCameraSignal == null) {
            return false;
        } else {
            return selfCameraSignal.isAudioEnable();
        }
    }

    /****************** 设置本地摄像头状态相关操作 End ****************/
    // 检查当前系统音量是否静音
    public boolean isMuted() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "got vlume::::::" + volume);
        // A volume of 0 or 1 counts as muted; for example, level 1 on a stream whose maximum is 15
        // returns true.
        if (volume <= 1) {
            return true;
        } else {
            return false;
        }
    }

    // 系统音乐静音
    public void muteStream() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
    }

    // 开启系统音量
    public void unMuteStream() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division, so a maximum of 15 sets level 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, AudioManager.FLAG_PLAY_SOUND);
    }

    // 调节系统音量
    public void adjustVolume(int direction) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sets an absolute level of max times direction rather than a step. With a maximum of 15,
        // direction 1 sets 15 and direction 0 sets 0.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max * direction, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     *************** 获取secltor、receiver相关 ***************
     */
    public String getSelfSignalId() {
        return selfSignalId;
    }

    // 共享画面的Receptor
    public WebRTCReceptor getScreenShareRectpr() {
        return screenShareReceptor;
    }

    // 所有摄像头画面Receptor
    public List<WebRTCReceptor> getWebRTCReceptorList() {
        return webRTCReceptorList;
    }

    // 自身摄像头Signal
    public WebRTCSignal getSelfCameraSignal() {
        return selfCameraSignal;
    }

    /**
     * Sets every camera receptor's source back to "camera"; the list holds whatever onJoinHub
     * requested.
     */
    public void pauseCameraReceptors() {
        for (int i = 0; i < webRTCReceptorList.size(); i++) {
            webRTCReceptorList.get(i).changeSource("camera");
        }
    }

    /**
     **************** 获取secltor、receiver相关 End ***************
     */
    private void setSignalErrorCallback(WebRTCSignal signal) {
        // Only camera-backed local streams get the callback; any other stream type, or a null
        // signal, is left as is.
        if (signal != null) {
            WebRTCMediaStream mediaStream = signal.getWebRTCMediaStream();
            if (mediaStream instanceof WebRTCCameraLocalMediaStream) {
                ((WebRTCCameraLocalMediaStream) mediaStream).setCameraStateCallback(new WebSignalCameraStateCallback());
            }
        }
    }

    /**
     * Listens for both USB device and USB accessory attach and detach, plus the USB state action.
     * onReceive acts only on device attach and device detach.
     */
    private void registerUserBroadCast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        intentFilter.addAction("android.hardware.usb.action.USB_STATE");
        context.registerReceiver(usbBroadCastReceiver, intentFilter);
    }

    public void unRegisterUsbBroadCast() {
        try {
            context.unregisterReceiver(usbBroadCastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class UsbBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "UsbBroadCastReceiver:::::::::::::::::::::" + action);
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // Records whether the current signal already has audio before checking, so the
                // checks that follow can skip probing the microphone.
                if (isSelfAudioEnable()) {
                    hasAudio = true;
                } else {
                    hasAudio = false;
                }
                checkCameraAttached();
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                // Refreshes the stored camera list on detach, so the next attach can spot the
                // returning camera as new. For example, with cameras [A, B], detaching B stores
                // [A]; re-attaching B makes checkCameraId choose B as the target.
                DeviceInfoConstants.get().setCurrCameras(CameraUtils.getCameraNames(context));
            }
        }
    }

    /**
     * The null check runs on the calling thread, while creation happens on the UI thread. Message
     * choice: with video, it names the camera alone if hasAudio is set or audio is not needed,
     * otherwise both devices. Without video, it names the microphone only if audio is needed and
     * hasAudio is false; in any other case no message is set.
     */
    private void showDeviceOn(boolean isVideoEnable, final boolean isAudioEnable) {
        if (openCameraMessageDialog == null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openCameraMessageDialog = new MessageDialog(context);
                    openCameraMessageDialog.show();
                    if (isVideoEnable) {
                        if (hasAudio || !isAudioEnable) {
                            openCameraMessageDialog.setMessage("检测到您有摄像头接入，是否重新打开？");
                        } else {
                            openCameraMessageDialog.setMessage("检测到您有麦克风和摄像头接入，是否重新打开？");
                        }
                    } else {
                        if (!hasAudio && isAudioEnable) {
                            openCameraMessageDialog.setMessage("检测到您有麦克风接入，是否重新打开？");
                        }
                    }
                    openCameraMessageDialog.setOnSureExitClickListener(openCameraSureClickListener);
                    openCameraMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing both fields is what allows the next USB attach to run
                            // checkCameraAttached and prompt again.
                            openCameraMessageDialog = null;
                            isRequestingOpen = false;
                        }
                    });
                }
            });
        }
    }

    private class OnOpenCameraSureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Confirming repeats the full permission check and device probe, rather than reusing
            // the results that led to the prompt.
            requestOpenCamera();
        }
    }

    private class WebSignalCameraStateCallback implements WebRTCCameraLocalMediaStream.CameraStateCallback {
        @Override
        public void onCameraOpened() {
            Log.d(TAG, "onCameraOpened error::::::::::::::::::::::::::::::::");
        }

        @Override
        public void onCameraClosed() {
            Log.d(TAG, "onCameraClosed error::::::::::::::::::::::::::::::::");
        }

        @Override
        public void onCameraError() {
            Log.d(TAG, "onCamera error::::::::::::::::::::::::::::::::");
            // Acts only once a signal id has been assigned. Setting the id to an empty string
            // afterwards makes later error callbacks do nothing until a new onSignalStart arrives.
            if (selfSignalId != null && !selfSignalId.equals("")) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "摄像头设备已断开，请重新接入摄像头", Toast.LENGTH_SHORT).show();
                    }
                });
                // 摄像头断开后移除本地信号源并通知其他端
                DeviceInfoConstants.get().setCurrCameras(CameraUtils.getCameraNames(context));
                // The signal is looked up through the manager by id, so it is removed from the
                // manager before it is released.
                WebRTCSignal selfSignal = mediaMessageReceiverManager.getSignalById(selfSignalId);
                if (selfSignal != null) {
                    mediaMessageReceiverManager.removeWebRtcSignal(selfSignal);
                    selfSignal.release();
                }
                // An empty string and null are both treated as "no local signal" by
                // checkCameraAttached, which then goes through the camera-id comparison path.
                selfSignalId = "";
                selfCameraSignal = null;
                mediaMessageReceiverManager.sendLocalCameraUnavalible();
            }
        }
    }

    /**
     * Runs only while the socket is connected and no prompt is pending. It then picks the first
     * matching state: no signal id; an id the manager no longer knows; a signal without a stream;
     * a stream with video off; a stream with audio off. Each state decides which devices to probe,
     * and it prompts only if a probe succeeds. A stream with both enabled leads to no prompt.
     */
    private void checkCameraAttached() {
        if (!mediaMessageReceiverManager.isWSConnected() || isRequestingOpen) {
            return;
        }
        if (selfSignalId == null || selfSignalId.equals("")) {
            // checkCameraId must run first, because it stores the target camera id that
            // checkCameraOK then tries to open.
            boolean needOpenCamera = checkCameraId();
            if (needOpenCamera) {
                needOpenCamera = checkCameraOK();
            }
            // When hasAudio is true, the microphone is offered without probing it.
            boolean needOpenMic = hasAudio;
            if (!needOpenMic) {
                needOpenMic = checkMikOK();
            }
            if (needOpenCamera || needOpenMic) {
                isRequestingOpen = true;
                showDeviceOn(needOpenCamera, needOpenMic);
            }
            return;
        }
        WebRTCSignal selfSignal = mediaMessageReceiverManager.getSignalById(selfSignalId);
        if (selfSignal == null) {
            // Unlike the first branch, this one probes both devices and ignores hasAudio.
            // checkCameraOK uses whatever target id was stored earlier, because checkCameraId is
            // not called here.
            boolean needOpenCamera = checkCameraOK();
            boolean needOpenMic = checkMikOK();
            if (needOpenCamera || needOpenMic) {
                isRequestingOpen = true;
                showDeviceOn(needOpenCamera, needOpenMic);
            }
            return;
        }

        WebRTCMediaStream mediaStream = selfSignal.getWebRTCMediaStream();
        if (mediaStream == null) {
            boolean needOpenCamera = checkCameraOK();
            boolean needOpenMic = false;
            if (!hasAudio) {
                needOpenMic = checkMikOK();
            }
            if (needOpenCamera || needOpenMic) {
                isRequestingOpen = true;
                showDeviceOn(needOpenCamera, needOpenMic);
            }
            return;
        }

        // Video is checked before audio and the method returns here, so a stream with both
        // disabled is only offered the camera.
        if (!mediaStream.isVideoEnable()) {
            boolean needOpenCamera = checkCameraOK();
            if (needOpenCamera) {
                isRequestingOpen = true;
                showDeviceOn(needOpenCamera, false);
            }
            return;
        }

        if (!mediaStream.isAudioEnable()) {
            boolean needOpenMic = checkMikOK();
            if (needOpenMic) {
                isRequestingOpen = true;
                showDeviceOn(false, needOpenMic);
            }
            return;
        }
    }

    /**
     * Both CAMERA and RECORD_AUDIO must be granted before probing. On API 23 and later it asks for
     * both with request code 1; on older versions it only shows a toast, and only when called on
     * the main thread.
     */
    public void requestOpenCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            checkMicAndCamera();
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                context.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
            } else if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "需要摄像头和麦克风权限，请打开摄像头和麦克风权限", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void checkMicAndCamera() {
        // Submits the probe to ExcutorPool, so Camera.open and AudioRecord run on a worker instead
        // of the caller's thread.
        ExcutorPool.submit(new CheckMicAndCameraRunnable());
    }

    private class CheckMicAndCameraRunnable implements Runnable {
        @Override
        public void run() {
            boolean cameraOK = checkCameraOK();
            Log.d(TAG, "checkCameraOK::::::::::::::::::" + cameraOK);
            if (!cameraOK) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "当前摄像头不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // hasAudio short-circuits the probe, so the microphone is not opened when the signal
            // already had audio.
            boolean micOK = hasAudio || checkMikOK();
            Log.d(TAG, "checkMikOK::::::::::::::::::" + micOK);

            if (!micOK) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "当前麦克风不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Gives up only when both devices failed. Otherwise it requests a signal with just the
            // working kind; for example, camera failed and microphone worked leads to
            // requestSelfSignal(false, true).
            if (!cameraOK && !micOK) {
                return;
            }
            onCheckMickAndCameraFinish(cameraOK, micOK);
        }
    }

    private void onCheckMickAndCameraFinish(boolean hasVdeo, boolean hasAudio) {
        requestSelfSignal(hasVdeo, hasAudio);
    }

    /**
     * Updates the stored camera list and target id as side effects. With no cameras, it clears the
     * target and returns false. With no earlier list, the first camera becomes the target.
     * Otherwise the first id not in the earlier list becomes the target.
     */
    private boolean checkCameraId() {
        // 检查摄像头是否有变化
        String[] oldCameraIds = DeviceInfoConstants.get().getCurrCameras();
        String[] currentCameraIds = CameraUtils.getCameraNames(context);
        DeviceInfoConstants.get().setCurrCameras(currentCameraIds);
        if (currentCameraIds == null || currentCameraIds.length == 0) {
            DeviceInfoConstants.get().setTargetCameraId(null);
            return false;
        }
        // 对比，找到未使用的cameraId
        if (oldCameraIds == null || oldCameraIds.length == 0) {
            DeviceInfoConstants.get().setTargetCameraId(currentCameraIds[0]);
            return true;
        }

        for (String temp : currentCameraIds) {
            if (!Arrays.asList(oldCameraIds).contains(temp)) {
                DeviceInfoConstants.get().setTargetCameraId(temp);
                return true;
            }
        }

        // No new id was found, so it falls back to the first camera; for example, old [A, B] and
        // current [A, B] choose A.
        if (currentCameraIds.length > 0) {
            DeviceInfoConstants.get().setTargetCameraId(currentCameraIds[0]);
            return true;
        }

        DeviceInfoConstants.get().setTargetCameraId(null);
        return false;
    }

    private boolean checkMikOK() {
        // Probes the microphone by building a recorder at sampleRate with a buffer of bufferSize
        // bytes. It fails if the recorder is not initialized, not stopped, or does not reach the
        // recording state after start; on success it stops and releases it.
        int bufferSize = 48000;
        int sampleRate = 48000;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_DEFAULT
                , AudioFormat.ENCODING_DEFAULT, bufferSize);
        try {
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.release();
                Log.d(TAG, "recorder state is not initialized::::::::::::::::::::::::");
                return false;
            }
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                audioRecord.stop();
                audioRecord.release();
                Log.d(TAG, "recorder state is RECORDSTATE_STOPPED::::::::::::::::::::::::");
                return false;
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
                audioRecord.release();
                return false;
            }

            audioRecord.stop();
            audioRecord.release();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "recorder got an exception:::::::::::" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    private boolean checkCameraOK() {
        String targetCameraId = DeviceInfoConstants.get().getTargetCameraId();
        String[] allCameras = CameraUtils.getCameraNames(context);
        // An empty or null target id, or a target that is no longer in the current list, gives
        // false without touching the hardware.
        if (!TextUtils.isEmpty(targetCameraId)) {
            boolean result = checkCamera(allCameras, targetCameraId);
            if (result) {
                return true;
            }
        }
        return false;
    }

    private boolean checkCamera(String[] cameraNames, String cameraId) {
        int targetCamera = -1;
        // The name's position in the list is the index passed to Camera.open.
        for (int i = 0; i < cameraNames.length; i++) {
            if (cameraId.equals(cameraNames[i])) {
                targetCamera = i;
                break;
            }
        }
        if (targetCamera == -1) {
            return false;
        }
        return tryOpenCamera(targetCamera);
    }

    private boolean tryOpenCamera(int cameraNameId) {
        Camera camera = null;
        try {
            // Opens the camera and releases it at once. Any exception while opening counts as the
            // camera being unavailable.
            camera = Camera.open(cameraNameId);
            if (camera != null) {
                camera.release();
            }
            return true;
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            return false;
        }
    }

    private class MediaMessageHandler extends MessageHandler {

        /**
         * Subscribes to nine actions, but handlerMessage acts only on onJoinHub and onSignalStart,
         * and it returns false in every case.
         */
        public MediaMessageHandler() {
            handleredAction.add("onJoinHub");
            handleredAction.add("onRemoteSignalStop");
            handleredAction.add("onRemoteSignalStart");
            handleredAction.add("onSignalStart");
            handleredAction.add("onBoard_change");
            handleredAction.add("onLocalMediaEnableChange");
            handleredAction.add("onRemoteMediaEnableChange");
            handleredAction.add("onNewConn");
            handleredAction.add("onConnLeft");
        }

        @Override
        public boolean handlerMessage(HandlerMessage message) {

            if (message.action.equals("onJoinHub")) {
                // 主动请求四通道的接收器
                for (int i = 0; i < MAX_RECEPTOR_COUNT; i++) {
                    // Four camera receptors are requested with an empty second argument. A single
                    // receptor is requested with "mix" and an empty source, and one more with
                    // "screenshare".
                    WebRTCReceptor receiver = mediaMessageReceiverManager.requestWebRTCReceptor("camera", "");
                    webRTCReceptorList.add(receiver);
                }
                mixAudioRecetor = mediaMessageReceiverManager.requestWebRTCReceptor("", "mix");
                screenShareReceptor = mediaMessageReceiverManager.requestWebRTCReceptor("screenshare", "");

                // USB events are handled only after joining, since checkCameraAttached needs the
                // socket connection and the receptors set up here.
                registerUserBroadCast();


                requestOpenCamera();
            } else if (message.action.equals("onSignalStart")) { // 本地摄像头打开
                String _signalId = (String) message.data;
                // The id comes from the message data. The error callback attaches to the
                // selfCameraSignal stored by requestSelfSignal, so that request must have returned
                // before this message for the callback to be set.
                selfSignalId = _signalId;
                setSignalErrorCallback(selfCameraSignal);
            }
            return false;
        }
    }
}
