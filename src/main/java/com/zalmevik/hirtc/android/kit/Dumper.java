/*
 * Writes video frames and raw buffers to a .yuv file in external storage so captured or encoded
 * data can be inspected offline. Nothing is written unless the instance was built with enable set
 * and openDump has created the output stream; until then every dump method returns without effect.
 * closeDump ends the file and resets the frame counter, so a later openDump starts a new file.
 */
package com.zalmevik.hirtc.android.kit;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.EncodedImage;
import org.webrtc.VideoFrame;

public class Dumper {
    private final String TAG = "Dumper";
    /**
     * When false, openDump never creates a stream, so every dump call is a no-op.
     */
    private final boolean enable;
    private BufferedOutputStream out;
    /**
     * Counts dump calls since the file was opened and appears only in log lines.
     */
    private long frames = 0;

    public Dumper(boolean enable) {
        this.enable = enable;
    }

    public void closeDump() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                HiCloudLog.e(TAG, "close dumpfile exception:" + e);
            } finally {
                // Cleared in finally so a failed close still lets the next openDump open a new
                // file.
                out = null;
                frames = 0;
            }
        }
    }

    public void openDump(Context context) {
        if (out == null && enable) {
            // With a context the file goes to the app's external files directory, otherwise to the
            // external storage root.
            final File path = context != null ? context.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
            // The random double in the name gives each open its own file.
            final File file = new File(path, "dump" + Math.random() + ".yuv");
            // If that name already exists, no stream is opened and out stays null, so dumps are
            // skipped.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    // Opened in append mode, so frames are written one after another.
                    out = new BufferedOutputStream(new FileOutputStream(file, true));
                } catch (IOException e) {
                    HiCloudLog.d(TAG, "create output exception:" + e);
                }
            }
        }
    }

    public void dumpVideoEncodedData(EncodedImage frame) {
        if (out != null && frame != null) {
            dumpData(frame.buffer);
        }
    }

    /**
     * Writes only the luma plane, width*height bytes per frame, with no chroma; a 640x480 frame
     * adds 307200 bytes.
     */
    public void dumpVideoRawData(VideoFrame frame) {
        if (out != null) {
            // The converted I420 buffer is held until the rows are copied and is released just
            // below.
            final VideoFrame.I420Buffer i420Buffer = frame.getBuffer().toI420();
            final ByteBuffer buffer = i420Buffer.getDataY();
            final int width = i420Buffer.getWidth();
            final int height = i420Buffer.getHeight();
            HiCloudLog.d(TAG, "dump output:" + (++frames) + ",resolution:" + width + "x" + height);
            final byte[] data = new byte[width * height];
            final int strideY = i420Buffer.getStrideY();
            // Row offsets are taken relative to the plane's starting position.
            final int base = buffer.position();
            // The stride can exceed the width, so each row copies only width bytes; with width 640
            // and stride 704, row 1 is read from base+704 and stored at data offset 640.
            for (int row = 0; row < height; row++) {
                ((Buffer) buffer).position(base + row * strideY);
                buffer.get(data, row * width, width);
            }
            i420Buffer.release();
            try {
                out.write(data);
            } catch (IOException e) {
                HiCloudLog.e(TAG, "dump output exception:" + e);
            }
        }
    }

    public void dumpData(ByteBuffer buffer) {
        if (out != null) {
            HiCloudLog.d(TAG, "dump output:" + (++frames) + ",capacity:" + buffer.capacity());
            byte[] data = new byte[buffer.capacity()];
            buffer.get(data);
            ((Buffer) buffer).rewind();
            try {
                out.write(data);
            } catch (IOException e) {
                HiCloudLog.e(TAG, "dump output exception:" + e);
            }
        }
    }

    public void dumpData(byte[] buffer) {
        if (out != null) {
            HiCloudLog.d(TAG, "dump output:" + (++frames) + ",length:" + buffer.length);
            try {
                out.write(buffer);
            } catch (IOException e) {
                HiCloudLog.e(TAG, "dump output exception:" + e);
            }
        }
    }

    public void dumpData(int[] buffer) {
        if (out != null) {
            HiCloudLog.d(TAG, "dump output:" + (++frames) + ",length:" + buffer.length);
            try {
                for (int i : buffer) {
                    // OutputStream.write(int) keeps only the low 8 bits, so each int becomes one
                    // byte.
                    out.write(i);
                }
            } catch (IOException e) {
                HiCloudLog.e(TAG, "dump output exception:" + e);
            }
        }
    }
}
