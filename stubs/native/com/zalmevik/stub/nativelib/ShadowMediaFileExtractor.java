/*
 * Stand-in for the device's media extractor (the native demuxers behind android.media.MediaExtractor). Robolectric's
 * own ShadowMediaExtractor only hands out data a test injected beforehand, without sample times or seeking. This
 * shadow reads the file it is given: an MP4 (ISO base media) file, whose moov box lists the tracks (stsd: the sample
 * entry, for avc1 its width, height and avcC parameter sets as csd-0 and csd-1; stts, stsc, stsz, stco or co64: when
 * each sample plays and where it lies). Samples are read from the file when asked for; an H.264 sample reaches the
 * reader with start codes in place of its length prefixes, as the device's extractor gives it. Every sample counts as
 * a sync sample.
 */
package com.zalmevik.stub.nativelib;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaExtractor.class)
public class ShadowMediaFileExtractor {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private record Box(String type, ByteBuffer data) { }

    private static final class Track {
        MediaFormat format;
        long[] offsets;
        int[] sizes;
        long[] timesUs;
        int nalLengthSize;
    }

    private final List<Track> tracks = new ArrayList<>();
    private RandomAccessFile file;
    private Track selected;
    private int sample;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        release();
        file = new RandomAccessFile(path, "r");
        long position = 0;
        while (position + 8 <= file.length()) {
            file.seek(position);
            long size = file.readInt() & 0xFFFFFFFFL;
            String type = fourcc(file.readInt());
            int header = 8;
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = file.length() - position;
            }
            if (size < header) {
                break;
            }
            if (type.equals("moov")) {
                byte[] moov = new byte[(int) (size - header)];
                file.readFully(moov);
                for (Box box : boxes(ByteBuffer.wrap(moov))) {
                    if (box.type.equals("trak")) {
                        tracks.add(track(box.data));
                    }
                }
            }
            position += size;
        }
        if (tracks.isEmpty()) {
            release();
            throw new IOException("no media tracks in " + path);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        // Only one track is held here: selecting another replaces the previous one and starts
        // again at its first sample. Android instead keeps every selected track and interleaves
        // their samples.
        selected = tracks.get(index);
        sample = 0;
    }

    @Implementation
    protected long getSampleTime() {
        return selected == null || sample >= selected.sizes.length ? -1 : selected.timesUs[sample];
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (selected == null || sample >= selected.sizes.length) {
            return -1;
        }
        byte[] data = new byte[selected.sizes[sample]];
        try {
            file.seek(selected.offsets[sample]);
            file.readFully(data);
        } catch (IOException e) {
            return -1;
        }
        buffer.limit(buffer.capacity()).position(offset);
        if (selected.nalLengthSize == 0) {
            buffer.put(data);
        } else {
            for (int at = 0; at + selected.nalLengthSize <= data.length; ) {
                int length = 0;
                for (int i = 0; i < selected.nalLengthSize; i++) {
                    length = length << 8 | data[at++] & 0xFF;
                }
                buffer.put(START_CODE).put(data, at, Math.min(length, data.length - at));
                at += length;
            }
        }
        int size = buffer.position() - offset;
        buffer.limit(buffer.position()).position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        if (selected == null || sample >= selected.sizes.length) {
            return false;
        }
        return ++sample < selected.sizes.length;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode argument is ignored. The seek always lands on the last sample at or before
        // timeUs, or on the first sample when timeUs is earlier. On Android, SEEK_TO_NEXT_SYNC and
        // SEEK_TO_CLOSEST_SYNC can land later. Only the one selected track moves.
        if (selected != null) {
            sample = 0;
            while (sample + 1 < selected.timesUs.length && selected.timesUs[sample + 1] <= timeUs) {
                sample++;
            }
        }
    }

    @Implementation
    protected void release() {
        tracks.clear();
        selected = null;
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
            file = null;
        }
    }

    private static Track track(ByteBuffer trak) {
        Track track = new Track();
        ByteBuffer mdia = find(trak, "mdia");
        ByteBuffer mdhd = find(mdia, "mdhd");
        boolean wide = mdhd.get(0) == 1;
        long timescale = mdhd.getInt(wide ? 20 : 12) & 0xFFFFFFFFL;
        long duration = wide ? mdhd.getLong(24) : mdhd.getInt(16) & 0xFFFFFFFFL;
        String handler = fourcc(find(mdia, "hdlr").getInt(8));
        ByteBuffer stbl = find(mdia, "minf", "stbl");
        Box entry = boxes(from(find(stbl, "stsd"), 8)).get(0);
        if (handler.equals("vide")) {
            track.format = MediaFormat.createVideoFormat(entry.type.equals("avc1") ? MediaFormat.MIMETYPE_VIDEO_AVC
                    : "video/" + entry.type, entry.data.getShort(24) & 0xFFFF, entry.data.getShort(26) & 0xFFFF);
            ByteBuffer avcC = find(from(entry.data, 78), "avcC");
            if (avcC != null) {
                track.nalLengthSize = (avcC.get(4) & 3) + 1;
                avcC.position(5);
                track.format.setByteBuffer("csd-0", parameterSets(avcC, avcC.get() & 0x1F));
                track.format.setByteBuffer("csd-1", parameterSets(avcC, avcC.get() & 0xFF));
            }
        } else if (handler.equals("soun")) {
            // Unlike Android's extractor, no csd-0 is taken from the sample entry's esds box for
            // AAC, so the format carries no codec-specific data for audio.
            track.format = MediaFormat.createAudioFormat(entry.type.equals("mp4a") ? MediaFormat.MIMETYPE_AUDIO_AAC
                    : "audio/" + entry.type, entry.data.getShort(24) & 0xFFFF, entry.data.getShort(16));
        } else {
            track.format = new MediaFormat();
            track.format.setString(MediaFormat.KEY_MIME, "application/" + entry.type);
        }
        track.format.setLong(MediaFormat.KEY_DURATION, duration * 1_000_000 / timescale);

        ByteBuffer stsz = find(stbl, "stsz");
        int fixedSize = stsz.getInt(4);
        int count = stsz.getInt(8);
        track.sizes = new int[count];
        for (int i = 0; i < count; i++) {
            track.sizes[i] = fixedSize != 0 ? fixedSize : stsz.getInt(12 + 4 * i);
        }
        ByteBuffer stco = find(stbl, "stco");
        ByteBuffer co64 = stco == null ? find(stbl, "co64") : null;
        int chunks = stco != null ? stco.getInt(4) : co64.getInt(4);
        ByteBuffer stsc = find(stbl, "stsc");
        int runs = stsc.getInt(4);
        track.offsets = new long[count];
        int next = 0;
        for (int chunk = 0, run = 0; chunk < chunks && next < count; chunk++) {
            while (run + 1 < runs && stsc.getInt(8 + 12 * (run + 1)) - 1 <= chunk) {
                run++;
            }
            long offset = stco != null ? stco.getInt(8 + 4 * chunk) & 0xFFFFFFFFL : co64.getLong(8 + 8 * chunk);
            for (int i = stsc.getInt(12 + 12 * run); i > 0 && next < count; i--) {
                track.offsets[next] = offset;
                offset += track.sizes[next++];
            }
        }
        ByteBuffer stts = find(stbl, "stts");
        track.timesUs = new long[count];
        long time = 0;
        next = 0;
        for (int run = 0; run < stts.getInt(4); run++) {
            for (int i = stts.getInt(8 + 8 * run); i > 0 && next < count; i--) {
                // Times come from stts alone, with no ctts composition offsets or edit lists
                // applied. For streams with reordered frames these are therefore decode times,
                // whereas Android's getSampleTime gives presentation times.
                track.timesUs[next++] = time * 1_000_000 / timescale;
                time += stts.getInt(12 + 8 * run);
            }
        }
        return track;
    }

    /** The given number of parameter sets, each a 16-bit length and its bytes, behind start codes. */
    private static ByteBuffer parameterSets(ByteBuffer in, int count) {
        ByteBuffer out = ByteBuffer.allocate(in.remaining() + 4 * count);
        for (int i = 0; i < count; i++) {
            byte[] set = new byte[in.getShort() & 0xFFFF];
            in.get(set);
            out.put(START_CODE).put(set);
        }
        return out.flip();
    }

    /** The boxes directly inside, each with its payload. */
    private static List<Box> boxes(ByteBuffer parent) {
        List<Box> boxes = new ArrayList<>();
        ByteBuffer in = parent.duplicate();
        while (in.remaining() >= 8) {
            int start = in.position();
            long size = in.getInt() & 0xFFFFFFFFL;
            String type = fourcc(in.getInt());
            if (size == 1) {
                size = in.getLong();
            } else if (size == 0) {
                size = in.limit() - start;
            }
            int header = in.position() - start;
            if (size < header || start + size > in.limit()) {
                break;
            }
            boxes.add(new Box(type, from(in, in.position()).limit((int) size - header)));
            in.position((int) (start + size));
        }
        return boxes;
    }

    /** The payload of the box at the end of the path of types, null when one is missing. */
    private static ByteBuffer find(ByteBuffer parent, String... path) {
        ByteBuffer found = parent;
        for (String type : path) {
            ByteBuffer inner = null;
            for (Box box : boxes(found)) {
                if (box.type.equals(type)) {
                    inner = box.data;
                    break;
                }
            }
            if (inner == null) {
                return null;
            }
            found = inner;
        }
        return found;
    }

    private static ByteBuffer from(ByteBuffer buffer, int offset) {
        return buffer.duplicate().position(offset).slice();
    }

    private static String fourcc(int type) {
        return new String(ByteBuffer.allocate(4).putInt(type).array(), StandardCharsets.ISO_8859_1);
    }
}
