/*
 * Publishes a local camera and microphone stream to a remote peer over WebRTC, using websocket
 * messages as the signaling channel. An "onSignalStart" message sets the reply address, creates or
 * reuses the local stream and builds the ICE server list. It then calls signalStart, which opens a
 * new PeerConnection, adds the stream and creates an offer. The offer observer sends the offer as
 * "process_offer", and an "answer_sdp" message completes the exchange; ICE candidates go out as
 * "add_candidate". A background poller requests stats every three seconds and turns the round-trip
 * time into a quality level from 0 to 4; the isStreamOK object serves as both the ready flag and
 * the lock around stream changes.
 */
package com.selnolix.media.ws.media;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.WSProxy;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.webrtc.CameraUtils;
import com.selnolix.webrtc.WebRTCCameraLocalMediaStream;
import com.selnolix.webrtc.WebRTCMediaStream;
import com.selnolix.whiteboard.utils.ExcutorPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioTrack;
import org.webrtc.ContextUtils;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * The receive address starts as "/s_" plus the media id and is replaced by whatever address the
 * last "onSignalStart" carried; every outgoing message uses the first receive address.
 */
public class WebRTCSignal extends WebRTCMediaMessageReceiver implements MediaReceptor {

    private static final String TAG = "WebRTCSignal";

    /**
     * These single observer instances are reused for every PeerConnection that signalStart
     * creates.
     */
    protected OfferSdpObserver offerSdpObserver = new OfferSdpObserver();
    protected AnswerSdpObserver answerSdpObserver = new AnswerSdpObserver();

    /**
     * The flag and the monitor guarding stream creation are the same object, so
     * getWebRTCMediaStream never sees a half-swapped stream, and it returns null while the flag is
     * false.
     */
    private AtomicBoolean isStreamOK = new AtomicBoolean(false);
    private StatusRunnable statusRunnable;
    /**
     * Both stats callbacks end in statsReportArray2State, so results from either one reach the
     * same quality listener.
     */
    private VideoStatsObjServer videoCallback = new VideoStatsObjServer();
    private AudioStatsObServer audioCallback = new AudioStatsObServer();

    /**
     * Set from the last "onSignalStart" body and exposed through hasAudio() and hasVideo().
     */
    private boolean hasAudio;
    private boolean hasVideo;
    private SignalQualityListener signalQualityListener;

    public WebRTCSignal(String mediaId, PeerConnectionFactory peerConnectionFactory, WSProxy wsProxy) {
        super(mediaId, peerConnectionFactory, wsProxy);

        setRecieveAddresses(new String[]{"/s_" + getMediaId()});
    }

    /**
     * Reflects only the first video track's enabled flag; it returns false when there is no
     * stream, no MediaStream or no video track.
     */
    public boolean isVideoEanble() {
        if (webRTCMediaStream==null)
            return false;
        if (webRTCMediaStream.getMediaStream() == null)
            return false;
        List<VideoTrack> videoTracks = webRTCMediaStream.getMediaStream().videoTracks;
        if (videoTracks.size() > 0) {
            return videoTracks.get(0).enabled();
        } else
            return false;
    }

    /**
     * Same rule as isVideoEanble, applied to the first audio track.
     */
    public boolean isAudioEnable() {
        if (webRTCMediaStream==null)
            return false;
        if (webRTCMediaStream.getMediaStream() == null)
            return false;
        List<AudioTrack> audioTracks = webRTCMediaStream.getMediaStream().audioTracks;

        if (audioTracks.size() > 0) {
            return audioTracks.get(0).enabled();
        } else
            return false;

    }

    /**
     * Unlike release, this keeps the stream reference and does not clear isStreamOK or touch the
     * connection.
     */
    public void releaseVideos()
    {
        if (webRTCMediaStream!=null)
            webRTCMediaStream.release();
    }

    @Override
    public void setMediaId(String mediaId) {
        super.setMediaId(mediaId);
        setRecieveAddresses(new String[]{"/s_" + getMediaId()});
    }

