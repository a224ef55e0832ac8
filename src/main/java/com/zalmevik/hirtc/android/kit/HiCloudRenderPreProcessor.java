/*
 * Receives video frames, converts each to I420, keeps the latest one and passes it to every
 * registered sink, drawing a cursor image onto a copy when both cursor icon and position are
 * known. Cursor position and icon arrive through the data-channel observer callbacks, and a
 * changed position re-sends the stored frame with the cursor moved. The sink list's monitor guards
 * all shared state: the sinks, the stored frame and the cursor data. The stored frame is released
 * when the next one replaces it, and a composited copy is released right after delivery.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.ImageProcessor;
import com.zalmevik.hirtc.android.kit.engine.dataMessage.DataChannelObserver;
import com.zalmevik.hirtc.android.kit.engine.dataMessage.HiCloudRTCRemotingTypes;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class HiCloudRenderPreProcessor implements VideoSink, DataChannelObserver,
        HiCloudRTCRemotingTypes {
    private static final String TAG = "HiCloudRenderPreProcessor";
    private final List<VideoSink> renders = new ArrayList<>();
    /**
     * Latest I420 frame, owned here and kept so cursor moves can be redrawn without a new incoming
     * frame.
     */
    private VideoFrame frame;
    private HiCloudRTCScaledCursor cursorIcon;
    private HiCloudRTCScaledPosition cursorPosition;

    public void addRender(VideoSink render) {
        int size = 0;
        synchronized (renders) {
            if(null != render) {
                renders.add(render);
            }
            size = renders.size();
        }
        HiCloudLog.d(TAG, "addRender:"+render+",size:"+size);
    }

    public void removeRender(VideoSink render) {
        boolean result = false;
        int size = 0;
        synchronized (renders) {
            result = renders.remove(render);
            size = renders.size();
        }
        HiCloudLog.d(TAG, "removeRender:"+render+(result?" success":" fail")+",size:"+size);
    }

    /**
     * Returns the stored frame itself when there is nothing to draw or the cursor is out of range,
     * otherwise a new frame that the caller must release; callers tell the two apart by identity.
     */
    private VideoFrame processCursor() {
        synchronized (renders) {
            VideoFrame frame = this.frame;
            if (frame != null && cursorIcon != null && cursorPosition != null && cursorIcon.scaledCursor != null) {
                VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) frame.getBuffer();
                int width = buffer.getWidth();
                int height = buffer.getHeight();
                long px = (long) width * cursorPosition.scaledX;
                long py = (long) height * cursorPosition.scaledY;
                int iconWidth = cursorIcon.scaledWidth;
                int iconHeight = cursorIcon.scaledHeight;
                // The icon is read as 4 bytes per pixel, so a 32x32 icon needs at least 4096
                // bytes; a negative position or one at or past the frame edge leaves the frame
                // undrawn.
                if (px < 0 || py < 0 || px >= width || py >= height || iconWidth <= 0 || iconHeight <= 0
                        || (long) iconWidth * iconHeight * 4 > cursorIcon.scaledCursor.length) {
                    return frame;
                }
                int x = (int) px;
                int y = (int) py;
                // clip the icon to the visible part of the frame
                int blendWidth = Math.min(iconWidth, width - x);
                // Since x < width and y < height here, both sizes are at least 1; for example
                // height 720, y 700 and a 32-row icon give 20 blended rows.
                int blendHeight = Math.min(iconHeight, height - y);
                // Drawing goes into a fresh buffer so the stored frame stays clean for later
                // cursor positions.
                VideoFrame.I420Buffer newBuffer = JavaI420Buffer.allocate(width, height);
                copyPlane(buffer.getDataY(), buffer.getStrideY(), newBuffer.getDataY(), newBuffer.getStrideY(),
                        width, height);
                // Chroma planes are half size rounded up, so a width of 1279 gives 640 bytes per
                // row.
                copyPlane(buffer.getDataU(), buffer.getStrideU(), newBuffer.getDataU(), newBuffer.getStrideU(),
                        (width + 1) / 2, (height + 1) / 2);
                copyPlane(buffer.getDataV(), buffer.getStrideV(), newBuffer.getDataV(), newBuffer.getStrideV(),
                        (width + 1) / 2, (height + 1) / 2);
                ByteBuffer dataY = newBuffer.getDataY();
                ByteBuffer dataU = newBuffer.getDataU();
                ByteBuffer dataV = newBuffer.getDataV();
                ByteBuffer icon = ByteBuffer.allocateDirect(cursorIcon.scaledCursor.length);
                // The icon is copied into a direct buffer and rewound so the blender reads it from
                // the start.
                icon.put(cursorIcon.scaledCursor);
                ((Buffer) icon).rewind();
                // chroma planes are subsampled by 2 in both directions
                int oy = x + y * newBuffer.getStrideY();
                // For x = 101 and y = 51 the chroma offset is column 50, row 25.
                int ox = (x >> 1) + (y >> 1) * newBuffer.getStrideU();
                int ov = (x >> 1) + (y >> 1) * newBuffer.getStrideV();
                ImageProcessor.blendARGBToI420(icon, iconWidth * 4, dataY, newBuffer.getStrideY(),
                        dataU, newBuffer.getStrideU(), dataV, newBuffer.getStrideV(), blendWidth, blendHeight,
                        oy, ox, ov);
                // The local variable now differs from the stored frame, which is how dealRender
                // knows to release it.
                frame = new VideoFrame(newBuffer, this.frame.getRotation(), this.frame.getTimestampNs());
            }
            return frame;
        }
    }

    /**
     * Copies rows of rowWidth bytes between planes whose strides may differ; duplicate() leaves
     * src's position and limit untouched, while dst's position ends after the last row.
     */
    private static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride,
            int rowWidth, int rows) {
        for (int row = 0; row < rows; row++) {
            ByteBuffer line = src.duplicate();
            ((Buffer) line).limit(row * srcStride + rowWidth);
            ((Buffer) line).position(row * srcStride);
            ((Buffer) dst).position(row * dstStride);
            dst.put(line);
        }
    }

    /**
     * Runs under the same lock as every caller, so sinks see frames in order and never while the
     * stored frame is being swapped.
     */
    private void dealRender() {
        synchronized (renders) {
            final VideoFrame frame = processCursor();
            // Happens when a cursor position arrives before the first frame.
            if (null == frame) {
                return;
            }

            for (VideoSink render : renders) {
                render.onFrame(frame);
            }

            // Only the composited copy is released; the stored frame stays alive until onFrame
            // replaces it.
            if (frame != this.frame) {
                frame.release();
            }
        }
    }


    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (videoFrame == null) {
            return;
        }

        VideoFrame.Buffer buffer = videoFrame.getBuffer();
        // Conversion happens outside the lock; the incoming frame itself is not released here.
        VideoFrame.I420Buffer i420Buffer = buffer.toI420();
        synchronized (renders) {
            if (this.frame != null) {
                this.frame.release();
            }
            this.frame = new VideoFrame(i420Buffer, videoFrame.getRotation(), videoFrame.getTimestampNs());
            dealRender();
        }
    }

    @Override
    public void onScaledPosition(HiCloudRTCScaledPosition scaledPosition) {
        synchronized (renders) {
            // A -1 on either axis is ignored and the last position is kept.
            if (scaledPosition.scaledX == -1 || scaledPosition.scaledY == -1) {
                return;
            }
            // Redraws only when the position really changed, keeping the passed object by
            // reference.
            if (cursorPosition == null ||
                    cursorPosition.scaledX != scaledPosition.scaledX ||
                    cursorPosition.scaledY != scaledPosition.scaledY) {
                cursorPosition = scaledPosition;
                dealRender();
            }
        }
    }

    @Override
    public void onScaledCursor(HiCloudRTCScaledCursor scaledCursor) {
        synchronized (renders) {
            // A new icon is not drawn until the next frame or position change.
            cursorIcon = scaledCursor;
            HiCloudLog.d(TAG, "onScaledCursor scaledWidth:" + cursorIcon.scaledWidth + ", scaledHeight:" + cursorIcon.scaledHeight + ", scaledCursor.length:" + cursorIcon.scaledCursor.length);
        }
    }
}
