/*
 * Exercises the RTCModule's recording and its other video and audio sources by driving an
 * in-process PluginHost against a RoomServer, with camera and microphone granted. Each test enters
 * a room as alice, usually through enterWithLocalView, then issues JS-style calls and checks the
 * events the host reports. recordedFrames starts and stops a recorder on her main stream and reads
 * the frame count from the file it writes. The file capture test first writes a tiny MP4 through
 * writeClip, which nests byte arrays built by box and moov. The native output test adds bob in a
 * separate process so a remote audio stream exists.
 */
package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.sollevan.example.SecondUser;
import com.zalmevik.stub.nativelib.ShadowNativeBridge;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recording and custom, file and native capture, through RTCModule and the local view
 * as the host joins them; the other user of the room in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    /**
     * Each test gets its own temporary folder for recordings and clips, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RoomServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        server = RoomServer.start(0);
        host = new PluginHost(line -> { });
        // Granted on the shadowed application before the engine opens, so every test starts with
        // camera and microphone allowed.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.openEngine(server);
    }

    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "destroyEngine");
        server.stop();
    }

    /** Alice in a single/dual-stream room with a local view on the page. */
    private void enterWithLocalView() throws Exception {
        host.call("RTCModule", "enterRoom", PluginHost.room("alice"));
        // Waits up to 15 s for the enterRoom event; a null result fails here instead of in a later
        // call.
        assertNotNull(host.waitEvent("enterRoom", 15000));
        // Creates an rtc-local-view component with ref "local", the name that later calls use as
        // their target.
        host.component("rtc-local-view", "local");
    }

    /** The video frames her own main stream carried while it was recorded for that long. */
    private int recordedFrames(long ms) throws Exception {
        File recording = new File(folder.getRoot(), "alice.rec");
        // true selects the main stream, which the recorderStarted payload is checked for below.
        host.call("RTCModule", "startRecorder", "alice", true, recording.getPath(), 1);
        JSONObject started = host.waitEvent("recorderStarted", 15000).getJSONObject("data");
        assertEquals("alice", started.getString("userId"));
        assertTrue(started.getBooleanValue("mainStream"));
        // Advances the app by the given time so frames can flow into the recording.
        host.step(ms);
        host.call("RTCModule", "stopRecorder", "alice", true);
        assertEquals("alice", host.waitEvent("recorderStopped", 15000).getJSONObject("data").getString("userId"));
        // The recording holds text with videoFrames=N, and only the first match is read; for
        // example, videoFrames=30 yields 30.
        Matcher frames = Pattern.compile("videoFrames=(\\d+)").matcher(Files.readString(recording.toPath()));
        assertTrue(frames.find());
        return Integer.parseInt(frames.group(1));
    }

    @Test
    public void recordingAPublishedStreamIsStartedAndStopped() throws Exception {
        enterWithLocalView();
        host.call("local", "startLocalPreview");
        host.call("local", "publishLocalVideo");
        // Recording starts only once publish is confirmed, so alice's main stream is in the room;
        // recordingAStreamNotInTheRoomFails covers the other case.
        assertNotNull(host.waitEvent("publish", 15000));
        assertTrue(recordedFrames(1000) > 0);
    }

    @Test
    public void recordingAStreamNotInTheRoomFails() throws Exception {
        enterWithLocalView();
        // nobody never entered the room, so startRecorder is expected to report an error event
        // with that code.
        host.call("RTCModule", "startRecorder", "nobody", true, new File(folder.getRoot(), "x.rec").getPath(), 1);
        assertEquals("ERR_STREAM_RECORDING_START_FAILED", host.waitEvent("error", 15000).getJSONObject("data").getString("code"));
        // A one-second wait for recorderStarted confirms that no start follows the error.
        assertNull(host.waitEvent("recorderStarted", 1000));
    }

    @Test
    public void multiStreamRecordingRecordsTheTaggedStream() throws Exception {
        // Uses the enterRoom2 family, where streams are told apart by tag.
        host.call("RTCModule", "enterRoom2", PluginHost.room("alice"));
        assertNotNull(host.waitEvent("enterRoom2", 15000));
        host.component("rtc-local-view", "local");
        // The tag is set before the preview starts, and startRecorder2 later picks the stream out
        // by user and that tag.
        host.prop("local", "tag", "cam");
        host.call("local", "startLocalPreview2", 0);
        host.call("local", "publishLocalVideoWithInfo2", "alice's camera", 0, new JSONArray());
        assertNotNull(host.waitEvent("publish", 15000));
        File recording = new File(folder.getRoot(), "cam.rec");
        host.call("RTCModule", "startRecorder2", "alice", "cam", recording.getPath(), 1);
        host.step(1000);
        host.call("RTCModule", "stopRecorder2", "alice", "cam");
        // Half a second after stopRecorder2 lets the recorder write its stopped mark before the
        // file is read.
        host.step(500);
        assertTrue(Files.readString(recording.toPath()).contains("stopped"));
    }

    @Test
    public void aVideoFileIsReadAndItsFramesArePublished() throws Exception {
        File clip = folder.newFile("clip.mp4");
        writeClip(clip);
        enterWithLocalView();
        // File capture is enabled before startLocalPreview, so the preview reads the clip, and its
        // first frame reports the clip's 160x120.
        host.call("RTCModule", "enableFileVideoCapture", clip.getPath());
        host.call("local", "startLocalPreview");
        JSONObject first = host.waitEvent("firstLocalVideoFrame2", 15000).getJSONObject("data");
        assertEquals(160, first.getIntValue("width"));
        assertEquals(120, first.getIntValue("height"));
        host.call("local", "publishLocalVideo");
        assertNotNull(host.waitEvent("publish", 15000));
        // the file plays at its own rate, 15 frames a second, and loops
        assertTrue(recordedFrames(2000) >= 20);
    }

    @Test
    public void customCaptureTakesTheCamerasPlaceAndAMissingFileGivesItBack() throws Exception {
        enterWithLocalView();
        // Custom capture is on and nothing pushes frames, so the view becomes available but no
        // first frame arrives within two seconds.
        host.call("RTCModule", "enableCustomVideoCapture", true);
        host.call("local", "startLocalPreview");
        assertNotNull(host.waitEvent("localVideoAvailable", 15000));
        assertNull(host.waitEvent("firstLocalVideoFrame2", 2000));
        host.call("local", "stopLocalPreview");
        // A file that does not exist does not take over as the source: the preview goes back to
        // the camera, whose frames are 640 wide rather than the clip's 160.
        host.call("RTCModule", "enableFileVideoCapture", new File(folder.getRoot(), "missing.mp4").getPath());
        host.call("local", "startLocalPreview");
        assertEquals(640, host.waitEvent("firstLocalVideoFrame2", 15000).getJSONObject("data").getIntValue("width"));
    }

    @Test
    public void nativeOutputHandsItsHandlerToTheBridgeAndStops() throws Exception {
        // Bob starts his microphone, waits for publish and then stays for a minute so his stream
        // lasts the whole test; closing the resource destroys his process.
        try (SecondUser bob = SecondUser.inRoom(server, "bob", "",
                "{\"target\":\"local\",\"method\":\"startLocalAudio\"}",
                "{\"wait\":\"publish\"}",
                "{\"sleep\":60000}")) {
            // his connection records once it is negotiated, so his stream is listed when alice enters
            assertNotNull(bob.await(60000, "\"type\":\"audioRecordStart\""));
            enterWithLocalView();
            host.call("RTCModule", "enableCustomAudioNative", false, true);
            // Waiting for userStreamsStatus makes bob's stream known before startRemoteAudio names
            // him.
            assertNotNull(host.waitEvent("userStreamsStatus", 15000));
            host.call("RTCModule", "startRemoteAudio", "bob");
            assertNotNull(host.waitEvent("firstRemoteAudioFrame", 15000));
            host.step(500);
            // After half a second of playback the bridge holds a nonzero output handler, and
            // stopNativeOutput must reset it to 0.
            assertNotEquals(0, ShadowNativeBridge.getOutputHandler());
            host.call("RTCModule", "stopNativeOutput");
            assertEquals(0, ShadowNativeBridge.getOutputHandler());
        }
    }

    /** A small MP4 file: one H.264 video track of 15 frames, 160x120 at 15 frames a second. */
    private static void writeClip(File file) throws IOException {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        DataOutputStream sampleOut = new DataOutputStream(samples);
        // Each sample is a 4-byte big-endian length followed by a slice padded with zeros to 23
        // bytes, so each size is 27 and the 15 samples take 405 bytes.
        int[] sizes = new int[15];
        for (int i = 0; i < sizes.length; i++) {
            byte[] idrSlice = Arrays.copyOf(HexFormat.of().parseHex("658884"), 23);
            sampleOut.writeInt(idrSlice.length);
            sampleOut.write(idrSlice);
            sizes[i] = 4 + idrSlice.length;
        }
        byte[] ftyp = box("ftyp", "isom", 0x200, "isomavc1");
        // stco needs the absolute offset of the first sample, which follows ftyp, moov and the
        // 8-byte mdat header; moov's length does not depend on the offset it stores, so building
        // it once with 0 measures it.
        int mdatData = ftyp.length + moov(0, sizes).length + 8;
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            out.write(ftyp);
            out.write(moov(mdatData, sizes));
            out.write(box("mdat", samples.toByteArray()));
        }
    }

    /**
     * Builds the single video track: stts has one entry of 15 samples lasting 1 unit each, and
     * mdhd has timescale 15, so the clip lasts one second at 15 frames a second.
     */
    private static byte[] moov(int mdatData, int[] sizes) throws IOException {
        byte[] sps = HexFormat.of().parseHex("6742c00cda142320");
        byte[] pps = HexFormat.of().parseHex("68ce3c80");
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] avcC = box("avcC", new byte[] {1, 0x42, (byte) 0xc0, 0x0c, (byte) 0xff, (byte) 0xe1},
                (short) sps.length, sps, (byte) 1, (short) pps.length, pps);
        byte[] avc1 = box("avc1", new byte[6], (short) 1, new byte[16], (short) 160, (short) 120, 0x480000, 0x480000, 0,
                (short) 1, new byte[32], (short) 0x18, (short) -1, avcC);
        // stsz with sample size 0 lists each size, and stsc puts all 15 samples in one chunk whose
        // offset stco gives.
        byte[] stbl = box("stbl", box("stsd", 0, 1, avc1), box("stts", 0, 1, sizes.length, 1),
                box("stsc", 0, 1, 1, sizes.length, 1), box("stsz", 0, 0, sizes.length, sizes), box("stco", 0, 1, mdatData));
        byte[] minf = box("minf", box("vmhd", 1, new byte[8]), box("dinf", box("dref", 0, 1, box("url ", 1))), stbl);
        byte[] mdia = box("mdia", box("mdhd", 0, 0, 0, 15, sizes.length, (short) 0x55c4, (short) 0),
                box("hdlr", 0, 0, "vide", new byte[12], "video\0"), minf);
        // Width and height are 16.16 fixed point, so 160 << 16 is 10485760.
        byte[] tkhd = box("tkhd", 3, 0, 0, 1, 0, 1000, new byte[16], matrix, 160 << 16, 120 << 16);
        // A timescale of 1000 with a duration of 1000 makes the movie one second long, and the
        // final 2 is the next free track id.
        byte[] mvhd = box("mvhd", 0, 0, 0, 1000, 1000, 0x10000, (short) 0x100, new byte[10], matrix, new byte[24], 2);
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    /** An MP4 box: size, type, then its parts (bytes, ints and int arrays, shorts, single bytes, text). */
    private static byte[] box(String type, Object... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A zero placeholder for the size, overwritten once the whole box is known.
        out.writeInt(0);
        out.writeBytes(type);
        for (Object part : parts) {
            // Parts are written big-endian by their runtime type; anything that is not one of the
            // checked types is cast to String, which throws for other objects, and strings are
            // written one byte per char.
            if (part instanceof byte[] b) {
                out.write(b);
            } else if (part instanceof int[] ints) {
                for (int n : ints) {
                    out.writeInt(n);
                }
            } else if (part instanceof Integer n) {
                out.writeInt(n);
            } else if (part instanceof Short n) {
                out.writeShort(n);
            } else if (part instanceof Byte n) {
                out.writeByte(n);
            } else {
                out.writeBytes((String) part);
            }
        }
        byte[] box = bytes.toByteArray();
        // Overwrites the placeholder with the total length, header included; for example, box("url
        // ", 1) is 4+4+4 = 12 bytes.
        ByteBuffer.wrap(box).putInt(box.length);
        return box;
    }
}