    @Override
    public boolean onMessage(WSMessage wsMessage) {

        // The body must hold Boolean "hasAudio" and "hasVideo" and a String "address";
        // "videoParams" and "iceserver" are optional.
        if (wsMessage.action.equals("onSignalStart")) {

            boolean hasAudio = (Boolean) wsMessage.body.get("hasAudio");
            boolean hasVideo = (Boolean) wsMessage.body.get("hasVideo");
            String address = (String) wsMessage.body.get("address");

            // All later offers, candidates and enable requests are sent to this address.
            setRecieveAddresses(new String[]{address});

            this.hasVideo = hasVideo;
            this.hasAudio = hasAudio;

            JSONObject videoParam = (JSONObject) (wsMessage.body.get("videoParams"));

            boolean isShareScreen = false;
            int framerate = 0;
            int width = 0;
            int height = 0;

            // Without videoParams the stream is requested with zero width, height and framerate,
            // and the request is not treated as screen sharing.
            if (videoParam != null) {
                isShareScreen = videoParam.getBoolean("screenshare");
                framerate = videoParam.getInteger("framerate");
                width = videoParam.getInteger("width");
                height = videoParam.getInteger("height");
            }
            // Holding the isStreamOK lock makes stream creation and setting the flag one step as
            // seen by getWebRTCMediaStream.
            synchronized (isStreamOK) {
                //屏幕分享不允许采集
                if (!isShareScreen) {
                    // A stream that already exists is reused, so a repeated "onSignalStart"
                    // renegotiates the connection without restarting capture.
                    if (webRTCMediaStream == null) {
                        if (hasVideo) {
                            String[] camearNames = CameraUtils.getCameraNames(ContextUtils.getApplicationContext());
                            // Camera choice: an empty configured id passes null and leaves the
                            // choice to the stream class; a configured id found among the device's
                            // camera names is used; otherwise the first listed camera is used.
                            String useCameraId = DeviceInfoConstants.get().getTargetCameraId();
                            if (TextUtils.isEmpty(useCameraId)) {
                                webRTCMediaStream = startLocalCameraMediaStream(this.hasVideo, this.hasAudio, width, height, framerate, null);

                            } else {
                                if (Arrays.asList(camearNames).contains(useCameraId)) {
                                    webRTCMediaStream = startLocalCameraMediaStream(this.hasVideo, this.hasAudio, width, height, framerate, useCameraId);

                                } else {
                                    //useCameraId 无效了, 使用第一个摄像头
                                    webRTCMediaStream = startLocalCameraMediaStream(this.hasVideo, this.hasAudio, width, height, framerate, camearNames[0]);
                                }
                            }

                        } else {
                            // An audio-only request still goes through the camera stream class,
                            // with no camera id.
                            webRTCMediaStream = startLocalCameraMediaStream(this.hasVideo, this.hasAudio, width, height, framerate, null);
                        }
                    }
                }
                // The flag is set even when screen sharing skipped creation here, so
                // getWebRTCMediaStream then returns whatever stream is already held.
                isStreamOK.set(true);
            }

            List<PeerConnection.IceServer> iceServerList = new ArrayList<>();
            // Each entry supplies "urls", "username" and "credential"; a missing array yields an
            // empty ICE server list.
            JSONArray jsonArray = (JSONArray) wsMessage.body.get("iceserver");

            for (int count = 0; jsonArray != null && count < jsonArray.size(); count++) {
                JSONObject object = jsonArray.getJSONObject(count);
                iceServerList.add(PeerConnection.IceServer.builder(object.getString("urls"))
                        .setUsername(object.getString("username"))
                        .setPassword(object.getString("credential"))
                        .createIceServer());
            }


            signalStart(iceServerList);

            return true;
        } else if (wsMessage.action.equals("answer_sdp")) {

            // The type string is converted by SdpUtils, and the remote description is applied
            // through answerSdpObserver, which only logs failures.
            String sdpTypre = (String) wsMessage.body.get("type");
            String sdp = (String) wsMessage.body.get("sdp");

            peerConnection.setRemoteDescription(answerSdpObserver, new SessionDescription(SdpUtils.string2SdpType(sdpTypre), sdp));
            return true;
        }
        // Actions not handled here fall through to the base receiver.
        return super.onMessage(wsMessage);
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    @Override
    public void release() {
        // The poller is stopped first so it cannot call getStats on a connection that is being
        // disposed; the stream goes next, and the ready flag is cleared last.
        if (statusRunnable != null) {
            statusRunnable.stop();
            statusRunnable = null;
        }

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (webRTCMediaStream != null) {
            webRTCMediaStream.release();
            webRTCMediaStream = null;
        }

        synchronized (isStreamOK) {
            isStreamOK.set(false);
        }
    }


    /**
     * The stream is detached before the connection is disposed, so the same capture can be
     * attached again by a later signalStart; the stream and isStreamOK are left as they are.
     */
    public void releaseWithOutMediaStream() {

        if (statusRunnable != null) {
            statusRunnable.stop();
            statusRunnable = null;
        }

        if (peerConnection != null) {
            if (webRTCMediaStream != null && webRTCMediaStream.getMediaStream() != null)
                peerConnection.removeStream(webRTCMediaStream.getMediaStream());
            peerConnection.dispose();
            peerConnection = null;
        }


    }

    /**
     * Null flags are left out of the body, so only the given changes are sent; for example,
     * video=false with audio=null sends just "token" and "video".
     */
    public void requestChangeSignalEnable(String sid, Boolean video, Boolean audio, String token) {
        WSMessage wsMessage = new WSMessage();
        wsMessage.action = "changeMediaEnable";
        wsMessage.address = receiveAddresses.get(0);
        wsMessage.body = new HashMap<>();
        wsMessage.body.put("token", token);

        if (video != null) {
            wsMessage.body.put("video", video);
        }

        if (audio != null) {
            wsMessage.body.put("audio", audio);
        }

        wsProxy.sendMessage(wsMessage);
    }


    @Override
    public WebRTCMediaStream getWebRTCMediaStream() {
        // Callers get null until onSignalStart or startLocalCameraMediaStream has marked the
        // stream ready.
        synchronized (isStreamOK) {
            if (isStreamOK.get())
                return webRTCMediaStream;
            else
                return null;
        }
    }

    /**
     * The new stream is initialised and started before the old one is released, and both steps run
     * under the isStreamOK lock, so the held reference always points at a started stream.
     */
    public WebRTCMediaStream startLocalCameraMediaStream(boolean hasVideo, boolean hasAudio, int witdth, int height, int framerate, String cameraId) {

        synchronized (isStreamOK) {
            //启动视频,acpture已经封装在了WebRTCCameraLocalMediaStream中
            WebRTCCameraLocalMediaStream stream = new WebRTCCameraLocalMediaStream(hasVideo, hasAudio, peerConnectionFactory, witdth, height, framerate, cameraId, ContextUtils.getApplicationContext());
            stream.init();
            stream.start();
            if (webRTCMediaStream != null) {
                webRTCMediaStream.release();
            }

            webRTCMediaStream = stream;
            isStreamOK.set(true);


            return stream;

        }

    }


    //开始
    public void signalStart(List<PeerConnection.IceServer> iceServers) {

        // Only one stats poller runs at a time; it stops before the old connection is disposed.
        if (statusRunnable != null) {
            statusRunnable.stop();
            statusRunnable = null;
        }

        // The stream is removed from the old connection before disposal so it stays usable for the
        // new one; this path expects webRTCMediaStream to be set.
        if (peerConnection != null) {
            if (webRTCMediaStream.getMediaStream() != null) {
                peerConnection.removeStream(webRTCMediaStream.getMediaStream());
            }
            peerConnection.dispose();
            peerConnection = null;
        }

        // Each start builds a fresh connection and observer; addStream needs the local stream to
        // exist, which onSignalStart normally ensures.
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers,new PeerConnectionObserver());
        peerConnection.addStream(webRTCMediaStream.getMediaStream());
        // createOffer leads to OfferSdpObserver.onCreateSuccess, which sets the local description
        // and sends the offer.
        peerConnection.createOffer(offerSdpObserver,constructMediaConstraints());

        // A new poller starts for every connection; the previous one was stopped above.
        statusRunnable = new StatusRunnable();
        statusRunnable.start();

    }

