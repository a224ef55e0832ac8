/*
 * Drives the engine's app-facing calls against a RoomServer started once for the class, with other
 * users run as SecondUser processes of LibraryExample. setUp routes every handler call into events
 * as "name [json arguments]" and every log line into logs, and keeps the latest statistics. Each
 * test acts on the engine and then polls those lists with await, which keeps the main looper
 * turning so callbacks posted to it can run. enter comes before share and send, and entered tells
 * tearDown to leave the room and wait for onExitRoom before the shared instance is destroyed.
 */
package com.zalmevik.hirtc.android.kit.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.sollevan.example.SecondUser;
import com.zalmevik.example.LibraryExample;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * The SDK's calls that the plug-in does not reach, through IHiCloudRTCEngine as an app makes
 * them, in a room on the server stand-in; the other users are the library example in processes of
 * their own.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * Started once in startServer and stopped in stopServer, so every test's rooms live on the
     * same server.
     */
    private static RoomServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each handler call as its name and its arguments in JSON; each log line as tag|level|message. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Written from engine threads while the test thread reads them, hence the copy-on-write lists.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Lines written by the render, post-process and audio frame callbacks, matched by await like
     * events.
     */
    private final List<String> frames = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the handler proxy sets it on the engine's callback thread and the test
     * thread reads it; it holds the most recent statistics object handed to any handler method.
     */
    private volatile HiCloudRTCStats stats;
    private IHiCloudRTCEngine engine;
    /**
     * True only once onEnterRoom has been seen, so tearDown never exits a room that was not
     * entered.
     */
    private boolean entered;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed to RoomServer.start; tests learn the address actually used from
        // getAddress.
        server = RoomServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Camera and microphone are granted first, so capture is not refused for missing
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        engine = IHiCloudRTCEngine.sharedInstance(app);
        engine.setLogCallback((tag, level, msg) -> logs.add(tag + "|" + level + "|" + msg));
        // A dynamic proxy answers every HiCloudRTCEventHandler method with one lambda, so no
        // method has to be written out; each call ends up as a line in events.
        engine.addCallback((HiCloudRTCEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HiCloudRTCEventHandler.class}, (proxy, method, values) -> {
                    // Object methods are answered without touching events: equals by identity and
                    // any other by the identity hash code, so the engine can hold and compare the
                    // handler.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == values[0] : System.identityHashCode(proxy);
                    }
                    // Any handler call whose first argument is statistics replaces stats, leaving
                    // the latest one for customFramesArePublishedAndTheStatisticsEventsTellOfThem.
                    if (values[0] instanceof HiCloudRTCStats) {
                        stats = (HiCloudRTCStats) values[0];
                    }
                    // The whole argument array goes into JSON, so tests can match on a prefix such
                    // as onUserVideoAvailable ["bob",true.
                    events.add(method.getName() + " " + JSON.toJSONString(values));
                    return null;
                }));
        // Under the "n_rs" parameter the engine is given the test RoomServer's address, so rooms
        // are entered there.
        engine.setParameter("n_rs", server.getAddress());
        engine.setParameter("n_sr", false);
        engine.setParameter("m_si", 1000);
    }

    @After
    public void tearDown() throws Exception {
        // The room is left only if enter succeeded, and onExitRoom is awaited so the exit finishes
        // before the instance is destroyed.
        if (entered) {
            engine.exitRoom();
            await(events, 15000, "onExitRoom");
        }
        // Runs after every test, so each setUp gets its engine from a fresh sharedInstance call.
        IHiCloudRTCEngine.destroyInstance();
    }

    /** The first line that contains all the parts, the main looper turning meanwhile; null after the timeout. */
    private static String await(List<String> lines, long ms, String... parts) throws InterruptedException {
        // The do-while scans the lines at least once, even with a zero timeout. A line matches
        // only when it contains every part, in any order; with parts "negotiate" and
        // "m=application", a line holding both is returned and one holding only "negotiate" is
        // skipped.
        long deadline = System.currentTimeMillis() + ms;
        do {
            for (String line : lines) {
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    return line;
                }
            }
            // Each empty pass idles the main looper for about 10 ms before the next scan.
            step(10);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    private void enter(String user) throws InterruptedException {
        // The user name is passed both as the user id and as the last argument, with 0 in between.
        engine.enterRoom("app1", "key1", "library", user, 0, user);
        // Waits up to 30 s for onEnterRoom; entered is set only after this assertion passes.
        assertNotNull(await(events, 30000, "onEnterRoom"));
        entered = true;
    }

    /** Publishes custom video and audio on the main and sub streams. */
    private void share() {
        // All four custom captures are enabled before publishing, so the main and sub streams
        // carry the frames that send supplies.
        engine.enableCustomVideoCapture(true);
        engine.enableCustomAudioCapture(true);
        engine.enableSubCustomVideoCapture(true);
        engine.enableCustomSubAudioCapture(true);
        engine.publishLocalVideo();
        engine.startLocalAudio();
        // The sub view is started with no view and the name "slides".
        engine.startLocalSubview(null, "slides");
        engine.startLocalSubAudio();
    }

    /** Sends that long of custom frames and audio. */
    private void send(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // One tick about every 40 ms, so send(1000) makes about 25 calls to
        // LibraryExample.sendMedia, with tick counting 0, 1, 2 and on.
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            LibraryExample.sendMedia(engine, tick);
            step(40);
        }
    }

    /** The server's port, as the library example takes it. */
    private static String port() {
        return server.getAddress().substring(server.getAddress().indexOf(':') + 1);
    }

    /** Keeps the main looper turning for that long. */
    private static void step(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        do {
            // Advances Robolectric's main looper by 10 ms of virtual time and then sleeps 10 ms of
            // real time, so both posted tasks and engine threads make progress; at least one turn
            // is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
    }

    /** The subscriptions the server confirmed. */
    private long subscriptions() {
        // Counts logged subscribe responses with code 0, so the same confirmation logged twice
        // would count twice.
        return logs.stream().filter(line -> line.contains("\"name\":\"subscribe\"") && line.contains("\"type\":\"response\"")
                && line.contains("\"code\":0")).count();
    }

    @Test
    public void dataChannelIsPublishedAndItsMessagesHandedToTheChannel() throws Exception {
        enter("alice");
        engine.publishLocalDataChannel();
        // The negotiation log has to carry an m=application section, the data channel's part of
        // the session description, before any message is sent.
        assertNotNull(await(logs, 15000, "\"name\":\"negotiate\"", "m=application"));
        engine.sendDataChannel(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8)), (byte) 1, 0);
        // the message in its chunk: 8 bytes of header and the 5 given
        assertNotNull(await(logs, 5000, "DataChannel|Info|", "sent message 1 of 13 bytes"));
    }

    @Test
    public void otherUsersMainSubAndPureDataStreamsAreSubscribedForTheirData() throws Exception {
        // Bob publishes main and sub streams; carol, given the extra "data" argument, publishes a
        // pure data stream. Both close when the try block ends.
        try (SecondUser bob = new SecondUser(LibraryExample.class, port(), "bob", "alice");
             SecondUser carol = new SecondUser(LibraryExample.class, port(), "carol", "alice", "data")) {
            enter("alice");
            assertNotNull(await(events, 60000, "onUserSubStreamVideoAvailable [\"bob\",true"));
            assertNotNull(await(events, 60000, "onUserPureDataAvailable [\"carol\",true"));
            engine.startRemoteData("bob");
            engine.startRemoteSubData("bob");
            engine.startRemotePureData("carol");
            // Polls until the three confirmations (bob's main, bob's sub and carol's pure data)
            // are logged, or 15 s pass.
            for (long end = System.currentTimeMillis() + 15000; subscriptions() < 3 && System.currentTimeMillis() < end; ) {
                step(50);
            }
            assertEquals(3, subscriptions());
            engine.stopRemotePureData("carol");
            // The pure data stop is logged with isMain:null, and the server then has to confirm an
            // unsubscribe.
            assertNotNull(await(logs, 5000, "stopRemoteDataInternal:carol,isMain:null"));
            assertNotNull(await(logs, 5000, "\"name\":\"unsubscribe\"", "\"type\":\"response\"", "\"code\":0"));
        }
    }

    @Test
    public void customFramesArePublishedAndTheStatisticsEventsTellOfThem() throws Exception {
        enter("alice");
        share();
        // Four seconds of frames leaves time for statistics to be reported at least once, so stats
        // is not null.
        send(4000);
        HiCloudRTCStats last = stats;
        assertNotNull(last);
        // One local entry per published video stream: the main at 320x240 and the sub at 640x360.
        assertEquals(2, last.localStatistics.size());
        for (HiCloudRTCStats.HiCloudRTCLocalStatistics local : last.localStatistics) {
            boolean main = local.streamType == HiCloudRTCBase.VideoStreamType.Main;
            assertEquals(main ? 320 : 640, local.width);
            assertEquals(main ? 240 : 360, local.height);
            assertTrue(local.videoFramesSent > 0);
            assertTrue(local.audioBytesSent > 0);
            // Both entries report the level 8000 that the tone is sent at.
            assertEquals(8000, local.audioLevel);
        }
        // the tone, 8000 of 32767, is the speaker's volume 50
        assertNotNull(await(events, 5000, "onUserAudioVolume [[{\"userId\":\"alice\",\"volume\":50}],50,\"alice\"]"));
    }

    @Test
    public void renderPostProcessAndAudioFrameCallbacksReceiveFrames() throws Exception {
        // The callbacks are registered before entering, so they see frames from the first
        // published one.
        engine.setLocalVideoRenderCallback(HiCloudRTCBase.VideoPixelFormat.NV21, (userId, type, frame) ->
                frames.add("render " + userId + " " + type + " " + frame.videoFormat + " " + frame.width + "x" + frame.height
                        + " " + frame.data.remaining()));
        engine.setVideoPostProcessCallback(HiCloudRTCBase.VideoPixelFormat.I420, frame ->
                frames.add("post-process " + frame.width + "x" + frame.height));
        engine.setAudioFrameCallback(new HiCloudRTCEventHandler.IHiCloudRTCAudioFrameCallback() {
            @Override
            public void onCapturedAudioFrame(HiCloudRTCBase.AudioFrame frame, boolean isCallback) {
                frames.add("captured " + frame.sampleRate + " " + frame.data.length);
            }

            @Override
            public void onPlayRemoteAudioFrame(HiCloudRTCBase.AudioFrame frame, boolean isCallback, String userId) {
                frames.add("played " + userId + " " + frame.sampleRate);
            }
        });
        try (SecondUser bob = new SecondUser(LibraryExample.class, port(), "bob", "alice")) {
            enter("alice");
            share();
            assertNotNull(await(events, 60000, "onUserVideoAvailable [\"bob\",true"));
            assertNotNull(await(events, 10000, "onUserAudioAvailable [\"bob\",true"));
            engine.startRemoteView("bob", null, 0);
            // The remote render callback is set only after startRemoteView has been called for
            // bob.
            engine.setRemoteVideoRenderCallback("bob", HiCloudRTCBase.VideoPixelFormat.I420, (userId, type, frame) ->
                    frames.add("render " + userId + " " + type + " " + frame.width + "x" + frame.height));
            engine.startRemoteAudio("bob");
            send(3000);
            // 115200 is the NV21 size of a 320x240 frame: 76800 luma bytes and 38400 chroma bytes,
            // one and a half bytes per pixel.
            assertNotNull(await(frames, 5000, "render alice Main NV21 320x240 115200"));
            assertNotNull(await(frames, 5000, "post-process 320x240"));
            assertNotNull(await(frames, 5000, "render bob Main"));
            // At 16000 Hz the captured frame's data array holds 320 elements; bob's played audio
            // comes out at 48000 Hz.
            assertNotNull(await(frames, 5000, "captured 16000 320"));
            assertNotNull(await(frames, 5000, "played bob 48000"));
        }
    }

    @Test
    public void logLinesReachTheCallbackTagFirstNotTheConsoleAndTheFileIsCompressed() throws Exception {
        File dir = new File(app.getFilesDir(), "rtc-log");
        // Console output is turned off before the log directory is set, so the setLogDirPath line
        // below can be checked against the console.
        engine.setConsoleEnabled(false);
        engine.setLogCompressEnabled(true);
        engine.setLogDirPath(dir.getPath());
        // Through the callback the tag comes first, then level, then message.
        assertNotNull(await(logs, 5000, "HiCloudService|Info|setLogDirPath: " + dir.getPath()));
        // ShadowLog holds what went to the Android console; no setLogDirPath line may appear
        // there.
        assertFalse(ShadowLog.getLogsForTag("HiCloudService").stream().anyMatch(log -> log.msg.startsWith("setLogDirPath")));
        // Destroying the engine makes it log "dispose done" and close the file it writes into the
        // directory.
        IHiCloudRTCEngine.destroyInstance();
        File file = new File(dir, "rtc0.gz");
        String text = "";
        // Rereads rtc0.gz every 100 ms until "dispose done" shows up or 5 s pass; a read that hits
        // EOFException leaves text unchanged for the next try.
        for (long deadline = System.currentTimeMillis() + 5000; !text.contains("dispose done") && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.EOFException unfinished) {
                // the log thread has not closed the file yet
            }
        }
        // In the file the tag is preceded by a bar and followed directly by the message.
        assertTrue(text.contains("|HiCloudService|setLogDirPath: " + dir.getPath()));
    }

    @Test
    public void effectsReachTheirProcessorsAndTheWatermarkTheFrames() throws Exception {
        List<Integer> under = new CopyOnWriteArrayList<>();
        engine.setVideoPostProcessCallback(HiCloudRTCBase.VideoPixelFormat.I420, frame -> {
            // Luma byte at row 30, column 40 of the 320-wide plane, a point the mark at (0.1, 0.1)
            // covers; row 200, column 200 lies beside it.
            under.add(frame.data.get(30 * 320 + 40) & 0xff);
            frames.add("beside " + (frame.data.get(200 * 320 + 200) & 0xff));
        });
        shareWithAWatermarkAt(0.1, 0.1);
        // Beauty, virtual background, matting and face detection are all switched on before more
        // frames are sent.
        engine.setBeautyEffect(HiCloudRTCBase.VideoEffectType.FACE_BEAUTY, HiCloudRTCBase.VideoEffectStatus.OPEN, 0.5f);
        engine.setVirtualBackground(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        engine.setPortraitMattingEnable(true);
        engine.setFaceDetectEnable(true);
        engine.setPortraitFaceCallback((count, rect) -> { }, 1);
        send(500);
        // The count before a further second of frames; it must grow, so frames keep reaching
        // post-processing with the effects on.
        int before = under.size();
        send(1000);
        assertTrue(under.size() > before);
        // a frame of luma 0 (the first tick) is white at half strength under the watermark
        assertEquals("beside 0", frames.get(0));
        // The same first frame, black beside the mark, is not black under it.
        assertNotEquals(0, (int) under.get(0));
    }

    @Test
    public void aWatermarkAtTheFramesCornerStaysInsideIt() throws Exception {
        List<Integer> corner = new CopyOnWriteArrayList<>();
        engine.setVideoPostProcessCallback(HiCloudRTCBase.VideoPixelFormat.I420, frame ->
                corner.add(frame.data.get(239 * 320 + 319) & 0xff));
        shareWithAWatermarkAt(1.0, 1.0);
        assertFalse(corner.isEmpty());
        // The first frame's corner pixel is not black, so the mark at (1.0, 1.0) was drawn there
        // and not placed past the frame's edge.
        assertNotEquals(0, (int) corner.get(0));
    }

    /** A half-white 32x16 watermark at that place on the main stream, then a second of shared frames. */
    private void shareWithAWatermarkAt(double x, double y) throws InterruptedException {
        Bitmap mark = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        // ARGB with alpha 0x80 (128 of 255): white at about half opacity.
        mark.eraseColor(0x80FFFFFF);
        // The mark is set before entering, so it is on the main stream from the first shared
        // frame.
        engine.setWaterMark(HiCloudRTCBase.VideoStreamType.Main, mark, x, y);
        enter("alice");
        share();
        send(1000);
    }

    @Test
    public void externalCameraFramesArePublished() throws Exception {
        List<String> camera = new CopyOnWriteArrayList<>();
        engine.setLocalVideoRenderCallback(HiCloudRTCBase.VideoPixelFormat.I420, (userId, type, frame) ->
                frames.add("render " + frame.width + "x" + frame.height + " luma " + (frame.data.get(0) & 0xff)));
        // Each frame is pulled from onFrame as a 320x240 I420 frame of luma 200, with
        // onSurfaceMode returning false; onStarted records the frame rate and accepts the start by
        // returning true.
        engine.enableExternalCapture(new HiCloudRTCBase.ExternalCameraHandler() {
            @Override
            public boolean onStarted(int width, int height, int frameRate, SurfaceTexture surfaceTexture) {
                camera.add("started " + frameRate);
                return true;
            }

            @Override
            public HiCloudRTCBase.VideoFrame onFrame() {
                return LibraryExample.i420(320, 240, (byte) 200);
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
                camera.add("stopped");
            }

            @Override
            public void onReleased() {
            }
        }, null, HiCloudRTCBase.VideoStreamType.Main, true);
        enter("alice");
        engine.publishLocalVideo();
        // The external camera is started with a frame rate of 15.
        assertNotNull(await(camera, 5000, "started 15"));
        // The local render shows the external frame's size and its first luma byte 200.
        assertNotNull(await(frames, 5000, "render 320x240 luma 200"));
    }

    @Test
    public void speakerDeviceOffSiteLeavesTheAvailableDevices() throws Exception {
        // a phone: an earpiece beside the speaker
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        enter("alice");
        assertTrue(engine.getAvailableAudioDevices().stream().anyMatch(device -> device.deviceType == HiCloudRTCBase.AudioDevice.EARPIECE));
        // After the earpiece is set off-site and 500 ms pass, it is gone from the available
        // devices while the speaker phone stays.
        engine.setSpeakerDeviceOffSite(HiCloudRTCBase.AudioDevice.EARPIECE);
        step(500);
        assertFalse(engine.getAvailableAudioDevices().stream().anyMatch(device -> device.deviceType == HiCloudRTCBase.AudioDevice.EARPIECE));
        assertTrue(engine.getAvailableAudioDevices().stream().anyMatch(device -> device.deviceType == HiCloudRTCBase.AudioDevice.SPEAKER_PHONE));
    }
}
