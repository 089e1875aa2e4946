/* Stand-in for the WebRTC native library (org.webrtc): only what the app calls, with no native code. */
package org.webrtc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plan B style negotiation without any transport. Offers and answers are SDP texts with one
 * m-line per track (and a recvonly m-line for a kind the constraints ask to receive without a
 * local track). A remote description whose m-lines send media brings a remote MediaStream with
 * one track per such m-line (Observer.onAddStream). getStats reports as googRtt the time in ms
 * from the last offer made here to the remote answer being set. Callbacks run on the caller's
 * thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState {}

    public enum IceGatheringState {}

    public static class IceServer {
        final String urls;
        final String username;
        final String password;

        private IceServer(String urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final String urls;
            private String username = "";
            private String password = "";

            private Builder(String urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /** One m-line: its kind, direction and the stream and track it carries (null when none). */
    private static class MLine {
        String kind;
        String direction = "sendrecv";
        String streamId;
        String trackId;

        MLine(String kind, String direction, String streamId, String trackId) {
            this.kind = kind;
            this.direction = direction;
            this.streamId = streamId;
            this.trackId = trackId;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    /**
     * Kept only: unlike the library, this stub never contacts a STUN or TURN server.
     */
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private final long sessionId = System.currentTimeMillis();
    private int sdpVersion;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile MediaStream remoteStream;
    private volatile long offerCreatedNanos;
    private volatile long roundTripMs = -1;
    private volatile boolean closed;
    private volatile SignalingState signalingState = SignalingState.STABLE;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return !closed && localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            return;
        }
        boolean receiveAudio = constraints != null && constraints.isTrue("OfferToReceiveAudio");
        boolean receiveVideo = constraints != null && constraints.isTrue("OfferToReceiveVideo");
        List<MLine> lines = new ArrayList<>();
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                lines.add(new MLine("audio", receiveAudio ? "sendrecv" : "sendonly", stream.id, track.id));
                hasAudio = true;
            }
            for (VideoTrack track : stream.videoTracks) {
                lines.add(new MLine("video", receiveVideo ? "sendrecv" : "sendonly", stream.id, track.id));
                hasVideo = true;
            }
        }
        if (receiveAudio && !hasAudio) {
            lines.add(new MLine("audio", "recvonly", null, null));
        }
        if (receiveVideo && !hasVideo) {
            lines.add(new MLine("video", "recvonly", null, null));
        }
        offerCreatedNanos = System.nanoTime();
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, toSdp(lines)));
    }

    /** Answers the remote offer m-line by m-line, sending a local track of the kind where the offer receives. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = remoteDescription;
        if (closed || offer == null || offer.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            return;
        }
        Deque<MLine> audio = new ArrayDeque<>();
        Deque<MLine> video = new ArrayDeque<>();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                audio.add(new MLine("audio", null, stream.id, track.id));
            }
            for (VideoTrack track : stream.videoTracks) {
                video.add(new MLine("video", null, stream.id, track.id));
            }
        }
        List<MLine> lines = new ArrayList<>();
        for (MLine remote : parse(offer.description)) {
            Deque<MLine> tracks = remote.kind.equals("audio") ? audio : video;
            MLine local = remote.receives() && !tracks.isEmpty() ? tracks.poll() : new MLine(remote.kind, null, null, null);
            local.kind = remote.kind;
            local.direction = local.trackId != null
                    ? (remote.sends() ? "sendrecv" : "sendonly")
                    : (remote.sends() ? "recvonly" : "inactive");
            lines.add(local);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, toSdp(lines)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed || (sdp.type == SessionDescription.Type.ANSWER && !isType(remoteDescription, SessionDescription.Type.OFFER))) {
            sdpObserver.onSetFailure("Failed to set local " + sdp.type + " sdp: Called in wrong state.");
            return;
        }
        localDescription = sdp;
        // The library also reports each new state, here and in setRemoteDescription, through
        // Observer.onSignalingChange. This stub never calls it, so only signalingState() shows the
        // change.
        signalingState = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
        sdpObserver.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed || (sdp.type == SessionDescription.Type.ANSWER && !isType(localDescription, SessionDescription.Type.OFFER))) {
            sdpObserver.onSetFailure("Failed to set remote " + sdp.type + " sdp: Called in wrong state.");
            return;
        }
        if (sdp.type == SessionDescription.Type.ANSWER && offerCreatedNanos != 0) {
            roundTripMs = (System.nanoTime() - offerCreatedNanos) / 1000000L;
        }
        remoteDescription = sdp;
        signalingState = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
        sdpObserver.onSetSuccess();

        MediaStream stream = null;
        int index = 0;
        for (MLine line : parse(sdp.description)) {
            if (!line.sends()) {
                continue;
            }
            if (stream == null) {
                stream = new MediaStream(line.streamId != null ? line.streamId : "remote");
            }
            String trackId = line.trackId != null ? line.trackId : line.kind + index++;
            if (line.kind.equals("audio")) {
                stream.addTrack(new AudioTrack(trackId));
            } else if (line.kind.equals("video")) {
                stream.addTrack(new VideoTrack(trackId));
            }
        }
        if (stream != null) {
            // Each remote description that sends media replaces the remote stream with a new one
            // and reports both removal and addition, even when its stream id is unchanged. The
            // library fires onAddStream only for a stream it has not seen before, and it also
            // calls onAddTrack per track, which this stub never does.
            if (remoteStream != null) {
                observer.onRemoveStream(remoteStream);
            }
            remoteStream = stream;
            observer.onAddStream(stream);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Candidates are only stored, and no local candidates are gathered, so
        // Observer.onIceCandidate and the ICE state callbacks never fire here, unlike the library.
        return !closed && remoteCandidates.add(candidate);
    }

    /** Reports googRtt once an answer to an offer made here has been set. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("googTrackId", track == null ? "" : track.id));
        if (roundTripMs >= 0) {
            values.add(new StatsReport.Value("googRtt", String.valueOf(roundTripMs)));
        }
        statsObserver.onComplete(new StatsReport[]{new StatsReport(values.toArray(new StatsReport.Value[0]))});
        return true;
    }

    public SignalingState signalingState() {
        return closed ? SignalingState.CLOSED : signalingState;
    }

    public void close() {
        // This only sets a flag. The library also reports the closed state through the Observer
        // callbacks, which this stub does not.
        closed = true;
    }

    public void dispose() {
        close();
        // The library disposes each local stream here as well. This stub only forgets them, so
        // their tracks are not disposed.
        localStreams.clear();
        if (remoteStream != null) {
            remoteStream.dispose();
        }
    }

    private static boolean isType(SessionDescription sdp, SessionDescription.Type type) {
        return sdp != null && sdp.type == type;
    }

    private String toSdp(List<MLine> lines) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++sdpVersion) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < lines.size(); i++) {
            MLine line = lines.get(i);
            sdp.append("m=").append(line.kind).append(line.kind.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=").append(line.direction).append("\r\n");
            if (line.trackId != null) {
                sdp.append("a=msid:").append(line.streamId).append(' ').append(line.trackId).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static List<MLine> parse(String description) {
        List<MLine> lines = new ArrayList<>();
        MLine current = null;
        for (String text : description.split("\r?\n")) {
            if (text.startsWith("m=")) {
                int end = text.indexOf(' ');
                current = new MLine(text.substring(2, end < 0 ? text.length() : end), "sendrecv", null, null);
                lines.add(current);
            } else if (current != null && text.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current.direction = text.substring(2);
            } else if (current != null && text.startsWith("a=msid:")) {
                String[] ids = text.substring(7).split(" ");
                current.streamId = ids[0];
                current.trackId = ids.length > 1 ? ids[1] : null;
            }
        }
        return lines;
    }
}