    public void setCallQualityListener(SignalQualityListener signalCallQuality) {
        this.signalQualityListener = signalCallQuality;
    }

    /**
     * Scans the reports in order and acts only on the first "googRtt" value found, parsing it as
     * an int, mapping it to a state and notifying the listener; reports without that value produce
     * no callback.
     */
    private void statsReportArray2State(StatsReport[] reports) {

        int state = 0;
        for (int count = 0; count < reports.length; count++) {
            if (reports[count].values == null)
                continue;
            for (int innerCount = 0; innerCount < reports[count].values.length; innerCount++) {

                if (reports[count].values[innerCount].name.equals("googRtt")) {

                    int value = Integer.parseInt(reports[count].values[innerCount].value);
                    Log.d(TAG, "webRTCSignal googRtt:" + value);
                    state = rttTime2State(value);
                    if (signalQualityListener != null) {
                        signalQualityListener.onQutlityState(state);
                    }
                    return;
                }
            }
        }

    }

    private int packageLostAndSend2State(long packetsLost, long packetsSent) {
        return (int) ((float) (packetsLost / packetsSent) * 100.0);
    }

    private void autoChangeBitrate() {
        //需要加入AutoBitrate的逻辑
    }

    /**
     * Lower round-trip times give higher states; for example, 45 ms gives 3, 120 ms gives 1 and
     * 240 ms or more gives 0.
     */
    private int rttTime2State(int rtt) {
        int state = 0;
        if (rtt < 30) {
            state = 4;
        } else if (rtt < 60) {
            state = 3;

        } else if (rtt < 120) {
            state = 2;
        } else if (rtt < 240) {
            state = 1;
        } else {
            state = 0;
        }

        return state;
    }

