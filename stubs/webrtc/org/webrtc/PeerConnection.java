// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.webrtc.audio.NativeAudioDevice;

/**
 * A peer connection that codes no media. createOffer writes an SDP text from the senders, the data channels and
 * the constraints; once a local offer and the remote answer are set, the connection announces the remote tracks of
 * the answer (onAddTrack), one host candidate per media section, and ICE and connection state CONNECTED, provided
 * the answer carries a candidate. Remote video tracks then get a black frame of the answer's frame size every
 * 66 ms, remote audio tracks a silent 10 ms block every 10 ms; the audio track it sends gets what the audio device
 * captures. Observers are called on the factory's signaling thread; stats come from what the tracks and receivers
 * counted.
 */
public class PeerConnection {
    /**
     * The library's IceConnectionState also has CHECKING, COMPLETED and CLOSED; this stub keeps
     * four values, and its observer only ever hears CONNECTED.
     */
    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED }

    /**
     * The library's IceGatheringState also has NEW and GATHERING; here only COMPLETE exists, and
     * it is reported once, after connect has announced the local candidates.
     */
    public enum IceGatheringState { COMPLETE }

    /**
     * The library's SignalingState also has HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER and
     * HAVE_REMOTE_PRANSWER; this stub cannot take a remote offer, so it only moves between STABLE,
     * HAVE_LOCAL_OFFER and CLOSED.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /**
     * This enum and the five after it keep one value each, where the library also offers BALANCED
     * and MAXCOMPAT bundling, NEGOTIATE for RTCP mux, enabled TCP candidates, gathering once, RSA
     * keys and Unified Plan; no code in this stub reads any of them.
     */
    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum TcpCandidatePolicy { DISABLED }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum SdpSemantics { PLAN_B }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        private final String uri;
        private final String username;
        private final String password;
        private final List<String> tlsAlpnProtocols;
        private final List<String> tlsEllipticCurves;

        private IceServer(Builder builder) {
            uri = builder.uri;
            username = builder.username;
            password = builder.password;
            tlsAlpnProtocols = builder.tlsAlpnProtocols;
            tlsEllipticCurves = builder.tlsEllipticCurves;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";
            private List<String> tlsAlpnProtocols = new ArrayList<>();
            private List<String> tlsEllipticCurves = new ArrayList<>();

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder setTlsAlpnProtocols(List<String> protocols) {
                this.tlsAlpnProtocols = protocols;
                return this;
            }

            public Builder setTlsEllipticCurves(List<String> curves) {
                this.tlsEllipticCurves = curves;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(this);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof IceServer)) {
                return false;
            }
            IceServer server = (IceServer) other;
            return Objects.equals(uri, server.uri) && Objects.equals(username, server.username)
                    && Objects.equals(password, server.password)
                    && Objects.equals(tlsAlpnProtocols, server.tlsAlpnProtocols)
                    && Objects.equals(tlsEllipticCurves, server.tlsEllipticCurves);
        }
    }

    public static class RTCConfiguration {
        /**
         * Only audioDeviceModuleIndex is read by this stub. The ICE servers and the other options
         * are stored and then ignored, whereas the library passes the whole configuration to its
         * native connection, which gathers candidates through those servers.
         */
        final List<IceServer> iceServers;
        public boolean disableIpv6;
        public boolean disableIPv6OnWifi;
        public boolean pruneTurnPorts;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public SdpSemantics sdpSemantics;
        public Boolean enableDtlsSrtp;
        public boolean enableRtpDataChannel;
        public boolean enableCpuOveruseDetection;
        public int audioJitterBufferMaxPackets;
        public int audioDeviceModuleIndex;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m-section of a remote description. */
    private static class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String msidStream;
        String msidTrack;
        int width = 640;
        int height = 360;
    }

    private static final String TAG = "PeerConnection";
    private static final int VIDEO_FRAME_PERIOD_MS = 66;
    private static final int AUDIO_BLOCK_MS = 10;
    private static final int AUDIO_SAMPLE_RATE = 48000;
    private static final int AUDIO_CHANNELS = 2;

    private final PeerConnectionFactory factory;
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final List<ScheduledFuture<?>> pumps = new ArrayList<>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final int localPort = ThreadLocalRandom.current().nextInt(49152, 65536);
    private final String fingerprint;
    private String iceUfrag;
    private String icePwd;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String remoteHostIp;
    private int remoteHostPort;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile boolean closed;
    private boolean recording;
    // What the audio device captures while the connection records goes out on its audio sender.
    private final NativeAudioDevice.CaptureSink captureSink = (pcm, sampleRate, channels) -> {
        RtpSender audio = sender("audio");
        if (audio != null && audio.track() instanceof AudioTrack) {
            AudioTrack track = (AudioTrack) audio.track();
            track.deliver(pcm, sampleRate, channels);
            audio.onAudioLevel(track.enabled() ? track.level : 0, pcm.length * 1000 / (sampleRate * channels * 2));
        }
    };
    private boolean playing;
    private FileOutputStream recorder;
    private long recorderStartFrames;
    private long recorderStartBlocks;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
        // The fingerprint is 32 random bytes, not the SHA-256 digest of a DTLS certificate as in
        // the library.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            hex.append(i == 0 ? "" : ":").append(String.format("%02X", ThreadLocalRandom.current().nextInt(256)));
        }
        fingerprint = hex.toString();
        newIceCredentials();
    }

    private void newIceCredentials() {
        iceUfrag = randomText(8);
        icePwd = randomText(24);
    }

    private static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return text.toString();
    }

    private void post(Runnable task) {
        factory.signalingHandler.post(task);
    }

    public RtpSender createSender(String kind, String streamId) {
        if (closed) {
            return null;
        }
        RtpSender sender = new RtpSender(kind, streamId);
        sender.owner = this;
        senders.add(sender);
        return sender;
    }

    /** A data channel of the connection: the offers made after it carry an application section. */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) {
            return null;
        }
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        return channel;
    }

    private RtpSender sender(String kind) {
        for (RtpSender sender : senders) {
            if (sender.kind.equals(kind)) {
                return sender;
            }
        }
        return null;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("peer connection is closed");
                return;
            }
            if ("true".equals(constraints.get("IceRestart"))) {
                newIceCredentials();
            }
            String layers = constraints.get("googNumSimulcastLayers");
            RtpSender video = sender("video");
            if (layers != null && video != null) {
                video.setEncodingCount(Math.max(1, Integer.parseInt(layers)));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer(
                    "true".equals(constraints.get("OfferToReceiveAudio")),
                    "true".equals(constraints.get("OfferToReceiveVideo")))));
        });
    }

    /**
     * The library builds its offer from the codecs and transports it supports. This stub writes
     * fixed text instead: opus as payload 111, H264 as payload 96, port 9 and no candidates.
     */
    private String offer(boolean receiveAudio, boolean receiveVideo) {
        List<String> kinds = new ArrayList<>();
        if (sender("audio") != null || receiveAudio) {
            kinds.add("audio");
        }
        if (sender("video") != null || receiveVideo) {
            kinds.add("video");
        }
        if (!dataChannels.isEmpty()) {
            kinds.add("application");
        }
        Set<String> streamIds = new LinkedHashSet<>();
        for (RtpSender sender : senders) {
            if (sender.streamId != null) {
                streamIds.add(sender.streamId);
            }
        }
        StringBuilder sdp = new StringBuilder("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\n");
        if (!kinds.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (int mid = 0; mid < kinds.size(); mid++) {
                sdp.append(' ').append(mid);
            }
            sdp.append("\r\n");
        }
        if (!streamIds.isEmpty()) {
            sdp.append("a=msid-semantic: WMS ").append(String.join(" ", streamIds)).append("\r\n");
        }
        for (int mid = 0; mid < kinds.size(); mid++) {
            String kind = kinds.get(mid);
            boolean audio = kind.equals("audio");
            RtpSender sender = sender(kind);
            boolean receive = audio ? receiveAudio : receiveVideo;
            boolean data = kind.equals("application");
            sdp.append("m=").append(kind).append(data ? " 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                            : audio ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                    .append("a=ice-pwd:").append(icePwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:actpass\r\n")
                    .append("a=mid:").append(mid).append("\r\n");
            if (data) {
                sdp.append("a=sctp-port:5000\r\n");
                continue;
            }
            sdp.append("a=").append(sender == null ? "recvonly" : receive ? "sendrecv" : "sendonly").append("\r\n");
            if (sender != null && sender.track() != null) {
                sdp.append("a=msid:").append(sender.streamId).append(' ').append(sender.track().id).append("\r\n");
            }
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 H264/90000\r\n");
            int layers = sender == null || audio ? 1 : sender.encodingCount();
            if (layers > 1) {
                StringBuilder rids = new StringBuilder();
                for (int rid = 0; rid < layers; rid++) {
                    sdp.append("a=rid:").append(rid).append(" send\r\n");
                    rids.append(rid == 0 ? "" : ";").append(rid);
                }
                sdp.append("a=simulcast:send ").append(rids).append("\r\n");
            }
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            // Only offers are accepted here. The library also takes a local answer or provisional
            // answer, as when the remote side made the offer.
            if (closed || description == null || description.type != SessionDescription.Type.OFFER
                    || !isSdp(description.description)) {
                sdpObserver.onSetFailure(closed ? "peer connection is closed" : "not a local offer");
                return;
            }
            localDescription = description;
            signalingState = SignalingState.HAVE_LOCAL_OFFER;
            sdpObserver.onSetSuccess();
            notifySignalingChange();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            // Only an answer to the local offer is accepted. The library also takes a remote offer
            // in STABLE state and then moves to HAVE_REMOTE_OFFER.
            if (closed || description == null || description.type != SessionDescription.Type.ANSWER
                    || !isSdp(description.description) || signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure(closed ? "peer connection is closed" : "not an answer to a local offer");
                return;
            }
            remoteDescription = description;
            signalingState = SignalingState.STABLE;
            sdpObserver.onSetSuccess();
            notifySignalingChange();
            connect();
        });
    }

    private static boolean isSdp(String text) {
        return text != null && text.startsWith("v=0");
    }

    private void notifySignalingChange() {
        Logging.log(Logging.Severity.LS_INFO, TAG, "signaling state " + signalingState);
        observer.onSignalingChange(signalingState);
    }

    private List<Section> parseRemote() {
        List<Section> sections = new ArrayList<>();
        remoteHostIp = null;
        for (String line : remoteDescription.description.split("\r?\n")) {
            Section section = sections.isEmpty() ? null : sections.get(sections.size() - 1);
            if (line.startsWith("m=")) {
                section = new Section();
                section.kind = line.substring(2).split(" ")[0];
                section.mid = String.valueOf(sections.size());
                sections.add(section);
            } else if (line.startsWith("a=candidate:")) {
                // a=candidate:<foundation> <component> <transport> <priority> <ip> <port> typ <type>
                String[] fields = line.split(" ");
                if (fields.length >= 8 && fields[7].equals("host")) {
                    remoteHostIp = fields[4];
                    remoteHostPort = Integer.parseInt(fields[5]);
                }
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section.mid = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                section.msidStream = ids[0];
                section.msidTrack = ids.length > 1 ? ids[1] : ids[0];
            } else if (line.startsWith("a=framesize:")) {
                String[] size = line.substring(line.indexOf(' ') + 1).split("-");
                section.width = Integer.parseInt(size[0].trim());
                section.height = Integer.parseInt(size[1].trim());
            }
        }
        return sections;
    }

    /** Both descriptions are set: remote tracks, candidates, ICE and the media pumps. */
    private void connect() {
        List<Section> sections = parseRemote();
        for (Section section : sections) {
            boolean video = section.kind.equals("video");
            if (!video && !section.kind.equals("audio") || section.msidTrack == null
                    || !(section.direction.equals("sendonly") || section.direction.equals("sendrecv"))) {
                continue;
            }
            RtpReceiver receiver;
            MediaStream stream;
            synchronized (receivers) {
                if (receivers.containsKey(section.msidTrack)) {
                    continue;
                }
                MediaStreamTrack track = video ? new VideoTrack(section.msidTrack, null) : new AudioTrack(section.msidTrack);
                receiver = new RtpReceiver(track);
                receivers.put(section.msidTrack, receiver);
                stream = remoteStreams.computeIfAbsent(section.msidStream, MediaStream::new);
                if (video) {
                    stream.videoTracks.add((VideoTrack) track);
                }
            }
            observer.onAddTrack(receiver, new MediaStream[] {stream});
            startPump(receiver, section);
        }
        if (remoteHostIp == null) {
            Logging.log(Logging.Severity.LS_WARNING, TAG, "the answer carries no host candidate: ICE cannot connect");
            return;
        }
        IceCandidate first = null;
        for (int index = 0; index < sections.size(); index++) {
            IceCandidate candidate = new IceCandidate(sections.get(index).mid, index,
                    "candidate:1 1 udp 2130706431 127.0.0.1 " + localPort + " typ host");
            first = first == null ? candidate : first;
            observer.onIceCandidate(candidate);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        if (first != null) {
            observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(first));
        }
        iceConnectionState = IceConnectionState.CONNECTED;
        Logging.log(Logging.Severity.LS_INFO, TAG, "ICE connected to " + remoteHostIp + ":" + remoteHostPort);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        syncAudioDevice();
    }

    /**
     * The audio device module of the configuration captures while the connection is connected and
     * sends an audio track, and plays out while it receives one.
     */
    synchronized void syncAudioDevice() {
        NativeAudioDevice.Module device = factory.audioDevice(configuration.audioDeviceModuleIndex);
        if (device == null) {
            return;
        }
        boolean connected = !closed && iceConnectionState == IceConnectionState.CONNECTED;
        RtpSender audio = sender("audio");
        boolean record = connected && audio != null && audio.track() != null;
        boolean play = false;
        synchronized (receivers) {
            for (RtpReceiver receiver : receivers.values()) {
                play |= connected && receiver.track() instanceof AudioTrack;
            }
        }
        if (record && !recording) {
            recording = device.startRecording();
            if (recording) {
                device.addCaptureSink(captureSink);
            }
        } else if (!record && recording) {
            recording = false;
            device.removeCaptureSink(captureSink);
            device.stopRecording();
        }
        if (play && !playing) {
            playing = device.startPlayout();
        } else if (!play && playing) {
            playing = false;
            device.stopPlayout();
        }
    }

    /** Counts a packet per frame or block while the receiver's stream is enabled and feeds the track's sinks. */
    private void startPump(RtpReceiver receiver, Section section) {
        MediaStreamTrack track = receiver.track();
        Runnable tick;
        int periodMs;
        if (track instanceof VideoTrack) {
            VideoTrack video = (VideoTrack) track;
            periodMs = VIDEO_FRAME_PERIOD_MS;
            tick = () -> {
                if (closed || video.disposed || !receiver.streamEnabled || iceConnectionState != IceConnectionState.CONNECTED) {
                    return;
                }
                receiver.onPacket(section.width * section.height * 3 / 2);
                if (video.enabled() && video.hasSinks()) {
                    VideoFrame frame = new VideoFrame(JavaI420Buffer.blank(section.width, section.height), 0,
                            System.nanoTime());
                    video.deliver(frame);
                    frame.release();
                }
            };
        } else {
            AudioTrack audio = (AudioTrack) track;
            periodMs = AUDIO_BLOCK_MS;
            tick = () -> {
                if (closed || audio.disposed || !receiver.streamEnabled || iceConnectionState != IceConnectionState.CONNECTED) {
                    return;
                }
                byte[] block = new byte[AUDIO_SAMPLE_RATE / 1000 * AUDIO_BLOCK_MS * AUDIO_CHANNELS * 2];
                receiver.onPacket(block.length);
                audio.deliver(block, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
                receiver.onAudioLevel(audio.level, AUDIO_BLOCK_MS);
            };
        }
        synchronized (pumps) {
            pumps.add(factory.mediaExecutor.scheduleAtFixedRate(() -> {
                try {
                    tick.run();
                } catch (RuntimeException e) {
                    Logging.log(Logging.Severity.LS_ERROR, TAG, "media pump: " + e);
                }
            }, periodMs, periodMs, TimeUnit.MILLISECONDS));
        }
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(statsReport(false)));
    }

    /** Only the audio-level stats. */
    public void getSimpleAudioStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onSimpleAudioStatsDelivered(statsReport(true)));
    }

    /**
     * Several members are fixed in this stub where the library reports measured values:
     * packetsLost, FIR, PLI and NACK counts, encode time, current delay and jitter buffer are
     * always zero, and the encoder and decoder implementation always read "none".
     */
    private RTCStatsReport statsReport(boolean audioLevelsOnly) {
        long timestampUs = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new HashMap<>();
        for (RtpSender sender : senders) {
            MediaStreamTrack track = sender.track();
            if (track != null) {
                senderStats(stats, timestampUs, sender, track);
            }
        }
        List<RtpReceiver> receiving;
        synchronized (receivers) {
            receiving = new ArrayList<>(receivers.values());
        }
        for (RtpReceiver receiver : receiving) {
            receiverStats(stats, timestampUs, receiver);
        }
        if (remoteHostIp != null) {
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("candidateType", "host");
            candidate.put("ip", remoteHostIp);
            candidate.put("port", remoteHostPort);
            put(stats, timestampUs, "remote-candidate", "RTCIceCandidate_remote", candidate);
        }
        if (audioLevelsOnly) {
            stats.values().removeIf(item -> !item.getMembers().containsKey("audioLevel"));
        }
        return new RTCStatsReport(timestampUs, stats);
    }

    private static void put(Map<String, RTCStats> stats, long timestampUs, String type, String id,
                            Map<String, Object> members) {
        stats.put(id, new RTCStats(timestampUs, type, id, members));
    }

    private static String codec(Map<String, RTCStats> stats, long timestampUs, boolean video) {
        String id = video ? "RTCCodec_video_96" : "RTCCodec_audio_111";
        Map<String, Object> codec = new HashMap<>();
        codec.put("mimeType", video ? "video/H264" : "audio/opus");
        codec.put("clockRate", video ? 90000L : 48000L);
        put(stats, timestampUs, "codec", id, codec);
        return id;
    }

    private static void senderStats(Map<String, RTCStats> stats, long timestampUs, RtpSender sender,
                                     MediaStreamTrack track) {
        boolean video = track instanceof VideoTrack;
        Map<String, Object> outbound = new HashMap<>();
        Map<String, Object> source = new HashMap<>();
        outbound.put("kind", sender.kind);
        outbound.put("ssrc", sender.ssrc);
        outbound.put("codecId", codec(stats, timestampUs, video));
        source.put("kind", sender.kind);
        if (video) {
            VideoTrack videoTrack = (VideoTrack) track;
            Map<String, Object> trackStats = new HashMap<>();
            synchronized (videoTrack) {
                outbound.put("bytesSent", BigInteger.valueOf(videoTrack.bytes));
                outbound.put("packetsSent", videoTrack.frames);
                outbound.put("firstPktSentTime", BigInteger.valueOf(videoTrack.firstFrameTimeMs));
                trackStats.put("frameWidth", (long) videoTrack.width);
                trackStats.put("frameHeight", (long) videoTrack.height);
                trackStats.put("framesSent", videoTrack.frames);
            }
            double fps = videoTrack.framesPerSecond();
            outbound.put("totalEncodeTime", 0.0);
            outbound.put("firCount", 0L);
            outbound.put("pliCount", 0L);
            outbound.put("nackCount", 0L);
            outbound.put("encoderImplementation", "none");
            trackStats.put("remoteSource", false);
            trackStats.put("kind", "video");
            trackStats.put("framesPerSecond", fps);
            put(stats, timestampUs, "track", "RTCMediaStreamTrack_sender_" + track.id, trackStats);
            source.put("framesPerSecond", Math.round(fps));
        } else if (track instanceof AudioTrack) {
            AudioTrack audioTrack = (AudioTrack) track;
            synchronized (audioTrack) {
                outbound.put("bytesSent", BigInteger.valueOf(audioTrack.bytes));
                outbound.put("packetsSent", audioTrack.blocks);
                outbound.put("firstPktSentTime", BigInteger.ZERO);
                if (audioTrack.blocks > 0) {
                    source.put("audioLevel", audioTrack.level / 32767.0);
                }
            }
        }
        put(stats, timestampUs, "outbound-rtp", "RTCOutboundRTP_" + sender.ssrc, outbound);
        put(stats, timestampUs, "media-source", "RTCMediaSource_" + sender.ssrc, source);
    }

    private static void receiverStats(Map<String, RTCStats> stats, long timestampUs, RtpReceiver receiver) {
        MediaStreamTrack track = receiver.track();
        boolean video = track instanceof VideoTrack;
        Map<String, Object> inbound = new HashMap<>();
        Map<String, Object> trackStats = new HashMap<>();
        String kind = video ? "video" : "audio";
        inbound.put("kind", kind);
        inbound.put("ssrc", receiver.ssrc);
        inbound.put("codecId", codec(stats, timestampUs, video));
        inbound.put("packetsLost", 0);
        synchronized (receiver) {
            inbound.put("bytesReceived", BigInteger.valueOf(receiver.bytes));
            inbound.put("packetsReceived", receiver.packets);
        }
        trackStats.put("remoteSource", true);
        trackStats.put("kind", kind);
        trackStats.put("currentDelaySec", 0.0);
        trackStats.put("jitterBufferSec", 0.0);
        if (video) {
            VideoTrack videoTrack = (VideoTrack) track;
            long fps = Math.round(videoTrack.framesPerSecond());
            inbound.put("decoderImplementation", "none");
            inbound.put("firCount", 0L);
            inbound.put("pliCount", 0L);
            inbound.put("nackCount", 0L);
            synchronized (videoTrack) {
                if (videoTrack.frames > 0) {
                    trackStats.put("frameWidth", (long) videoTrack.width);
                    trackStats.put("frameHeight", (long) videoTrack.height);
                }
            }
            trackStats.put("framesReceived", inbound.get("packetsReceived"));
            trackStats.put("framesDropped", 0L);
            trackStats.put("receiveFps", fps);
            trackStats.put("decodingFps", fps);
            trackStats.put("renderFps", fps);
        } else {
            AudioTrack audioTrack = (AudioTrack) track;
            synchronized (audioTrack) {
                if (audioTrack.blocks > 0) {
                    trackStats.put("audioLevel", audioTrack.level / 32767.0);
                }
                trackStats.put("totalSamplesDuration",
                        audioTrack.sampleRate == 0 ? 0.0 : (double) audioTrack.samplesPerChannel / audioTrack.sampleRate);
            }
            trackStats.put("interruptionCount", 0L);
            trackStats.put("totalInterruptionDuration", 0.0);
        }
        put(stats, timestampUs, "inbound-rtp", "RTCInboundRTP_" + receiver.ssrc, inbound);
        put(stats, timestampUs, "track", "RTCMediaStreamTrack_receiver_" + track.id, trackStats);
    }

    /** Writes a small header to path and, on stopRecorder, what passed meanwhile. 0 on success. */
    public synchronized int startRecorder(String path, int quality) {
        if (recorder != null || closed) {
            return -1;
        }
        try {
            recorder = new FileOutputStream(path);
            recorder.write(("# recording, quality " + quality + ", started " + System.currentTimeMillis() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logging.log(Logging.Severity.LS_ERROR, TAG, "startRecorder " + path + ": " + e);
            closeRecorder();
            return -1;
        }
        long[] counts = mediaCounts();
        recorderStartFrames = counts[0];
        recorderStartBlocks = counts[1];
        return 0;
    }

    public synchronized int stopRecorder() {
        if (recorder == null) {
            return -1;
        }
        long[] counts = mediaCounts();
        int result = 0;
        try {
            recorder.write(("videoFrames=" + (counts[0] - recorderStartFrames) + "\naudioBlocks="
                    + (counts[1] - recorderStartBlocks) + "\nstopped " + System.currentTimeMillis() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            result = -1;
        }
        closeRecorder();
        return result;
    }

    private void closeRecorder() {
        try {
            if (recorder != null) {
                recorder.close();
            }
        } catch (IOException e) {
            Logging.log(Logging.Severity.LS_WARNING, TAG, "close recorder: " + e);
        }
        recorder = null;
    }

    /** Video frames and audio blocks the connection's tracks have passed so far. */
    private long[] mediaCounts() {
        List<MediaStreamTrack> tracks = new ArrayList<>();
        for (RtpSender sender : senders) {
            tracks.add(sender.track());
        }
        synchronized (receivers) {
            for (RtpReceiver receiver : receivers.values()) {
                tracks.add(receiver.track());
            }
        }
        long[] counts = new long[2];
        for (MediaStreamTrack track : tracks) {
            if (track instanceof VideoTrack) {
                counts[0] += ((VideoTrack) track).frames;
            } else if (track instanceof AudioTrack) {
                counts[1] += ((AudioTrack) track).blocks;
            }
        }
        return counts;
    }

    /** Closes the connection: the pumps and the recorder stop, and the observer hears CLOSED. */
    public void dispose() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (recorder != null) {
                stopRecorder();
            }
            syncAudioDevice();
        }
        synchronized (pumps) {
            for (ScheduledFuture<?> pump : pumps) {
                pump.cancel(false);
            }
            pumps.clear();
        }
        synchronized (receivers) {
            for (RtpReceiver receiver : receivers.values()) {
                receiver.track().dispose();
            }
        }
        signalingState = SignalingState.CLOSED;
        post(() -> {
            notifySignalingChange();
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }
}
