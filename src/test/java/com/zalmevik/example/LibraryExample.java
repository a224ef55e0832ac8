package com.zalmevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library example: an app that uses the SDK directly through IHiCloudRTCEngine, under
 * Robolectric (the README's {@code bin/library <port> <user> <other user> [data]}). Two run at
 * once as two users of a room on the server stand-in. The sharer publishes custom video and audio
 * on its main and sub streams, with a watermark and the effects, its render, post-process and
 * audio-frame callbacks set, and at the end takes its main stream from an external camera. The
 * assistant (given {@code data}) publishes only a data channel and sends on it, and views, hears
 * and subscribes to the sharer's streams with their data. Each prints what its handler ({@code <})
 * and its callbacks receive (the first few of each), the log lines of the data channel and of the
 * subscriptions, and at the end how many of each arrived. Not a test: surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final Map<String, String> last = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        System.setProperty("library.args", String.join(" ", args));
        Result result = new JUnitCore().run(LibraryExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("# example failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints the first three values a callback receives and counts them all. */
    private void received(String callback, Object... values) {
        if (counts.computeIfAbsent(callback, name -> new AtomicInteger()).getAndIncrement() < 3) {
            System.out.println("< " + callback + " " + (values.length == 1 && values[0] instanceof String
                    ? values[0] : JSON.toJSONString(values)));
        }
    }

    private static String frame(HiCloudRTCBase.VideoFrame frame) {
        return frame.videoFormat + " " + frame.width + "x" + frame.height + ", " + frame.data.remaining() + " bytes";
    }

    /**
     * The media of one 40 ms tick, for custom capture: a 320x240 frame on the main stream and a
     * 640x360 one on the sub stream, of luma tick, and 40 ms of a 440 Hz tone on both.
     */
    public static void sendMedia(IHiCloudRTCEngine engine, int tick) {
        engine.sendCustomVideoData(i420(320, 240, (byte) tick));
        engine.sendSubCustomVideoData(i420(640, 360, (byte) tick));
        byte[] pcm = new byte[48 * 40 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (tick * 1920 + i) / 48000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        engine.sendCustomAudioData(new HiCloudRTCBase.AudioFrame(HiCloudRTCBase.AudioFrameFormat.PCM, pcm, 48000, 1, 2, tick * 40L));
        engine.sendCustomSubAudioData(new HiCloudRTCBase.AudioFrame(HiCloudRTCBase.AudioFrameFormat.PCM, pcm, 48000, 1, 2, tick * 40L));
    }

    public static HiCloudRTCBase.VideoFrame i420(int width, int height, byte luma) {
        HiCloudRTCBase.VideoFrame frame = new HiCloudRTCBase.VideoFrame();
        frame.videoFormat = HiCloudRTCBase.VideoPixelFormat.I420;
        frame.width = width;
        frame.height = height;
        frame.rotation = HiCloudRTCBase.VideoRotation.Rotation_0;
        frame.timestamp = System.currentTimeMillis();
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, luma);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        frame.data = ByteBuffer.wrap(data);
        return frame;
    }

    /** Keeps the main looper turning for that long. */
    private static void step(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
    }

    /** Waits for the handler to get that event (method and arguments as printed). */
    private boolean await(String event, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        do {
            if (announced(event)) {
                return true;
            }
            step(20);
        } while (System.currentTimeMillis() < deadline);
        System.out.println("# no " + event + " within " + ms + " ms");
        return false;
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("library.args").split(" ");
        String user = args[1];
        String other = args[2];
        boolean assistant = args.length > 3 && args[3].equals("data");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A phone: it has an earpiece beside the speaker.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        IHiCloudRTCEngine engine = IHiCloudRTCEngine.sharedInstance(app);

        // The log: every line to the callback, none to the console, the file compressed.
        engine.setLogCallback((tag, level, msg) -> {
            received("onLog", tag, level, msg);
            if (tag.equals("DataChannel") || msg.contains("\"name\":\"subscribe\"") && msg.contains("\"type\":\"response\"")) {
                received("onLog " + tag + (tag.equals("DataChannel") ? "" : " subscribe"), msg);
            }
        });
        engine.setConsoleEnabled(false);
        engine.setLogCompressEnabled(true);
        File logs = new File(app.getFilesDir(), "rtc-log");
        engine.setLogDirPath(logs.getPath());

        // Events: the handler prints each call with its arguments.
        engine.addCallback((HiCloudRTCEventHandler) Proxy.newProxyInstance(HiCloudRTCEventHandler.class.getClassLoader(),
                new Class<?>[]{HiCloudRTCEventHandler.class}, (proxy, method, values) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == values[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "handler";
                    }
                    String line = JSON.toJSONString(values);
                    if (method.getName().equals("onRTCStatistics")) {
                        line = statistics((HiCloudRTCStats) values[0]);
                    }
                    events.add(method.getName() + " " + line);
                    last.put(method.getName(), line);
                    received(method.getName(), line);
                    return null;
                }));
        engine.setParameter("n_rs", "127.0.0.1:" + args[0]);
        engine.setParameter("n_sr", false);
        engine.setParameter("m_si", 1000);
        engine.setAudioFrameCallback(new HiCloudRTCEventHandler.IHiCloudRTCAudioFrameCallback() {
            @Override
            public void onCapturedAudioFrame(HiCloudRTCBase.AudioFrame frame, boolean isCallback) {
                received("onCapturedAudioFrame", frame.sampleRate + " Hz", frame.channel, frame.data.length + " bytes");
            }

            @Override
            public void onPlayRemoteAudioFrame(HiCloudRTCBase.AudioFrame frame, boolean isCallback, String userId) {
                received("onPlayRemoteAudioFrame", userId, frame.sampleRate + " Hz", frame.channel, frame.data.length + " bytes");
            }
        });

        if (!assistant) {
            // What is rendered and post-processed, a watermark and the effects.
            engine.setLocalVideoRenderCallback(HiCloudRTCBase.VideoPixelFormat.NV21,
                    (userId, type, frame) -> received("onRenderVideoFrame", userId, type, frame(frame)));
            engine.setVideoPostProcessCallback(HiCloudRTCBase.VideoPixelFormat.I420, frame -> received("onVideoPostProcess",
                    frame(frame), "Y " + (frame.data.get(30 * 320 + 40) & 0xff) + " under the watermark, "
                            + (frame.data.get(200 * 320 + 200) & 0xff) + " beside it"));
            Bitmap mark = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
            mark.eraseColor(0x80FFFFFF);
            engine.setWaterMark(HiCloudRTCBase.VideoStreamType.Main, mark, 0.1, 0.1);
            engine.setBeautyEffect(HiCloudRTCBase.VideoEffectType.FACE_BEAUTY, HiCloudRTCBase.VideoEffectStatus.OPEN, 0.5f);
            engine.setVirtualBackground(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
            engine.setFaceDetectEnable(true);
            engine.setPortraitFaceCallback((count, rect) -> received("onPortraitFace", count, rect), 1);
        }

        engine.enterRoom("app1", "key1", "library", user, 0, user);
        await("onEnterRoom", 30000);
        System.out.println("# audio devices " + JSON.toJSONString(engine.getAvailableAudioDevices()));
        engine.setSpeakerDeviceOffSite(HiCloudRTCBase.AudioDevice.EARPIECE);
        step(200);
        System.out.println("# audio devices with the earpiece off site " + JSON.toJSONString(engine.getAvailableAudioDevices()));
        if (assistant) {
            engine.publishLocalDataChannel();
        } else {
            engine.enableCustomVideoCapture(true);
            engine.enableCustomAudioCapture(true);
            engine.enableSubCustomVideoCapture(true);
            engine.enableCustomSubAudioCapture(true);
            engine.publishLocalVideo();
            engine.startLocalAudio();
            engine.startLocalSubview(null, "slides");
            engine.startLocalSubAudio();
            engine.setPortraitMattingEnable(true);
        }

        // 12 s of frames, audio and data; the other user's streams once announced.
        boolean subscribed = false;
        long end = System.currentTimeMillis() + 12000;
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            if (assistant) {
                if (tick % 10 == 0) {
                    engine.sendDataChannel(ByteBuffer.wrap(("cursor " + tick).getBytes(StandardCharsets.UTF_8)), (byte) 1, 0);
                }
            } else {
                sendMedia(engine, tick);
            }
            // the other's streams: listed on entering, or announced as they start
            if (!subscribed && assistant && (listed(other) || announced("onUserVideoAvailable [\"" + other + "\",true")
                    && announced("onUserAudioAvailable [\"" + other + "\",true"))) {
                subscribed = true;
                engine.startRemoteData(other);
                engine.startRemoteView(other, null, 0);
                engine.setRemoteVideoRenderCallback(other, HiCloudRTCBase.VideoPixelFormat.I420,
                        (userId, type, frame) -> received("onRenderVideoFrame", userId, type, frame(frame)));
                engine.startRemoteAudio(other);
                engine.setRemoteSubStreamViewFillMode(other, HiCloudRTCBase.VideoFillMode.Fit);
                engine.startRemoteSubData(other);
            } else if (!subscribed && !assistant && (listed(other) || announced("onUserPureDataAvailable [\"" + other + "\",true"))) {
                subscribed = true;
                engine.startRemotePureData(other);
            }
            step(40);
        }

        if (!assistant) {
            // The main stream from an external camera, polled for frames.
            engine.enableExternalCapture(new HiCloudRTCBase.ExternalCameraHandler() {
                @Override
                public boolean onStarted(int width, int height, int frameRate, SurfaceTexture surfaceTexture) {
                    received("ExternalCameraHandler.onStarted", width, height, frameRate);
                    return true;
                }

                @Override
                public HiCloudRTCBase.VideoFrame onFrame() {
                    received("ExternalCameraHandler.onFrame");
                    return i420(320, 240, (byte) 200);
                }

                @Override
                public boolean onSurfaceMode() {
                    return false;
                }

                @Override
                public boolean onMirror() {
                    return false;
                }

                @Override
                public void onStopped() {
                    received("ExternalCameraHandler.onStopped");
                }

                @Override
                public void onReleased() {
                    received("ExternalCameraHandler.onReleased");
                }
            }, null, HiCloudRTCBase.VideoStreamType.Main, true);
            engine.unPublishLocalVideo();
            engine.publishLocalVideo();
            step(3000);
        }

        engine.exitRoom();
        await("onExitRoom", 15000);
        IHiCloudRTCEngine.destroyInstance();
        step(500);
        System.out.println("# the last onRTCStatistics " + last.get("onRTCStatistics"));
        System.out.println("# received: " + new TreeMap<>(counts));
        System.out.println("# log files: " + Arrays.toString(logs.list()));
    }

    /** Whether the user was in the room, with its streams, on entering. */
    private boolean listed(String user) {
        return events.stream().anyMatch(line -> line.startsWith("onUserStreamsStatus") && line.contains("\"userId\":\"" + user + "\""));
    }

    private boolean announced(String event) {
        return events.stream().anyMatch(line -> line.contains(event));
    }

    private static String statistics(HiCloudRTCStats stats) {
        StringBuilder text = new StringBuilder("sentRate " + stats.sentRate + ", receivedRate " + stats.receivedRate);
        for (HiCloudRTCStats.HiCloudRTCLocalStatistics local : stats.localStatistics) {
            text.append(", sent ").append(local.streamType).append(' ').append(local.width).append('x').append(local.height)
                    .append(' ').append(local.videoFramesSent).append(" frames, ").append(local.audioBytesSent)
                    .append(" audio bytes, level ").append(local.audioLevel);
        }
        for (HiCloudRTCStats.HiCloudRTCRemoteStatistics remote : stats.remoteStatistics) {
            text.append(", received ").append(remote.userId).append(' ').append(remote.streamType).append(' ')
                    .append(remote.width).append('x').append(remote.height).append(' ').append(remote.framesReceived)
                    .append(" frames, ").append(remote.audioBytesReceive).append(" audio bytes");
        }
        return text.toString();
    }
}