    /**
     * Receives a state from 0 (worst) to 4 (best) each time a stats report carries "googRtt".
     */
    public interface SignalQualityListener {
        public void onQutlityState(int state);
    }

    /**
     * Serves both createOffer and setLocalDescription, so its create and set callbacks fire for
     * different steps.
     */
    private class OfferSdpObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            peerConnection.setLocalDescription(offerSdpObserver, sessionDescription);

            // The offer's type string and SDP text are sent as "process_offer" to the current
            // receive address.
            String type = SdpUtils.sdpType2String(sessionDescription);

            WSMessage wsMessage = new WSMessage();
            wsMessage.action = "process_offer";
            wsMessage.address = receiveAddresses.get(0);
            wsMessage.body = new HashMap<>();
            wsMessage.body.put("type", type);
            wsMessage.body.put("sdp", sessionDescription.description);
            sendMessage(wsMessage);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "offer create error:::::" + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "local session description set error:::::" + error);
        }
    }

    /**
     * Only the failure to apply the remote answer is logged; success needs no further step.
     */
    private class AnswerSdpObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
        }

        @Override
        public void onSetFailure(String s) {
            Log.e(TAG, "remote session description set error:::::" + s);
        }
    }


    /**
     * Video and audio observers share one handler, so the listener cannot tell which track a state
     * came from.
     */
    private class VideoStatsObjServer implements StatsObserver {

        @Override
        public void onComplete(StatsReport[] reports) {
            if (reports == null)
                return;
            statsReportArray2State(reports);
        }
    }

    private class AudioStatsObServer implements StatsObserver {
        @Override
        public void onComplete(StatsReport[] reports) {
            if (reports == null)
                return;

            statsReportArray2State(reports);
        }
    }

    /**
     * Runs on ExcutorPool and requests stats about every three seconds until stopped.
     */
    private class StatusRunnable implements Runnable {

        private boolean keepAlive = false;
        private Future taskFuture;

        /**
         * keepAlive is set before submitting, so the loop does not exit at once on its first
         * check.
         */
        public void start() {
            keepAlive = true;
            taskFuture = ExcutorPool.submit(this);
        }

        /**
         * Cancelling with interrupt ends the sleep early; the catch swallows the interruption and
         * the loop test, which now sees keepAlive false, ends the task.
         */
        public void stop() {
            synchronized (this) {
                keepAlive = false;
            }
            if (taskFuture != null)
                taskFuture.cancel(true);
        }

        @Override
        public void run() {

            while (keepAlive) {
                try {
                    //TODO 没有视频需要进行判断
                    synchronized (this) {
                        // The video getStats call happens inside this condition: when video is
                        // disabled or there is no video track, the test passes without a video
                        // request; otherwise the call is made and its boolean result decides
                        // whether audio stats are also requested.
                        if (keepAlive && peerConnection != null && webRTCMediaStream.getMediaStream() != null && (!webRTCMediaStream.isVideoEnable() || (webRTCMediaStream.getMediaStream().videoTracks != null && webRTCMediaStream.getMediaStream().videoTracks.size() > 0 ? peerConnection.getStats(videoCallback, webRTCMediaStream.getMediaStream().videoTracks.get(0)) : true))) {
                            // When audio is enabled, the first audio track's stats are requested
                            // through both observers, so one cycle can yield two audio-based
                            // states.
                            if (webRTCMediaStream.isAudioEnable()) {
                                if (webRTCMediaStream.getMediaStream().videoTracks != null && webRTCMediaStream.getMediaStream().audioTracks.size() > 0) {
                                    peerConnection.getStats(videoCallback, webRTCMediaStream.getMediaStream().audioTracks.get(0));
                                }

                                peerConnection.getStats(audioCallback, webRTCMediaStream.getMediaStream().audioTracks.get(0));
                            }

                        }
                    }

                    // This sleep sets the polling interval to 3000 ms.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Of the connection events, only ICE candidates and ICE state changes are acted on; the others
     * are ignored.
     */
    public class PeerConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.e(TAG, "onIceConnectionState chagne:::::::" + iceConnectionState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Each local candidate goes out right away as "add_candidate", carrying its SDP line,
            // sdpMid and sdpMLineIndex, so the peer can add it to its side.
            WSMessage wsMessage = new WSMessage();
            wsMessage.action = "add_candidate";
            wsMessage.address = receiveAddresses.get(0);
            wsMessage.body = new HashMap<>();
            wsMessage.body.put("candidate", iceCandidate.sdp);
            wsMessage.body.put("sdpMid", iceCandidate.sdpMid);
            wsMessage.body.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            sendMessage(wsMessage);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {

        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }
}
