/*
 * Builds and owns one WebRTC PeerConnectionFactory and the media objects around it. Setup runs in
 * this order: process-wide field trials, two audio device modules (main and sub), video encoder
 * and decoder factories whose hardware parts can be swapped later, and one effect processor plus
 * two watermarkers. Local and remote streams are kept in one list and found by id or by
 * camera/screen type. Most public methods post their work to a single connection thread, so that
 * list, the ADMs and the effect objects are changed there one task at a time. Configuration
 * changes go through onCheck, which can refuse them, and then onChanged and setParameters. Streams
 * call back into the PeerConnectionFactoryInterface methods to get connections, sources and
 * tracks, and captured audio samples from the ADMs are copied out to app callbacks.
 */
package com.zalmevik.hirtc.android.kit;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.effect.EffectCallback;
import com.zalmevik.hirtc.android.kit.effect.EffectProcessor;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioDeviceModuleBuilder;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioSamples;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.HiCloudAudioDeviceModule;
import com.zalmevik.hirtc.android.kit.engine.audio.SamplesReadyCallback;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;
import com.zalmevik.hirtc.android.kit.engine.vdec.DefaultVideoDecoderFactory;
import com.zalmevik.hirtc.android.kit.engine.vdec.H264Utils;
import com.zalmevik.hirtc.android.kit.engine.vdec.HardwareVideoDecoderFactory;
import com.zalmevik.hirtc.android.kit.engine.vdec.HardwareVideoEncoderFactory;
import com.zalmevik.hirtc.android.kit.engine.vdec.SimulcastVideoEncoderFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Has three roles: the factory interface streams use, the receiver of ADM sample callbacks, and a
 * configuration listener. The constructor initializes the process-wide PeerConnectionFactory
 * library.
 */
