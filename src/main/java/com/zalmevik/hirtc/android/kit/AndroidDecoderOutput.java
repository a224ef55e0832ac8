/*
 * Converts decoded video output into WebRTC I420 buffers from three sources: an
 * android.media.Image, a planar I420 byte buffer, or an NV12 byte buffer. getDataFromImage copies
 * each Image plane into a freshly allocated I420 buffer, honoring crop and pixel stride.
 * copyI420Buffer slices Y, U and V out of a buffer laid out by stride and slice height.
 * copyNV12ToI420Buffer hands the work to WebRTC's NV12Buffer conversion. The only mutable state is
 * a flag that limits logging of the plane layout to once until resetPrint clears it.
 */
package com.zalmevik.hirtc.android.kit;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.NV12Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class AndroidDecoderOutput {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set after the first conversion logs its layout; resetPrint clears it so the next Image is
     * logged again.
     */
    private boolean printInfo = false;

    protected void resetPrint() {
        printInfo = false;
    }

    /**
     * Returns null for formats other than YUV_420_888 and NV21. Otherwise the result is sized to
     * the crop rectangle, not the full image, and planes are taken in Y, U, V order with chroma at
     * half resolution.
     */
    protected VideoFrame.I420Buffer getDataFromImage(Image image, int alignment) {
        Image.Plane[] planes;
        final int k = 2;
        Rect crop = image.getCropRect();
        int imageFormat = image.getFormat();
        switch (imageFormat) {
            case ImageFormat.YUV_420_888:
            case ImageFormat.NV21:
                break;

            default:
                HiCloudLog.w(TAG, "unknown ImageFormat:" + imageFormat);
                return null;
        }
        int width = crop.width();
        int height = crop.height();
        planes = image.getPlanes();

        VideoFrame.I420Buffer i420 = allocateI420Buffer(width, height, alignment);
        // Scratch row for interleaved planes, sized from the Y plane's row stride; a chroma row
        // read into it must not be longer than that.
        byte[] array = new byte[planes[0].getRowStride()];

        if (!printInfo) {
            HiCloudLog.d(TAG, "get data from "+planes.length+" planes in Color:"+imageFormat+",crop:"+crop);
            printInfo = true;
        }

        for (int i = 0; i < planes.length; i++) {
            ByteBuffer dst;
            int stride;
            switch (i) {
                case 0:
                    dst = i420.getDataY();
                    stride = i420.getStrideY();
                    break;
                case 1:
                    stride = i420.getStrideU();
                    dst = i420.getDataU();
                    break;
                case 2:
                    stride = i420.getStrideV();
                    dst = i420.getDataV();
                    break;
                default:
                    dst = i420.getDataY();
                    stride = i420.getStrideY();
            }
            ByteBuffer plane = planes[i].getBuffer();
            int capacity = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            if (!printInfo) {
                HiCloudLog.d(TAG, "plane" + i
                        + ":pixelStride " + pixelStride
                        + ",rowStride " + capacity
                        + ",buffer size " + plane.remaining());
            }

            // chroma planes are subsampled by two in both directions
            int divider = i!=0 ? k : 1;
            int w = width / divider;
            int h = height / divider;
            // Example: a 1280x720 crop at left 4, top 8 copies Y as 1280x720 from row 8, column 4,
            // and each chroma plane as 640x360 from row 4, column 2.
            int cY = crop.top / divider;
            int cX = crop.left / divider;

            if (1 == pixelStride) {
                // Packed plane: seek to the crop origin and let copyPlane take w bytes from each
                // of h rows, stepping by the row stride.
                plane.position(cY * capacity + cX * pixelStride);
                copyPlane(plane, capacity, dst, stride, w, h);
            } else {
                // Interleaved plane, e.g. pixel stride 2: each source row is read into the scratch
                // array, and every pixelStride-th byte from column cX is written to the
                // destination row.
                for (int row = cY; row < cY + h; row++) {
                    plane.position(row * capacity);
                    // Reads one byte less than the row stride, which stays inside a plane whose
                    // final row ends one byte short of a full stride; col*pixelStride must still
                    // fall within those bytes.
                    plane.get(array, 0, capacity - 1);
                    // Destination rows are addressed by the I420 stride, which can be wider than
                    // w.
                    dst.position((row - cY) * stride);
                    for(int col = cX; col <cX + w; col++){
                        dst.put(array[col * pixelStride]);
                    }
                }
            }
        }

        return i420;
    }

    /**
     * Wraps the caller's NV12 data with no release callback and converts it into a new I420
     * buffer; stride and sliceHeight describe the source layout.
     */
    protected VideoFrame.Buffer copyNV12ToI420Buffer(ByteBuffer buffer, int stride, int sliceHeight,
                                                     int width, int height, int alignment) {
        return new NV12Buffer(width, height, stride, sliceHeight, buffer, null, alignment).toI420();
    }

    /**
     * Expects sliceHeight rows of Y at the given stride, then U and then V at half that stride;
     * throws AssertionError on an odd stride. Moves the caller's buffer position and leaves its
     * limit at the end of V.
     */
    protected VideoFrame.Buffer copyI420Buffer(ByteBuffer buffer, int stride, int sliceHeight,
                                               int width, int height, int alignment) {
        if (stride % 2 != 0) {
            throw new AssertionError("Stride is not divisible by two: " + stride);
        }

        // Note that the case with odd |sliceHeight| is handled in a hacky way to prevent U/V planes
        // from overlapping with the Y plane.
        final int chromaWidth = (width + 1) / 2;
        // With an odd slice height, say height and sliceHeight both 721, only 360 chroma rows come
        // from the source while the destination holds 361; the last row is filled below.
        final int chromaHeight = sliceHeight % 2 == 0 ? (height + 1) / 2 : height / 2;
        final int uvStride = stride / 2;

        final int yPos = 0;
        // Example: stride 1280, sliceHeight 720 and a 1280x720 frame give uvStride 640 and 640x360
        // chroma. U starts at 921600, V at 1152000, and V ends at 1382400.
        final int uPos = yPos + stride * sliceHeight;
        final int vPos = uPos + uvStride * sliceHeight / 2;
        final int vEnd = vPos + uvStride * chromaHeight;

        VideoFrame.I420Buffer i420 = allocateI420Buffer(width, height, alignment);

        // The limit is set before the position because a position cannot exceed the current limit;
        // slice() then starts exactly at the plane's first byte.
        buffer.limit(yPos + stride * height);
        buffer.position(yPos);
        copyPlane(buffer.slice(), stride, i420.getDataY(), i420.getStrideY(), width, height);

        buffer.limit(uPos + uvStride * chromaHeight);
        buffer.position(uPos);
        copyPlane(buffer.slice(), uvStride, i420.getDataU(), i420.getStrideU(), chromaWidth, chromaHeight);
        // The limit set above still ends the U plane, so put copies exactly one uvStride-wide row:
        // in the 721 example, source row 359 is duplicated into destination row 360.
        if (sliceHeight % 2 != 0) {
            buffer.position(uPos + uvStride * (chromaHeight - 1));  // Seek to beginning of last full row.

            ByteBuffer dataU = i420.getDataU();
            dataU.position(i420.getStrideU() * chromaHeight);  // Seek to beginning of last row.
            dataU.put(buffer);  // Copy last row.
        }

        buffer.limit(vEnd);
        buffer.position(vPos);
        copyPlane(buffer.slice(), uvStride, i420.getDataV(), i420.getStrideV(), chromaWidth, chromaHeight);
        // Same last-row duplication for V, bounded by vEnd.
        if (sliceHeight % 2 != 0) {
            buffer.position(vPos + uvStride * (chromaHeight - 1));  // Seek to beginning of last full row.

            ByteBuffer dataV = i420.getDataV();
            dataV.position(i420.getStrideV() * chromaHeight);  // Seek to beginning of last row.
            dataV.put(buffer);  // Copy last row.
        }

        return i420;
    }

    private VideoFrame.I420Buffer allocateI420Buffer(int width, int height, int alignment) {
        return JavaI420Buffer.allocate(width, height, alignment);
    }

    /**
     * Copies width bytes from each of height rows, with source and destination each advancing by
     * their own stride.
     */
    private void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        YuvHelper.copyPlane(src, srcStride, dst, dstStride, width, height);
    }

}