public class PeerConnectionManager
        implements PeerConnectionFactoryInterface, SamplesReadyCallback, ChangeCallback {
    /**
     * Number of local stream slots. In the boolean-keyed methods, slot 0 is the camera (main)
     * stream and slot 1 the screen stream. This value also sets how many watermarkers exist and
     * bounds the effect loops.
     */
    public static final int LOCAL_STREAM_SUPPORT_MAX = 2;
    /**
     * Number of audio device modules built by createAudioDeviceModule. Throughout this class,
     * index 0 is the main ADM and index 1 the sub ADM.
     */
    public static final int ADM_SUPPORT_MAX = 2;
    /**
     * Largest number of simulcast layers onCheck accepts for v_cep and v_sep.
     */
    public static final int SIMULCAST_LAYER_SUPPORT_MAX = 3;
    // Field trial constant for enabling FlexFEC.
    private static final String VIDEO_FLEXFEC_FIELDTRIAL =
            "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    /**
     * prepareTrials appends this only when the BWE flag (m_bwe) is on.
     */
    private final static String ENABLEBweTeCapExperiment =
            "WebRTC-BweTeCap/Enabled/";
    /**
     * prepareTrials always adds this one, ENABLESPSPPSIDR and SENDNACKDELAYMS at the front of
     * every trial string.
     */
    private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";
    /**
     * Appended when a_agc is false. When AGC is on, this trial is left out.
     */
    private static final String DISABLE_WEBRTC_AGC_FIELDTRIAL =
            "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
    /**
     * Appended only when a_aec2 is on.
     */
    private static final String ENABLEAEC2 = "WebRTC-ApmUseAec2/Enabled/";
    private static final String SENDNACKDELAYMS = "WebRTC-SendNackDelayMs/10/";
    private static final String ENABLESPSPPSIDR = "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
    /**
     * createAudioSource writes these keys, for camera sources only. Echo cancellation, auto gain
     * and noise suppression go into mandatory constraints. High-pass, EFB and enhancement level go
     * into optional ones.
     */
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_EFB_CONTROL_CONSTRAINT = "googEfbControl";
    private static final String AUDIO_ENHANCEMENT_LEVEL = "hiAudioEnhanceLevel";
    private final String TAG = "PeerConnectionManager";
    /**
     * One factory is shared by every stream. It is built after the ADMs exist and is disposed only
     * in dispose.
     */
    private final PeerConnectionFactory factory;
    /**
     * Kept as a field so setParameters and the custom-encoder methods can change its hardware
     * factory and external encoders after the PeerConnectionFactory already holds this same
     * object.
     */
    private final SimulcastVideoEncoderFactory encoderFactory = new SimulcastVideoEncoderFactory();
    /**
     * Held for the same reason as encoderFactory: v_hwd replaces its hardware decoder factory
     * after the PeerConnectionFactory was built with it.
     */
    private final DefaultVideoDecoderFactory decoderFactory;
    /**
     * Nearly every state change runs on this thread. New streams receive it in their constructors.
     */
    final HiCloudThreadHelper peerConnectionThread;
    // Configuration
    private List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
    /**
     * Holds every local and remote stream, searched with linear scans. After closeStream, local
     * streams stay in the list and remote ones are removed.
     */
    private final List<BaseStream> mStreamList = new ArrayList<>();
    /**
     * One watermarker per local slot, created in the constructor.
     */
    private final List<HiCloudWaterMarker> mWaterMarkerList = new ArrayList<>();
    private final List<EffectProcessor> mEffectProcessors = new ArrayList<>();
    /**
     * setAudioFrameCallback sets this on the connection thread. The sample callbacks and
     * remote-audio sinks read it, copying it to a local first.
     */
    private HiCloudRTCEventHandler.IHiCloudRTCAudioFrameCallback audioFrameCallback = null;
    /**
     * Filled once in the constructor with the main ADM, then the sub ADM, and emptied in dispose.
     */
    private final List<AudioDeviceModule> adms = new ArrayList<>();
    /**
     * Assigned directly on the caller's thread. dispose sets it to null.
     */
    private IHiCloudRTCAudioVolumeCallback audioVolumeCallback = null;

    /**
     * Peer connection factory created with default options.
     */
    PeerConnectionManager(AudioRecordErrorCallback audioRecordErrorCallback,
                          AudioTrackErrorCallback audioTrackErrorCallback,
                          AudioRecordStateCallback audioRecordStateCallback,
                          AudioTrackStateCallback audioTrackStateCallback) {
        // These booleans are boxed but none is null, so prepareTrials keeps them all. It also gets
        // a literal false for BWE. The result is just the three fixed trials: FlexFEC off, AGC on
        // so its trial is skipped, AEC2 off, BWE off.
        Boolean enableFlexfec = false;
        Boolean enableWebRtcAgc = true;
        Boolean enableAec2 = false;
        String fieldTrials = prepareTrials(enableFlexfec, enableWebRtcAgc, enableAec2,
                false);
        // Process-wide setup that must come before the factory builder. It loads the named native
        // library, sets the field trials, turns on the internal tracer that
        // releasePeerConnectionFactory later stops, and sends native logs to HiCloudLog at verbose
        // level.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(SharedRuntime.sharedInstance().getAppContext())
                        .setFieldTrials(fieldTrials)
                        .setEnableInternalTracer(true)
                        .setNativeLibraryName("hicloud_webrtc_native")
                        .setInjectableLogger(HiCloudLog.sharedInstance(), Logging.Severity.LS_VERBOSE).
                        createInitializationOptions());
        decoderFactory = new DefaultVideoDecoderFactory();
        // The hardware encoder starts out using the shared root EGL context. v_hw_eim can later
        // swap in a factory with a null context.
        encoderFactory.setHardwareEncoderFactory(new HardwareVideoEncoderFactory(
                SharedRuntime.sharedInstance().getRootEglBase().getEglBaseContext(),
                true, true));
        // The ADMs must exist before the builder, which receives the whole adms list.
        createAudioDeviceModule(audioRecordErrorCallback, audioTrackErrorCallback,
                audioRecordStateCallback, audioTrackStateCallback);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // 1 << 4 is 16, the adapter bit that org.webrtc's Options names ADAPTER_TYPE_LOOPBACK.
        // Network adapters of that type are ignored.
        options.networkIgnoreMask = 1 << 4;
        options.disableEncryption = false;
        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(adms)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        // Created after the factory. The methods below post their tasks to it.
        peerConnectionThread = new HiCloudThreadHelper("PeerConnectionManager");
        // Only one EffectProcessor is created. findEffectProcessor(1) therefore returns null,
        // and every loop over LOCAL_STREAM_SUPPORT_MAX only acts on slot 0 for effects. Two
        // watermarkers are created, one per local stream slot.
        mEffectProcessors.add(new EffectProcessor());
        for (int i = 0; i < LOCAL_STREAM_SUPPORT_MAX; i++)
            mWaterMarkerList.add(new HiCloudWaterMarker());

        // Registration comes last, so onCheck and onChanged can fire only once the factory, ADMs,
        // processors and thread exist.
        watchSetting();
    }

    @Override
    public boolean onCheck(String parameterName, Object newValue) {
        // Runs before a configuration value changes. False refuses the value; true lets it through
        // to onChanged. Keys not listed are accepted, and some keys only log a warning and still
        // accept.
        switch (parameterName) {
            case "a_rsr":
            case "a_sub_rsr":
                // Only 48000, 44100, 16000 and 8000 pass. For example, 22050 is refused.
                int sampleRate = (int) newValue;
                if ((sampleRate != 48000) && (sampleRate != 44100) && (sampleRate != 16000) && (sampleRate != 8000)) {
                    return false;
                }
                break;
            case "a_pl":
            case "a_sub_pl":
                // Latency above 2000 is logged as a warning but still accepted.
                if ((int) newValue > 2000) {
                    HiCloudLog.w(TAG, "too much playback latency, please checking setting");
                }
                break;
            case "a_rs":
                // A source outside 0 to MediaRecorder.getAudioSourceMax() is logged, yet accepted.
                if(((int) newValue <0)||((int) newValue > MediaRecorder.getAudioSourceMax())) {
                    HiCloudLog.w(TAG,"set audio source, not regular!:"+(int) newValue);
                }
                break;
            case "a_pst":
                // Only the values 0 and 3 are accepted for this key.
                if (!((int) newValue == 0) && !((int) newValue == 3)) {
                    return false;
                }
                break;
            case "v_cep":
            case "v_sep":
                // The array is parsed into layers before the null check. A non-null value must
                // give 1 to 3 layers; one that parses into 4 layers is refused.
                List<VideoEncodingParameter> videoEncodingParameters = HiCloudConfiguration.parseVideoEncodingLayerParameter((int[]) newValue);
                if (newValue != null) {
                    if (videoEncodingParameters.isEmpty() || (videoEncodingParameters.size() > SIMULCAST_LAYER_SUPPORT_MAX)) {
                        return false;
                    }
                }
                break;
            case "a_pc":
                String audioCodec = (String) newValue;
                // The comparison is exact and case-sensitive, so "OPUS" is refused.
                if (!("opus".equals(audioCodec)) && !("ISAC".equals(audioCodec))) {
                    return false;
                }
                break;
            case "v_pc":
                String videoCodec = (String) newValue;
                // Only "VP8", "VP9" and "H264" are accepted, in exactly that case.
                if (!("VP8".equals(videoCodec)) && !("VP9".equals(videoCodec))
                        && !("H264".equals(videoCodec))) {
                    return false;
                }
                break;
            case "a_aec_l":
                int aecLevel = (int) newValue;
                HiCloudLog.d(TAG, "setAecLevel:" + aecLevel);
                // AEC level must be between 0 and 2, inclusive.
                if (aecLevel < 0 || aecLevel > 2) {
                    return false;
                }
                break;
            case "a_el":
                int enhanceLevel = (int) newValue;
                HiCloudLog.d(TAG, "enhanceLevel:" + enhanceLevel);
                // Enhance level must be between 0 and 4, inclusive.
                if (enhanceLevel < 0 || enhanceLevel > 4) {
                    return false;
                }
                break;
            // setParameters casts these on the connection thread, where a failed cast would end
            // the thread; a value of another type is refused here.
            case "a_rcs":
            case "a_sub_rcs":
            case "a_cbb":
            case "a_mm":
            case "m_ffec":
            case "m_bwe":
            case "a_agc":
            case "a_aec2":
            case "v_hw_eim":
            case "v_x264":
            case "a_recv_agc":
            case "a_ai_ns":
                return newValue instanceof Boolean;
            // Must be an Integer. setParameters turns 1 and 2 into hardware decoder factories and
            // any other value into none.
            case "v_hwd":
                return newValue instanceof Integer;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onChanged(String parameterName, Object oldValue, Object newValue) {
        // Runs only after onCheck accepted the value. setParameters then applies it later, on the
        // connection thread.
        HiCloudLog.d(TAG, "onChanged:" + parameterName + " " + oldValue + "->" + newValue);
        setParameters(parameterName, newValue);
    }

    private void watchSetting() {
        // Each key registered here reaches onCheck and onChanged. m_svi, a_aec, a_ans and a_efb
        // fall into setParameters' default branch. createAudioSource reads the last three from
        // configuration, so their changes affect only audio sources built afterwards.
        HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
        config.addConfigurationCallback("a_rsr", this);
        config.addConfigurationCallback("a_rcs", this);
        config.addConfigurationCallback("a_sub_rsr", this);
        config.addConfigurationCallback("a_sub_rcs", this);
        config.addConfigurationCallback("a_pl", this);
        config.addConfigurationCallback("a_sub_pl", this);

        config.addConfigurationCallback("m_svi", this);
        config.addConfigurationCallback("a_cbb", this);
        config.addConfigurationCallback("a_rs", this);
        config.addConfigurationCallback("a_pst", this);

        config.addConfigurationCallback("v_cep", this);
        config.addConfigurationCallback("v_sep", this);

        config.addConfigurationCallback("a_pc", this);
        config.addConfigurationCallback("v_pc", this);

        config.addConfigurationCallback("m_ffec", this);
        config.addConfigurationCallback("m_bwe", this);
        config.addConfigurationCallback("a_agc", this);
        config.addConfigurationCallback("a_aec", this);
        config.addConfigurationCallback("a_aec2", this);
        config.addConfigurationCallback("a_ans", this);
        config.addConfigurationCallback("a_efb", this);
        config.addConfigurationCallback("v_hw_eim", this);
        config.addConfigurationCallback("v_hwd", this);
        config.addConfigurationCallback("v_x264", this);
        config.addConfigurationCallback("a_mm",this);
        config.addConfigurationCallback("a_aec_l",this);
        config.addConfigurationCallback("a_recv_agc",this);
        config.addConfigurationCallback("a_el",this);
        config.addConfigurationCallback("a_ai_ns",this);
    }

    public void dispose() {
        // Posted at the front of the queue, and it starts by removing queued callbacks, so
        // teardown does not wait behind earlier work.
        peerConnectionThread.postAtFrontOfQueue(() -> {
            peerConnectionThread.removeAllCallbacks();
            // Releases every effect processor, then drops the processor and watermarker lists.
            for (EffectProcessor processor : mEffectProcessors) {
                processor.release();
            }
            mEffectProcessors.clear();
            mWaterMarkerList.clear();

            // After the ADM list is emptied, getAdmByIndex returns null, so the ADM-based methods
            // do nothing.
            for (AudioDeviceModule adm : adms) {
                adm.release();
            }
            adms.clear();

            // Streams are closed and iceServers cleared before the factory is disposed.
            closeInternal();
            releasePeerConnectionFactory();
            audioVolumeCallback = null;
            // Quitting the thread is the last step, inside this same task.
            peerConnectionThread.quitRunnableThread();
        });
    }

    private void releasePeerConnectionFactory() {
        HiCloudLog.d(TAG, "PeerConnectionFactory dispose");
        // Factory first, then the tracer that the constructor's initialize call turned on.
        factory.dispose();
        HiCloudLog.d(TAG, "PeerConnectionFactory dispose done.");
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        HiCloudLog.d(TAG, "Close PeerConnectionFactory done.");
    }

    private boolean iceServerEqual(List<PeerConnection.IceServer> list1, List<PeerConnection.IceServer> list2) {
        // Compares by position, so the same servers in another order count as different: [A, B]
        // against [B, A] gives false. Two nulls at the same index match; a single null does not.
        if (list1.size() != list2.size()) {
            return false;
        }
        for (int i = 0; i < list1.size(); i++) {
            PeerConnection.IceServer server1 = list1.get(i);
            PeerConnection.IceServer server2 = list2.get(i);
            if ((server1 == null) && (server2 == null)) {
                continue;
            } else if ((server1 == null) || (server2 == null)) {
                return false;
            } else {
                if (!server1.equals(server2)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setIceServers(List<PeerConnection.IceServer> iceServers) {
        // Only warns when a non-empty earlier list differs. The new list is stored either way, on
        // the caller's thread. Only peer connections created afterwards read it.
        if (!this.iceServers.isEmpty() && !iceServerEqual(this.iceServers, iceServers)) {
            HiCloudLog.w(TAG, "iceServers changed");
        }
        this.iceServers = iceServers;
    }

    public void setRemoteDescription(String pcStreamId, String sdp) {
        peerConnectionThread.postRunnable(() -> {
            // An unknown id does nothing beyond this log line.
            BaseStream stream = findStreamByStreamId(pcStreamId);
            HiCloudLog.d(TAG, "setRemoteDescription stream:" + (stream != null) + ", streamId:" + pcStreamId);
            if (stream != null) {
                stream.setRemoteDescription(new StreamSdpObserver(stream, true), sdp);
            }
        });
    }

    public void startRecorder(String pcStreamId, String filepath, int recorderModType) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            if (stream != null) {
                // Runs only for a stream already in the list. An unknown id is ignored.
                stream.startRecorder(filepath, recorderModType);
            }
        });
    }

    public void stopRecorder(String pcStreamId) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            if (stream != null) {
                stream.stopRecorder();
            }
        });
    }

    public void closeStream(String pcStreamId) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            if (stream != null) {
                stream.close();
                // A closed local stream stays in mStreamList, so the findOrCreate methods can
                // return it again. A remote one is dropped and rebuilt on its next use.
                if (!stream.isLocalStream()) {
                    mStreamList.remove(stream);
                }
            }
        });
    }

    public void closePeerConnection(String pcStreamId) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            if (stream != null) {
                // Releases only the peer connection; the stream object stays in the list.
                stream.releasePeerConnection();
            }
        });
    }

    private void setParameters(String parameterName, Object newValue) {
        // All of the work, including the casts of newValue, runs on the connection thread.
        peerConnectionThread.postRunnable(() -> {
            HiCloudConfiguration.sharedInstance();
            boolean needsChange = false;
            Boolean fecEnabled = null;
            Boolean agcEnabled = null;
            Boolean aec2Enabled = null;
            Boolean bweEnabled = null;
            // Both ADMs are looked up before the switch. After dispose both are null, and every
            // ADM key becomes a no-op.
            HiCloudAudioDeviceModule adm = getAdmByIndex(0);
            HiCloudAudioDeviceModule subAdm = getAdmByIndex(1);
            switch (parameterName) {
                // The a_sub_* keys go to the sub ADM at index 1. The plain a_rsr, a_rcs and a_pl
                // keys go to the main ADM at index 0.
                case "a_sub_rsr":
                    if (subAdm != null) {
                        subAdm.setInputSampleRate((Integer) newValue);
                    }
                    break;
                case "a_sub_pl":
                    if (subAdm != null) {
                        subAdm.setOutputLatency((int) newValue);
                    }
                    break;
                case "a_sub_rcs":
                    if (subAdm != null) {
                        subAdm.setInputStereo((Boolean) newValue);
                    }
                    break;
                case "a_rsr":
                    if (adm != null) {
                        adm.setInputSampleRate((Integer) newValue);
                    }
                    break;
                case "a_rcs":
                    if (adm != null) {
                        adm.setInputStereo((Boolean) newValue);
                    }
                    break;
                case "a_pl":
                    if (adm != null) {
                        adm.setOutputLatency((int) newValue);
                    }
                    break;
                // Capture-to-buffer, audio source and stream type apply only to the main ADM.
                case "a_cbb":
                    if (adm != null) {
                        adm.setCaptureToBuffer((Boolean) newValue);
                    }
                    break;
                case "a_rs":
                    if (adm != null) {
                        adm.setAudioSource((Integer) newValue);
                    }
                    break;
                case "a_pst":
                    if (adm != null) {
                        adm.setAudioOutputStreamType((int) newValue);
                    }
                    break;
                case "a_mm":
                    // Applied to the factory itself, not to an ADM.
                    factory.musicModeEnable((boolean)newValue);
                    break;
                case "v_cep":
                    int[] videoEncodingLayerParameter = (int[]) newValue;
                    HiCloudLog.d(TAG, "camera encodings:" + Arrays.toString(videoEncodingLayerParameter));
                    // Applies only to an existing camera local stream. With none yet, this change
                    // is not pushed to any stream.
                    LocalStream cameraLocalStream = findLocalStream(true);
                    if (cameraLocalStream != null) {
                        cameraLocalStream.setVideoEncodeParameters(HiCloudConfiguration.parseVideoEncodingLayerParameter(videoEncodingLayerParameter));
                    }
                    break;
                case "v_sep":
                    int[] screenEncodingLayerParameter = (int[]) newValue;
                    HiCloudLog.d(TAG, "screen encodings:" + Arrays.toString(screenEncodingLayerParameter));
                    // Applies only to an existing screen local stream.
                    LocalStream screenLocalStream = findLocalStream(false);
                    if (screenLocalStream != null) {
                        screenLocalStream.setVideoEncodeParameters(HiCloudConfiguration.parseVideoEncodingLayerParameter(screenEncodingLayerParameter));
                    }
                    break;
                // The four trial keys only mark the string for rebuilding. The other three flags
                // stay null, so prepareTrials reads them from configuration.
                case "m_ffec":
                    needsChange = true;
                    fecEnabled = (Boolean) newValue;
                    break;
                case "a_agc":
                    needsChange = true;
                    agcEnabled = (Boolean) newValue;
                    break;
                case "a_aec2":
                    needsChange = true;
                    aec2Enabled = (Boolean) newValue;
                    break;
                case "m_bwe":
                    needsChange = true;
                    bweEnabled = (Boolean) newValue;
                    break;
                case "v_hw_eim":
                    // true keeps the root EGL context; false builds the encoder factory with a
                    // null context.
                    encoderFactory.setHardwareEncoderFactory(new HardwareVideoEncoderFactory(
                            (Boolean) newValue ? SharedRuntime.sharedInstance()
                                    .getRootEglBase().getEglBaseContext() : null, true, true));
                    break;
                case "v_hwd":
                    int decoderType = (int) newValue;
                    if (decoderType == 2) { // hardware without egl context
                        decoderFactory.setHardwareVideoDecoderFactory(
                                new HardwareVideoDecoderFactory(null));
                    } else if (decoderType == 1) { // hardware with egl context
                        decoderFactory.setHardwareVideoDecoderFactory(
                                new HardwareVideoDecoderFactory(SharedRuntime.sharedInstance()
                                        .getRootEglBase().getEglBaseContext()));
                    } else { // no hardware decoder factory
                        // Any value other than 1 or 2, including 0, removes the hardware decoder
                        // factory.
                        decoderFactory.setHardwareVideoDecoderFactory(null);
                    }
                    break;
                case "v_x264":
                    H264Utils.enableRtcUseX264((boolean)newValue);
                    break;
                case "a_aec_l":
                    int aecLevel = (int) newValue;
                    HiCloudLog.d(TAG, "setAecLevel:" + aecLevel);
                    // The option key is the enum's integer, 100 here, and the level is passed
                    // unchanged.
                    factory.setRtcAudioOption(RtcAudioOption.kRtcAudioOptionAecLevel.getValue(), aecLevel);
                    break;
                case "a_recv_agc":
                    factory.setRtcAudioOption(RtcAudioOption.kRtcAudioOptionRecvAgcEnable.getValue(),
                                        ((boolean)newValue)?1:0);
                    break;
                case "a_ai_ns":
                    HiCloudLog.d(TAG,"setAiNsEnable:"+newValue);
                    int enableOption = ((boolean)newValue)?1:0;
                    factory.setRtcAudioOption(RtcAudioOption.kRtcAudioOptionAiNsEnable.getValue(),enableOption);
                    break;
                default:
                    break;
            }
            // Rebuilds the whole trial string. Example: m_ffec set to true, with a_agc true,
            // a_aec2 false and m_bwe false in configuration, gives the three fixed trials plus the
            // FlexFEC pair.
            if (needsChange) {
                // Replaces the process-wide field-trial string that initialize set in the
                // constructor.
                PeerConnectionFactory.initializeFieldTrials(
                        prepareTrials(fecEnabled, agcEnabled, aec2Enabled, bweEnabled));
            }
        });
    }

    public void close() {
        // Closes and forgets every stream but keeps the factory, ADMs and thread alive, unlike
        // dispose.
        peerConnectionThread.postRunnable(this::closeInternal);
    }

    public void startLocalPreview(HiCloudCapture capture, HiCloudVideoView videoView, BaseStreamEvents observer, String pcStreamId, boolean isMainStream) {
        HiCloudLog.d(TAG, "startLocalPreview isMain:" + isMainStream);
        peerConnectionThread.postRunnable(() -> {
            // Found by slot: true means the camera stream, false the screen stream. pcStreamId
            // only names a stream that is newly created.
            LocalStream localStream = findOrCreateLocalStream(isMainStream, pcStreamId);
            localStream.setEvents(observer);
            // The index is 0 for the main stream and 1 otherwise. Slot 1 has no EffectProcessor,
            // and the bind helper only acts on camera streams, so effects attach only to the
            // camera stream. With removed false, nothing is detached here.
            bindMattingProcessor(localStream, findEffectProcessor(isMainStream ? LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX : LOCAL_STREAM_SUPPORT_MAX - 1),
                    false);
            // Same index for the watermarker, which attaches only if it already holds a bitmap and
            // the stream is a camera stream.
            bindWaterMarker(localStream, findWaterMarkByIndex(isMainStream ? LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX : LOCAL_STREAM_SUPPORT_MAX - 1),
                    false);
            localStream.startLocalPreview(capture, videoView);
        });
    }

    public void startLocalPreview(HiCloudCapture capture, HiCloudVideoView videoView, BaseStreamEvents observer,
                                  String pcStreamId, String tag, HiCloudRTCBase.StreamType streamType) {
        HiCloudLog.d(TAG, "startLocalPreview tag:" + tag + ", StreamType:" + streamType);
        peerConnectionThread.postRunnable(() -> {
            // Looked up by id; streamType is used only when a new stream is created.
            LocalStream localStream = findOrCreateLocalStream(pcStreamId, streamType);
            localStream.setEvents(observer);
            // Slot 0's processor and watermarker are offered to every stream started here. The
            // bind helpers attach them only when the stream type is Camera.
            bindMattingProcessor(localStream, findEffectProcessor(LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX),
                    false);
            bindWaterMarker(localStream, findWaterMarkByIndex(LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX),
                    false);
            localStream.startLocalPreview(capture, videoView, tag, streamType);
        });
    }

    public VideoSpatialParameter getVideoCaptureParameter(boolean isMainStream) {
        HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
        // Runs on the caller's thread and reads configuration directly: v_ccp for the camera,
        // v_scp for the screen.
        VideoSpatialParameter captureParameter = HiCloudConfiguration.parseCaptureParameter(isMainStream ?
                config.getStringParameter("v_ccp") :
                config.getStringParameter("v_scp"));
        // Fallback when the configured string parses to null: 1280x720 at 15 fps for the main
        // stream, 1920x1080 at 15 fps for the screen.
        if (null == captureParameter) {
            captureParameter = new VideoSpatialParameter();
            if (isMainStream) {
                captureParameter.width = 1280;
                captureParameter.height = 720;
                captureParameter.fps = 15;
            } else {
                captureParameter.width = 1920;
                captureParameter.height = 1080;
                captureParameter.fps = 15;
            }
        }
        return captureParameter;
    }

    public VideoSpatialParameter getMultiStreamCaptureParameter(String captureKey,
                                                                HiCloudRTCBase.StreamType streamType) {
        HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
        Map<String, String> map;
        // Only Camera and Screen have configured maps; any other type gets an empty map.
        switch (streamType) {
            case Camera:
                map = config.getStringMapStringParameter("multi_ccp");
                break;
            case Screen:
                map = config.getStringMapStringParameter("multi_scp");
                break;
            default:
                map = new HashMap<>();
                break;
        }
        VideoSpatialParameter captureParameter = HiCloudConfiguration.parseCaptureParameter(captureKey, map);
        // The same 1280x720 at 15 fps default applies to every stream type here.
        if (null == captureParameter) {
            captureParameter = new VideoSpatialParameter();
            captureParameter.width = 1280;
            captureParameter.height = 720;
            captureParameter.fps = 15;
        }
        return captureParameter;
    }

    public List<VideoEncodingParameter> getVideoEncodingLayerParameter(boolean isMainStream) {
        HiCloudLog.d(TAG, "getVideoEncodingLayerParameter:" + isMainStream);
        HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
        // Runs on the caller's thread, reading v_cep or v_sep from configuration.
        int[] encodingParameters = isMainStream ? config.getIntegerArrayParameter("v_cep") :
                config.getIntegerArrayParameter("v_sep");
        List<VideoEncodingParameter> videoEncodingParameters =
                HiCloudConfiguration.parseVideoEncodingLayerParameter(encodingParameters);
        VideoSpatialParameter videoCaptureParameter = getVideoCaptureParameter(isMainStream);
        // Each layer's fps is forced to the capture fps. Example: layers at 30 fps with capture at
        // 15 are rewritten to 15, with one warning per layer.
        for (VideoEncodingParameter videoEncodingParameter : videoEncodingParameters) {
            if (videoEncodingParameter.videoParameter.fps != videoCaptureParameter.fps) {
                HiCloudLog.w(TAG, "encoding fps:" + videoEncodingParameter.videoParameter.fps
                        + " -> " + videoCaptureParameter.fps);
                videoEncodingParameter.videoParameter.fps = videoCaptureParameter.fps;
            }
        }
        return videoEncodingParameters;
    }

    public List<VideoEncodingParameter> getVideoEncodingLayerParameter(String streamId,
                                                                       String captureKey, HiCloudRTCBase.StreamType streamType, int[] encodingParameters) {
        HiCloudLog.d(TAG, "getVideoEncodingLayerParameter label:" + streamId);
        List<VideoEncodingParameter> videoEncodingParameters =
                HiCloudConfiguration.parseVideoEncodingLayerParameter(encodingParameters);
        // An empty parse result returns null and skips setEncodingParameters.
        if (videoEncodingParameters.isEmpty()) {
            HiCloudLog.e(TAG, "getVideoEncodingLayerParameter, encodingParameters is empty");
            return null;
        }
        // Posted before the fps loop below, with the same list. The loop then edits that list's
        // entries in place.
        setEncodingParameters(streamId, videoEncodingParameters);
        VideoSpatialParameter videoCaptureParameter =
                getMultiStreamCaptureParameter(captureKey, streamType);
        for (VideoEncodingParameter videoEncodingParameter : videoEncodingParameters) {
            if (videoEncodingParameter.videoParameter.fps != videoCaptureParameter.fps) {
                HiCloudLog.w(TAG, "encoding fps:" + videoEncodingParameter.videoParameter.fps
                        + " -> " + videoCaptureParameter.fps);
                videoEncodingParameter.videoParameter.fps = videoCaptureParameter.fps;
            }
        }
        return videoEncodingParameters;
    }

    private String getCodecType(boolean isAudio) {
        HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
        // Returns the configured codec name: a_pc for audio, v_pc for video. Changes to these go
        // through onCheck.
        return isAudio ? config.getStringParameter("a_pc") :
                config.getStringParameter("v_pc");
    }

    public void setEncodingParameters(String streamId, List<VideoEncodingParameter> encodingParameters) {
        peerConnectionThread.postRunnable(() -> {
            // Searches only among local streams; an unknown id is ignored.
            LocalStream localStream = findLocalStream(streamId);
            if (localStream != null) {
                localStream.setEncodingParameters(encodingParameters);
            }
        });
    }

    public void setLocalViewMode(boolean isMainStream, HiCloudRTCBase.VideoFillMode mode) {
        peerConnectionThread.postRunnable(() -> {
            // true picks the camera local stream, false the screen one.
            LocalStream localStream = findLocalStream(isMainStream);
            if (localStream != null) {
                localStream.setViewMode(mode);
            }
        });
    }

    public void setLocalViewMode(String streamId, HiCloudRTCBase.VideoFillMode mode) {
        peerConnectionThread.postRunnable(() -> {
            LocalStream localStream = findLocalStream(streamId);
            if (localStream != null) {
                localStream.setViewMode(mode);
            }
        });
    }

    public void setViewMode(String streamId, HiCloudRTCBase.VideoFillMode mode) {
        peerConnectionThread.postRunnable(() -> {
            // Matches any stream by id, local or remote.
            BaseStream stream = findStreamByStreamId(streamId);
            if (stream != null) {
                stream.setViewMode(mode);
            }
        });
    }

    public void setLocalViewMirror(boolean isMainStream, boolean mirror) {
        peerConnectionThread.postRunnable(() -> {
            // true picks the camera local stream, false the screen one.
            LocalStream localStream = findLocalStream(isMainStream);
            if (localStream != null) {
                localStream.setViewMirror(mirror);
            }
        });
    }

    public void setLocalViewMirror(String streamId, boolean mirror) {
        peerConnectionThread.postRunnable(() -> {
            LocalStream localStream = findLocalStream(streamId);
            if (localStream != null) {
                localStream.setViewMirror(mirror);
            }
        });
    }

    public void setViewMirror(String streamId, boolean mirror) {
        peerConnectionThread.postRunnable(() -> {
            // Matches any stream by id, local or remote.
            BaseStream stream = findStreamByStreamId(streamId);
            if (stream != null) {
                stream.setViewMirror(mirror);
            }
        });
    }

    public void stopLocalPreview(boolean isMainStream) {
        peerConnectionThread.postRunnable(() -> {
            LocalStream localStream = findLocalStream(isMainStream);
            if (localStream != null) {
                localStream.stopLocalPreview();
            }
        });
    }

    public void stopLocalPreview(String streamId) {
        peerConnectionThread.postRunnable(() -> {
            LocalStream localStream = findLocalStream(streamId);
            if (localStream != null) {
                localStream.stopLocalPreview();
            }
        });
    }

    public void stopLocalVideoCapture(boolean isMainStream) {
        peerConnectionThread.postRunnable(() -> {
            LocalStream localStream = findLocalStream(isMainStream);
            if (localStream != null) {
                // Releases the capturer; the stream itself stays in the list.
                localStream.releaseVideoCapture();
            }
        });
    }

    public void stopLocalVideoCapture(String streamId) {
        peerConnectionThread.postRunnable(() -> {
            LocalStream localStream = findLocalStream(streamId);
            if (localStream != null) {
                localStream.releaseVideoCapture();
            }
        });
    }

    public void startRemotePreview(boolean isMainStream, String pcStreamId, HiCloudVideoView videoView) {
        peerConnectionThread.postRunnable(() -> {
            // Matches a remote stream by id. isMainStream matters only if a new one is created.
            RemoteStream remoteStream = findOrCreateRemoteStream(isMainStream, pcStreamId);
            remoteStream.startRemoteVideo(videoView);
        });
    }

    public void startRemotePreview(String pcStreamId, HiCloudRTCBase.StreamType streamType, HiCloudVideoView videoView) {
        peerConnectionThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "startRemotePreview streamId:" + pcStreamId +
                    ", streamType:" + streamType);
            RemoteStream remoteStream = findOrCreateRemoteStream(pcStreamId, streamType);
            remoteStream.startRemoteVideo(videoView);
        });
    }

    /** The frames of a local or remote main stream's video track go to the sink as well; null stops them. */
    public void setVideoRenderCallback(String pcStreamId, boolean local, VideoSink sink) {
        // A local sink goes to the camera local stream, if one exists, whatever pcStreamId is. A
        // remote sink goes to the remote stream with this id. Either stream is created when
        // missing.
        peerConnectionThread.postRunnable(() -> (local ? findOrCreateLocalStream(true, pcStreamId)
                : findOrCreateRemoteStream(true, pcStreamId)).setRenderCallback(sink));
    }

    public void setVideoPostProcessCallback(String pcStreamId, VideoSink sink) {
        // Always targets the camera local stream, creating it under pcStreamId when none exists.
        peerConnectionThread.postRunnable(() -> findOrCreateLocalStream(true, pcStreamId).setPostProcessSink(sink));
    }

    public void stopRemotePreview(String pcStreamId) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            // A local stream with this id is left untouched.
            if (stream instanceof RemoteStream) {
                ((RemoteStream) stream).stopRemoteVideo();
            }
        });
    }

    public void muteRemoteVideo(String pcStreamId, boolean muted) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            if (stream != null) {
                // Passes !muted, so muted true disables video on either a local or a remote
                // stream.
                stream.setVideoEnabled(!muted);
            }
        });
    }

    public void startLocalAudio(boolean start, HiCloudCapture audioCapture, boolean isMainStream,
                                String pcStreamId) {
        peerConnectionThread.postRunnable(() -> {
            LocalStream localStream = null;
            // Starting may create the stream, while stopping only looks it up, so stopping a
            // stream that was never started does nothing.
            if (start) {
                localStream = findOrCreateLocalStream(isMainStream, pcStreamId);
            } else {
                localStream = findLocalStream(isMainStream);
            }
            if (localStream != null) {
                if (start) {
                    localStream.startLocalAudio(audioCapture);
                } else {
                    localStream.stopLocalAudio();
                }
            }
        });
    }

    public void startLocalAudio(boolean start, HiCloudCapture audioCapture, String pcStreamId,
                                HiCloudRTCBase.StreamType type) {
        peerConnectionThread.postRunnable(() -> {
            LocalStream localStream = null;
            // Same split as above, keyed by id: only a start can create the stream.
            if (start) {
                localStream = findOrCreateLocalStream(pcStreamId, type);
            } else {
                localStream = findLocalStream(pcStreamId);
            }
            if (localStream != null) {
                if (start) {
                    localStream.startLocalAudio(audioCapture);
                } else {
                    localStream.stopLocalAudio();
                }
            }
        });
    }

    public void muteVideoPreview(String pcStreamId, boolean muted) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            if (stream == null) return;
            stream.muteVideoPreview(muted);
        });
    }

    public void muteLocalVideo(String pcStreamId, boolean muted) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            // Ignored for remote streams.
            if (stream instanceof LocalStream) {
                LocalStream localStream = (LocalStream) stream;
                localStream.muteLocalVideo(muted);
            }
        });
    }

    public void setMaxEncodedLayer(String pcStreamId, int encodedLayer) {
        peerConnectionThread.postRunnable(() -> {
            // Only local streams have encoded layers to cap.
            LocalStream stream = findLocalStream(pcStreamId);
            if (stream == null) {
                HiCloudLog.d(TAG, "setMaxEncodedLayer not find stream");
                return;
            }
            stream.setMaxEncodedLayer(encodedLayer);
        });
    }

    public void muteLocalAudio(String pcStreamId, boolean muted) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            // Ignored for remote streams; muteRemoteAudio handles those.
            if (stream instanceof LocalStream) {
                stream.setAudioEnabled(!muted);
            }
        });
    }

    public void startRemoteAudio(String streamId, boolean isMain, String pcStreamId) {
        peerConnectionThread.postRunnable(() -> {
            RemoteStream remoteStream = findOrCreateRemoteStream(isMain, pcStreamId);
            // Whether frames are forwarded is decided when this task runs. With no callback at
            // that moment, no sink is installed, and a callback set later is not used until remote
            // audio is started again.
            remoteStream.startRemoteAudio(audioFrameCallback != null ?
                    (buffer, bytesPerSample, sampleRate, numberOfChannels) -> {
                        // Read once, so a callback cleared in between is never called as null.
                        HiCloudRTCEventHandler.IHiCloudRTCAudioFrameCallback callback = audioFrameCallback;
                        if (callback != null) {
                            // The samples are copied into a new array before being handed to the
                            // app.
                            byte[] sampleBytes = new byte[buffer.length];
                            System.arraycopy(buffer, 0, sampleBytes, 0, buffer.length);
                            final HiCloudRTCBase.AudioFrame f = new HiCloudRTCBase.AudioFrame(HiCloudRTCBase.AudioFrameFormat.PCM, sampleBytes,
                                    sampleRate, numberOfChannels, bytesPerSample, 0);
                            // Reports the first argument, streamId, rather than pcStreamId,
                            // together with isMain.
                            callback.onPlayRemoteAudioFrame(f, isMain, streamId);
                        }
                    }
                    : null);
        });
    }

    public void startRemoteAudio(String userId, String label,
                                 String tag, HiCloudRTCBase.StreamType type) {
        peerConnectionThread.postRunnable(() -> {
            // The remote stream is looked up and created under label.
            RemoteStream remoteStream = findOrCreateRemoteStream(label, type);
            // As in the other overload, the sink is chosen once, when this task runs.
            remoteStream.startRemoteAudio(audioFrameCallback != null ?
                    (buffer, bytesPerSample, sampleRate, numberOfChannels) -> {
                        if (audioFrameCallback != null) {
                            byte[] sampleBytes = new byte[buffer.length];
                            System.arraycopy(buffer, 0, sampleBytes, 0, buffer.length);
                            final HiCloudRTCBase.AudioFrame f = new HiCloudRTCBase.AudioFrame(HiCloudRTCBase.AudioFrameFormat.PCM, sampleBytes,
                                    sampleRate, numberOfChannels, bytesPerSample, 0);
                        }
                    }
                    : null);
        });
    }

    public void stopRemoteAudio(String pcStreamId) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            // Only remote streams have remote audio to stop.
            if (stream instanceof RemoteStream) {
                ((RemoteStream) stream).stopRemoteAudio();
            }
        });
    }

    public void muteRemoteAudio(String pcStreamId, boolean muted) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(pcStreamId);
            // A local id and an unknown id both end in the error log.
            if (stream instanceof RemoteStream) {
                stream.setAudioEnabled(!muted);
            } else {
                HiCloudLog.e(TAG, "muteRemoteAudio:wrong stream type");
            }
        });
    }

    private void bindMattingProcessor(LocalStream localStream,
                                      EffectProcessor mattingProcessor,
                                      boolean removed) {
        // Acts only on camera local streams. An enabled processor is attached. Otherwise it is
        // detached only when removed is true, so preview start never detaches and the effect
        // setters do.
        if (localStream != null
                && localStream.getStreamType() == HiCloudRTCBase.StreamType.Camera) {
            if (mattingProcessor != null && mattingProcessor.isEnabled()) {
                localStream.setWorkingProcessor(mattingProcessor);
            } else if (removed) {
                localStream.removeWorkingProcessor(mattingProcessor);
            }
        }
    }

    private void bindWaterMarker(LocalStream localStream,
                                 HiCloudWaterMarker waterMarker,
                                 boolean removed) {
        if (localStream != null
                && localStream.getStreamType() == HiCloudRTCBase.StreamType.Camera) {
            // Attached when it holds a bitmap. Without one, it is detached only when removed is
            // true.
            if (waterMarker != null && waterMarker.getWaterMark() != null) {
                localStream.setWorkingProcessor(waterMarker);
            } else if (removed) {
                localStream.removeWorkingProcessor(waterMarker);
            }
        }
    }

    public void setPortraitMattingEnable(boolean enabled) {
        peerConnectionThread.postRunnable(() -> {
            // i is 0 for the camera stream and 1 for the screen stream. Slot 1 has no processor
            // and screen streams are never bound, so only slot 0 and the camera stream change.
            for (int i = 0; i < LOCAL_STREAM_SUPPORT_MAX; i++) {
                LocalStream localStream = findLocalStream(i == LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX);
                EffectProcessor mattingProcessor = findEffectProcessor(i);
                if (mattingProcessor != null) {
                    mattingProcessor.setPortraitMattingOn(enabled);
                }
                bindMattingProcessor(localStream, mattingProcessor, true);
            }
        });
    }

    public void setPortraitMattingEnable(boolean enabled, String pcStreamId) {
        peerConnectionThread.postRunnable(() -> {
            // Binds slot 0's processor to the stream with this id. The bind helper skips it unless
            // that stream is a camera stream.
            LocalStream localStream = findLocalStream(pcStreamId);
            for (int i = 0; i < LOCAL_STREAM_SUPPORT_MAX; i++) {
                EffectProcessor mattingProcessor = findEffectProcessor(i);
                if (mattingProcessor != null) {
                    mattingProcessor.setPortraitMattingOn(enabled);
                    bindMattingProcessor(localStream, mattingProcessor, true);
                }
            }
        });
    }

    /**
     * Updates only processors that exist, which means slot 0 alone.
     */
    public void setFaceDetectEnable(boolean enabled) {
        peerConnectionThread.postRunnable(() -> {
            for (int i = 0; i < LOCAL_STREAM_SUPPORT_MAX; i++) {
                EffectProcessor mattingProcessor = findEffectProcessor(i);
                if (mattingProcessor != null) {
                    mattingProcessor.setFaceDetectEnable(enabled);
                }
            }
        });
    }

    public void setPortraitFaceCallback(HiCloudRTCEventHandler.IHiCloudRTCPortraitFaceCallback callback,
                                        int interval) {
        peerConnectionThread.postRunnable(() -> {
            // LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX is 0, the camera slot.
            EffectProcessor mattingProcessor = findEffectProcessor(LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX);
            if (mattingProcessor != null) {
                mattingProcessor.setPortraitFaceCallback(callback, interval);
            }
        });
    }

    public void setVirtualBackground(Bitmap bitmap) {
        peerConnectionThread.postRunnable(() -> {
            EffectProcessor mattingProcessor = findEffectProcessor(LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX);
            if (mattingProcessor != null) {
                mattingProcessor.setVirtualBackground(bitmap);
            }
            // Bound after the bitmap is set, with removed true, so a processor that is not enabled
            // is detached from the camera stream.
            bindMattingProcessor(findLocalStream(true), mattingProcessor, true);
        });
    }

    public void setBeautyEffect(HiCloudRTCBase.VideoEffectType type, HiCloudRTCBase.VideoEffectStatus status, float faceBeauty) {
        peerConnectionThread.postRunnable(() -> {
            for (int i = 0; i < LOCAL_STREAM_SUPPORT_MAX; i++) {
                EffectProcessor mattingProcessor = findEffectProcessor(i);
                if (mattingProcessor != null) {
                    mattingProcessor.setFaceBeauty(type, status, faceBeauty);
                }
                // Index 0 looks up the camera stream and index 1 the screen stream, which the bind
                // helper skips.
                bindMattingProcessor(findLocalStream(i == LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX),
                        mattingProcessor,
                        true);
            }
        });
    }

    public void setEffectModuleStatus(EffectCallback callback) {
        peerConnectionThread.postRunnable(() -> {
            for (int i = 0; i < LOCAL_STREAM_SUPPORT_MAX; i++) {
                EffectProcessor mattingProcessor = findEffectProcessor(i);
                if (mattingProcessor != null) {
                    // The same callback goes to every existing processor.
                    mattingProcessor.setEffectCallback(callback);
                }
            }
        });
    }

    public void setWaterMark(int position, Bitmap bitmap, double x, double y) {
        peerConnectionThread.postRunnable(() -> {
            // position picks watermarker 0 or 1 and must be in that range. Position 0 binds to the
            // camera stream. Position 1 looks up the screen stream, which bindWaterMarker skips,
            // so that watermark is stored but not attached.
            HiCloudWaterMarker waterMarker = findWaterMarkByIndex(position);
            waterMarker.setWaterMark(bitmap, x, y);
            bindWaterMarker(findLocalStream(position == LOCAL_STREAM_SUPPORT_MAX - LOCAL_STREAM_SUPPORT_MAX),
                    waterMarker,
                    true);
        });
    }

    public void setEffectLicensePath(String path) {
        peerConnectionThread.postRunnable(() -> {
            for (int i = 0; i < LOCAL_STREAM_SUPPORT_MAX; i++) {
                EffectProcessor mattingProcessor = findEffectProcessor(i);
                if (mattingProcessor != null) {
                    // The same license path goes to every existing processor.
                    mattingProcessor.setLicensePath(path);
                }
            }
        });
    }

    public void enableCustomVideoEncoder(boolean isMainStream, boolean enable,
                                         HiCloudRTCBase.ExternalEncoderHandler[] customEncoders) {
        peerConnectionThread.postRunnable(() -> {
            // Changes the encoder factory shared with the PeerConnectionFactory, on the connection
            // thread.
            encoderFactory.addExternalEncoder(isMainStream, enable, customEncoders);
        });
    }

    public void disableCustomVideoEncoder(boolean isMainStream) {
        peerConnectionThread.postRunnable(() -> {
            encoderFactory.removeExternalEncoders(isMainStream);
        });
    }

    public void disableCustomVideoEncoder() {
        peerConnectionThread.postRunnable(() -> {
            encoderFactory.removeExternalEncoders();
        });
    }

    public void enableCustomAudioCapture(boolean enable, boolean isSub) {
        peerConnectionThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "enableCustomAudioCapture is sub:" + isSub);
            // isSub true picks the sub ADM at index 1.
            enableCustomAudioSource(getAdmByIndex(isSub ? 1 : 0), enable);
        });
    }

    public void enablePlaybackAudioCapture(HiCloudMediaProjectionManager mediaProjectionManager) {
        peerConnectionThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "enablePlaybackAudioCapture");
            // Only the sub ADM gets the media projection.
            HiCloudAudioDeviceModule subAdm = getAdmByIndex(1);
            if (subAdm != null) {
                subAdm.setMediaProjection(mediaProjectionManager);
            }
        });
    }

    public boolean isCustomizedAudioSource(boolean isMain) {
        HiCloudLog.d(TAG, "isCustomizedAudioSource:" + isMain);
        // Blocks the caller for at most 500 ms while the check runs on the connection thread.
        // countDown after the write makes the value visible once await succeeds.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        class MyRunnable implements Runnable {
            boolean customized = false;

            @Override
            public void run() {
                int index = isMain ? 0 : 1;
                HiCloudAudioDeviceModule readyAdm = getAdmByIndex(index);
                if (readyAdm != null) {
                    customized = readyAdm.isCustomAudioInput();
                }
                countDownLatch.countDown();
            }

            public boolean isCustomized() {
                HiCloudLog.d(TAG, "customized audio source:" + customized);
                return customized;
            }
        }
        MyRunnable runnable = new MyRunnable();
        peerConnectionThread.postRunnable(runnable);
        try {
            // The await result is not checked. On a timeout the method returns customized as it
            // stands, false unless the task has already set it.
            countDownLatch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then falls through to return the current value.
            Thread.currentThread().interrupt();
        }
        return runnable.isCustomized();
    }

    public void sendCustomAudioData(final HiCloudRTCBase.AudioFrame frame, boolean isSub) {
        peerConnectionThread.postRunnable(() -> {
            sendCustomAudioData(getAdmByIndex(isSub ? 1 : 0), frame);
        });
    }

    public void enableCustomAudioNative(boolean enableCapture, boolean enablePlayback, NativeHandlerListener listener,
                                        boolean isSub) {
        peerConnectionThread.postRunnable(() -> {
            enableCustomAudioNative(getAdmByIndex(isSub ? 1 : 0),
                    enableCapture, enablePlayback,
                    listener);
        });
    }

    public void getStats(String streamId, HiCloudRTCStatsReport hiCloudRTCStatsReport) {
        peerConnectionThread.postRunnable(() -> {
            // Passes the report object to the stream with this id; for an unknown id nothing
            // happens.
            BaseStream stream = findStreamByStreamId(streamId);
            if (stream != null) {
                stream.getStatistics(hiCloudRTCStatsReport);
            }
        });
    }

    public void getSimpleAudioStats(String streamId, HiCloudRTCStatsReport hiCloudRTCStatsReport) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream = findStreamByStreamId(streamId);
            if (stream != null) {
                stream.getSimpleAudioStats(hiCloudRTCStatsReport);
            }
        });
    }

    private void closeInternal() {
        HiCloudLog.d(TAG, "Closing all stream.");
        // Closes every stream, local ones included, then empties the list. The clear below also
        // empties the list object stored by setIceServers.
        for (BaseStream stream : mStreamList) {
            stream.close();
        }
        mStreamList.clear();
        iceServers.clear();
        HiCloudLog.d(TAG, "Close all stream done.");
    }

    private LocalStream findLocalStream(boolean isMain) {
        // Returns the first local stream of the matching type; the id is not considered.
        HiCloudRTCBase.StreamType streamType = isMain ? HiCloudRTCBase.StreamType.Camera : HiCloudRTCBase.StreamType.Screen;
        for (BaseStream stream : mStreamList) {
            if (stream.isLocalStream() && stream.getStreamType() == streamType) {
                return (LocalStream) stream;
            }
        }
        return null;
    }

    private LocalStream findLocalStream(String streamId) {
        for (BaseStream stream : mStreamList) {
            // TextUtils.equals treats two nulls as equal, so a null id matches a local stream
            // whose id is null.
            if (stream.isLocalStream() && TextUtils.equals(streamId, stream.getStreamId())) {
                return (LocalStream) stream;
            }
        }
        return null;
    }

    private LocalStream findOrCreateLocalStream(boolean isMain, String pcStreamId) {
        // Matched by type only: an existing camera stream is returned even when pcStreamId
        // differs. So this path creates at most one camera and one screen local stream.
        HiCloudRTCBase.StreamType streamType = isMain ? HiCloudRTCBase.StreamType.Camera : HiCloudRTCBase.StreamType.Screen;
        LocalStream local = null;
        for (BaseStream stream : mStreamList) {
            if (stream.isLocalStream() && stream.getStreamType() == streamType) {
                local = (LocalStream) stream;
                break;
            }
        }
        if (local == null) {
            local = new LocalStream(peerConnectionThread, this, isMain, pcStreamId);
            // A new stream takes the configured codec names once, at creation.
            local.setParameters(getCodecType(true), getCodecType(false));
            mStreamList.add(local);
            HiCloudLog.d(TAG, "create a new LocalStream:" + pcStreamId + ", isMain:" + isMain);
        }
        return local;
    }

    private LocalStream findOrCreateLocalStream(String pcStreamId, HiCloudRTCBase.StreamType streamType) {
        LocalStream local = null;
        for (BaseStream stream : mStreamList) {
            // Matched on the pcStreamId field; streamType applies only to a new stream.
            if (stream.isLocalStream() && stream.pcStreamId.equals(pcStreamId)) {
                local = (LocalStream) stream;
                break;
            }
        }
        if (local == null) {
            local = new LocalStream(peerConnectionThread, this, pcStreamId, streamType);
            local.setParameters(getCodecType(true), getCodecType(false));
            mStreamList.add(local);
            HiCloudLog.d(TAG, "create a new LocalStream:" + pcStreamId + ", streamType:" + streamType);
        }
        return local;
    }

    private RemoteStream findOrCreateRemoteStream(boolean isMain, String streamId) {
        RemoteStream remoteStream = null;
        for (BaseStream stream : mStreamList) {
            // Matched by id among remote streams only. A local stream with the same id is skipped,
            // so a remote stream can share its id.
            if (TextUtils.equals(stream.getStreamId(), streamId)
                    && !stream.isLocalStream()) {
                remoteStream = (RemoteStream) stream;
                break;
            }
        }
        if (remoteStream == null) {
            remoteStream = new RemoteStream(peerConnectionThread, this, isMain, streamId);
            remoteStream.setParameters(getCodecType(true), getCodecType(false));
            mStreamList.add(remoteStream);
        }
        return remoteStream;
    }

    private RemoteStream findOrCreateRemoteStream(String streamId, HiCloudRTCBase.StreamType streamType) {
        RemoteStream remoteStream = null;
        for (BaseStream stream : mStreamList) {
            // Same match as the boolean overload; streamType applies only to a new stream.
            if (TextUtils.equals(stream.getStreamId(), streamId)
                    && !stream.isLocalStream()) {
                remoteStream = (RemoteStream) stream;
                break;
            }
        }
        if (remoteStream == null) {
            remoteStream = new RemoteStream(peerConnectionThread, this, streamId, streamType);
            remoteStream.setParameters(getCodecType(true), getCodecType(false));
            mStreamList.add(remoteStream);
        }
        return remoteStream;
    }

    private BaseStream findStreamByStreamId(String streamId) {
        for (BaseStream stream : mStreamList) {
            // Returns the first stream with the id, local or remote. When a local and a remote
            // stream share an id, list order decides.
            if (TextUtils.equals(stream.getStreamId(), streamId))
                return stream;
        }
        return null;
    }

    private HiCloudWaterMarker findWaterMarkByIndex(int index) {
        // An index past the end returns null instead of throwing.
        return index < mWaterMarkerList.size() ? mWaterMarkerList.get(index) : null;
    }

    private EffectProcessor findEffectProcessor(int index) {
        // Only one processor exists, so index 1 returns null.
        return index < mEffectProcessors.size() ? mEffectProcessors.get(index) : null;
    }

    // A null argument falls back to the configured value.
    private String prepareTrials(Boolean enableFlexFec,
                                 Boolean enableAgc,
                                 Boolean enableAec2,
                                 Boolean enableBweCap) {
        HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
        if (enableFlexFec == null)
            enableFlexFec = config.getBooleanParameter("m_ffec");
        if (enableAgc == null)
            enableAgc = config.getBooleanParameter("a_agc");
        if (enableAec2 == null)
            enableAec2 = config.getBooleanParameter("a_aec2");
        if (enableBweCap == null)
            enableBweCap = config.getBooleanParameter("m_bwe");
        // Trials are concatenated name/group pairs. Example: FlexFEC true, AGC false, AEC2 false
        // and BWE true add the FlexFEC pair, the DISABLE_WEBRTC_AGC_FIELDTRIAL pair and the
        // BweTeCap pair after the fixed three.
        String trials = "";
        // These trials are always on.
        trials += VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL;
        trials += ENABLESPSPPSIDR;
        trials += SENDNACKDELAYMS;
        if (enableFlexFec) {
            trials += VIDEO_FLEXFEC_FIELDTRIAL;
            HiCloudLog.d(TAG, "Enable FlexFEC field trial.");
        }
        if (!enableAgc) {
            trials += DISABLE_WEBRTC_AGC_FIELDTRIAL;
            HiCloudLog.d(TAG, "Disable WebRTC AGC field trial.");
        }
        if (enableAec2) {
            trials += ENABLEAEC2;
            HiCloudLog.d(TAG, "Enable AEC2 field trial.");
        }
        if (enableBweCap) {
            trials += ENABLEBweTeCapExperiment;
            HiCloudLog.d(TAG, "Enable BweTeCap field trial.");
        }
        return trials;
    }

    private HiCloudAudioDeviceModule getAdmByIndex(int index) {
        // Casts the entry to HiCloudAudioDeviceModule; an index past the end gives null.
        return adms.size() > index ? (HiCloudAudioDeviceModule) adms.get(index) : null;
    }

    public HiCloudAudioDeviceModule getDefaultAdm() {
        // The main ADM, or null after dispose.
        return getAdmByIndex(0);
    }

    private void enableCustomAudioSource(HiCloudAudioDeviceModule readyAdm, boolean enable) {
        HiCloudLog.d(TAG, "enableCustomAudioSource:" + readyAdm + ",enable:" + enable);
        if (readyAdm != null) {
            if (enable) {
                // This path calls the custom-input switch with false; enableCustomAudioNative
                // calls it with true.
                readyAdm.enableCustomAudioInput(false);
            } else {
                readyAdm.disableCustomAudioInput();
            }
        }
    }

    private void sendCustomAudioData(HiCloudAudioDeviceModule readyAdm, final HiCloudRTCBase.AudioFrame frame) {
        if (readyAdm != null) {
            readyAdm.sendCustomAudioData(frame);
        }
    }

    private void enableCustomAudioNative(HiCloudAudioDeviceModule readyAdm, boolean enableCaptureNative,
                                         boolean enablePlaybackNative,
                                         NativeHandlerListener listener) {
        HiCloudLog.d(TAG, "enableCustomAudioNative:" + readyAdm + ",enableCapture:"
                + enableCaptureNative + ",enablePlayback:" + enablePlaybackNative);
        if (readyAdm != null) {
            // Capture and playback are switched independently.
            if (enableCaptureNative) {
                readyAdm.enableCustomAudioInput(true);
            } else {
                readyAdm.disableCustomAudioInput();
            }
            if (enablePlaybackNative) {
                readyAdm.enableCustomAudioOutput(true);
            } else {
                readyAdm.disableCustomAudioOutput();
            }
            // The listener is installed only when at least one side is on, and it is not cleared
            // when both are off.
            if (enableCaptureNative || enablePlaybackNative) {
                readyAdm.setNativeHandlerListener(listener);
            }
        }
    }

    private void createAudioDeviceModule(AudioRecordErrorCallback audioRecordErrorCallback,
                                         AudioTrackErrorCallback audioTrackErrorCallback,
                                         AudioRecordStateCallback audioRecordStateCallback,
                                         AudioTrackStateCallback audioTrackStateCallback) {
        HiCloudLog.d(TAG, "createAudioDeviceModule");
        for (int index = 0; index < ADM_SUPPORT_MAX; index++) {
            // Index 0 is built for the main stream and index 1 for the sub. Both report samples
            // back to this object, with hardware echo cancellation and noise suppression requested
            // off.
            boolean isMainStream = (index == 0) ? true : false;
            HiCloudAudioDeviceModule adm = AudioDeviceModuleBuilder.builder()
                    .setSamplesReadyCallback(this)
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .setIsMainStream(isMainStream)
                    .setAudioRecordErrorCallback(audioRecordErrorCallback)
                    .setAudioRecordStateCallback(audioRecordStateCallback)
                    .setAudioTrackErrorCallback(audioTrackErrorCallback)
                    .setAudioTrackStateCallback(audioTrackStateCallback)
                    .createAudioDeviceModule();
            adms.add(adm);
            adm.releaseRef();
        }
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(AudioSamples samples, boolean isMain) {
        // The ADM's isMain flag is passed on; onAudioFrame inverts it for the app callback.
        onAudioFrame(samples, isMain);
    }

    @Override
    public void onNotifyLocalAudioVolume(AudioSamples samples, boolean isMain) {
        onNotifyAudioVolume(samples, isMain);
    }

    public void sendDataChannel(String pcStreamId, ByteBuffer data, byte type, long timestamp) {
        peerConnectionThread.postRunnable(() -> {
            // Only local streams send data.
            LocalStream stream = findLocalStream(pcStreamId);
            if (stream == null) {
                HiCloudLog.d(TAG, "sendDataChannel findLocalStream failed!");
                return;
            }
            stream.sendDataChannel(data, type, timestamp);
        });
    }

    public void createPeerConnection(String pcStreamId, boolean isMainStream, boolean publish,
                                     BaseStreamEvents observer) {
        peerConnectionThread.postRunnable(() -> {
            BaseStream stream;
            // publish picks a local stream, otherwise a remote one. Both sides create their
            // connection and then the offer.
            if (publish) {
                stream = findOrCreateLocalStream(isMainStream, pcStreamId);
            } else {
                stream = findOrCreateRemoteStream(isMainStream, pcStreamId);
            }
            stream.setEvents(observer);
            // setEvents comes first, and the offer needs the connection created before it.
            stream.createPeerConnection();
            stream.createOffer();
        });
    }

    public void createPeerConnection(String pcStreamId, HiCloudRTCBase.StreamType streamType,
                                     boolean publish, BaseStreamEvents observer) {
        peerConnectionThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "createPeerConnection label:" + pcStreamId + ", streamType:" + streamType +
                    ", isLocal:" + publish + ", streamType:" + streamType);
            BaseStream stream;
            if (publish) {
                // Local streams are keyed by id here, unlike the boolean overload, which keys by
                // type.
                stream = findOrCreateLocalStream(pcStreamId, streamType);
            } else {
                stream = findOrCreateRemoteStream(pcStreamId, streamType);
            }
            stream.setEvents(observer);
            stream.createPeerConnection();
            stream.createOffer();
        });
    }

    @Override
    public PeerConnection createPeerConnection(PeerConnection.Observer observer, int adm) {
        // Streams call this through PeerConnectionFactoryInterface, and it reads iceServers at
        // call time. adm is the ADM index (0 main, 1 sub), stored in audioDeviceModuleIndex.
        PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(iceServers);
        conf.disableIpv6 = false;
        conf.disableIPv6OnWifi = false;
        conf.pruneTurnPorts = true;
        // TCP candidate gathering is disabled.
        conf.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        conf.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        conf.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Candidate gathering continues after the first pass.
        conf.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        conf.keyType = PeerConnection.KeyType.ECDSA;
        conf.enableDtlsSrtp = true;
        conf.enableRtpDataChannel = false;
        // Uses Plan B SDP semantics, not Unified Plan.
        conf.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        conf.enableCpuOveruseDetection = false;
        // The audio jitter buffer is capped at 200 packets.
        conf.audioJitterBufferMaxPackets = 200;
        conf.audioDeviceModuleIndex = adm;
        return factory.createPeerConnection(conf, observer);
    }

    @Override
    public VideoSource createVideoSource(boolean isScreencast) {
        return factory.createVideoSource(isScreencast);
    }

    @Override
    public VideoTrack createVideoTrack(String id, VideoSource videoSource) {
        return factory.createVideoTrack(id, videoSource);
    }

    @Override
    public AudioSource createAudioSource(HiCloudRTCBase.StreamType streamType) {
        MediaConstraints mediaConstraints = new MediaConstraints();
        // Only camera audio gets processing constraints. Any other type gets an empty
        // MediaConstraints.
        if (streamType == HiCloudRTCBase.StreamType.Camera) {
            HiCloudAudioDeviceModule adm = getAdmByIndex(0);
            HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
            boolean AEC_MODE = config.getBooleanParameter("a_aec");
            boolean AGC_MODE = config.getBooleanParameter("a_agc");
            boolean NS_MODE = config.getBooleanParameter("a_ans");
            boolean EFB_MODE = config.getBooleanParameter("a_efb");
            int AUDIO_ENHANCE_LEVEL = config.getIntegerParameter("a_el");
            // Software AEC is requested only when a_aec is on and ADM 0 does not use a hardware
            // echo canceler; a null ADM counts as no hardware. Example: a_aec true with hardware
            // AEC in use writes "false".
            if (AEC_MODE && (adm == null || !adm.isUseHardwareEchoCanceler())) {
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "true"));
            } else {
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
            }
            // AGC follows a_agc alone, with no hardware check.
            if (AGC_MODE) {
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
            } else {
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            }
            // Noise suppression follows the same rule as AEC, checked against ADM 0's hardware
            // noise suppressor.
            if (NS_MODE && (adm == null || !adm.isUseHardwareNoiseSuppressor())) {
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
            } else {
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
            }
            // The high-pass filter is always requested, as an optional constraint.
            mediaConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
            if (EFB_MODE) {
                mediaConstraints.optional.add(
                        new MediaConstraints.KeyValuePair(AUDIO_EFB_CONTROL_CONSTRAINT, "true"));
            } else {
                mediaConstraints.optional.add(
                        new MediaConstraints.KeyValuePair(AUDIO_EFB_CONTROL_CONSTRAINT, "false"));
            }
            // The integer level becomes a string: 3 becomes "3".
            mediaConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(AUDIO_ENHANCEMENT_LEVEL,
                            String.valueOf(AUDIO_ENHANCE_LEVEL)));
        }
        return factory.createAudioSource(mediaConstraints);
    }

    @Override
    public AudioTrack createAudioTrack(String id, AudioSource audioSource) {
        return factory.createAudioTrack(id, audioSource);
    }

    @Override
    public MediaStream createMediaStream(String label) {
        return factory.createLocalMediaStream(label);
    }

    public void setAudioFrameCallback(HiCloudRTCEventHandler.IHiCloudRTCAudioFrameCallback callback) {
        peerConnectionThread.postRunnable(() -> {
            // A non-null callback also turns speech data capture on ADM 0 on; null turns it off.
            // Remote-audio sinks already installed are not changed.
            audioFrameCallback = callback;
            enableSpeechCapture(callback != null);
        });
    }

    private void enableSpeechCapture(boolean enable) {
        // Does nothing once dispose has emptied the ADM list.
        if (adms.size() > 0) {
            HiCloudAudioDeviceModule readyAdm = getDefaultAdm();
            if (readyAdm != null) {
                readyAdm.enableSpeechDataCapture(enable);
            }
        }
    }

    private void onAudioFrame(AudioSamples samples, boolean isMain) {
        // Read once, so a callback cleared concurrently is never called as null.
        HiCloudRTCEventHandler.IHiCloudRTCAudioFrameCallback callback = audioFrameCallback;
        if (callback != null) {
            ByteBuffer src = samples.getData();
            // position(0) comes first because get reads from the current position. The copy fills
            // a new array sized to the buffer's capacity.
            byte[] dst = new byte[src.capacity()];
            src.position(0);
            src.get(dst);
            final HiCloudRTCBase.AudioFrame f = new HiCloudRTCBase.AudioFrame(HiCloudRTCBase.AudioFrameFormat.PCM, dst,
                    samples.getSampleRate(), samples.getChannelCount(), samples.bytesPerSample(), 0);
            // The callback's flag is !isMain, so it is true for samples from the sub ADM.
            callback.onCapturedAudioFrame(f, !isMain);
        }
    }

    public void setAudioVolumeCallback(IHiCloudRTCAudioVolumeCallback callback) {
        // Stored directly on the caller's thread, unlike setAudioFrameCallback.
        audioVolumeCallback = callback;
    }

    private void onNotifyAudioVolume(AudioSamples samples, boolean isMain) {
        if (audioVolumeCallback != null) {
            ByteBuffer src = samples.getData();
            // Copied from index 0 into a new array, as in onAudioFrame.
            byte[] dst = new byte[src.capacity()];
            src.position(0);
            src.get(dst);
            final HiCloudRTCBase.AudioFrame f = new HiCloudRTCBase.AudioFrame(HiCloudRTCBase.AudioFrameFormat.PCM, dst,
                    samples.getSampleRate(), samples.getChannelCount(), samples.bytesPerSample(), 0);
            // isMain is passed unchanged here, while onAudioFrame inverts it.
            audioVolumeCallback.onNotifyAudioVolume(f, isMain);
        }
    }

    public boolean getEfbControlResult() {
        // Runs synchronously on the caller's thread; the reset below is posted.
        return factory.getEfbControlDetectResult();
    }

    public void resetEfbControlState() {
        peerConnectionThread.postRunnable(() -> {
            factory.resetEfbControlState();
        });
    }

    /**
     * Integer keys passed to factory.setRtcAudioOption. setParameters uses the AEC level, receive
     * AGC and AI NS entries.
     */
    private enum   RtcAudioOption {
        kRtcAudioOptionAecLevel(100),
        kRtcAudioOptionNsLevel(101),
        kRtcAudioOptionRecvAgcEnable(102),
        kRtcAudioOptionAiNsEnable(103);
        private final int value;

        private RtcAudioOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public void setMicMute(boolean enabled, boolean isSub) {
        peerConnectionThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "setMicMute:" + enabled + ",is sub:" + isSub);
            HiCloudAudioDeviceModule adm = getAdmByIndex(isSub ? 1 : 0);
            if (adm != null) {
                // enabled true mutes the microphone of the chosen ADM.
                adm.setMicrophoneMute(enabled);
            }
        });
    }

    public void openMicrophone(boolean isSub) {
        HiCloudLog.d(TAG, "openMicrophone sub:" + isSub);
        peerConnectionThread.postRunnable(() -> {
            // isSub true opens the sub ADM's microphone, false the main one.
            HiCloudAudioDeviceModule adm = getAdmByIndex(isSub ? 1 : 0);
            if (adm != null) {
                adm.openMicrophone();
            }
        });
    }

    public void closeMicrophone(boolean isSub) {
        HiCloudLog.d(TAG, "closeMicrophone sub:" + isSub);
        peerConnectionThread.postRunnable(() -> {
            // isSub true closes the sub ADM's microphone, false the main one.
            HiCloudAudioDeviceModule adm = getAdmByIndex(isSub ? 1 : 0);
            if (adm != null) {
                adm.closeMicrophone();
            }
        });
    }

    /**
     * Receives every local-audio volume notification from either ADM, with that ADM's main flag
     * unchanged.
     */
    public interface IHiCloudRTCAudioVolumeCallback {
        void onNotifyAudioVolume(final HiCloudRTCBase.AudioFrame frame, boolean isMainStream);
    }
}
