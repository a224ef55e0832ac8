/*
 * Stand-in for engine.ImageProcessor's blend natives, which lived in the WebRTC native library (not in the tree).
 * A Robolectric shadow of the two natives that have callers. Arguments as the callers pass them:
 * (src, src stride in bytes, Y, strideY, U, strideU, V, strideV, src width, src height, byte offset into Y, into U,
 * into V). Each source pixel (the 32-bit value 0xAARRGGBB; in a ByteBuffer as little-endian bytes B, G, R, A) is
 * converted with BT.601 and alpha-blended into Y, and each 2x2 block into U and V at half resolution.
 * Also I420 to NV12 and NV21 (the render and post-process callbacks): Y copied, U and V interleaved.
 * Like the natives, each buffer is read and written from its start. The other conversions have no callers and are
 * not stood in for.
 */
package com.zalmevik.stub.nativelib;

import com.zalmevik.hirtc.android.kit.engine.ImageProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(ImageProcessor.class)
public class ShadowImageProcessor {

    /** The source pixel 0xAARRGGBB at a row and column. */
    private interface Source {
        int pixel(int row, int col);
    }

    @Implementation
    protected static void nativeBlendARGBToI420(ByteBuffer argb, int argbStride, ByteBuffer dstY, int dstStrideY,
            ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height, int x, int y,
            int opacity) {
        blend((row, col) -> {
            int o = row * argbStride + col * 4;
            return (argb.get(o) & 0xff) | (argb.get(o + 1) & 0xff) << 8 | (argb.get(o + 2) & 0xff) << 16
                    | (argb.get(o + 3) & 0xff) << 24;
        }, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV, width, height, x, y, opacity);
    }

    @Implementation
    protected static void nativeBlendARGBToI420Array(int[] argb, int argbStride, ByteBuffer dstY, int dstStrideY,
            ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height, int x, int y,
            int opacity) {
        blend((row, col) -> argb[row * (argbStride / 4) + col], dstY, dstStrideY, dstU, dstStrideU, dstV,
                dstStrideV, width, height, x, y, opacity);
    }

    @Implementation
    protected static void nativeI420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstUV, int dstStrideUV,
            int width, int height) {
        interleave(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstStrideY, dstUV, dstStrideUV,
                width, height);
    }

    @Implementation
    protected static void nativeI420ToNV21(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstVU, int dstStrideVU,
            int width, int height) {
        interleave(srcY, srcStrideY, srcV, srcStrideV, srcU, srcStrideU, dstY, dstStrideY, dstVU, dstStrideVU,
                width, height);
    }

    /** Copies Y, and writes the chroma planes as pairs: first's byte, then second's. */
    private static void interleave(ByteBuffer srcY, int srcStrideY, ByteBuffer first, int firstStride,
            ByteBuffer second, int secondStride, ByteBuffer dstY, int dstStrideY, ByteBuffer dst, int dstStride,
            int width, int height) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                dstY.put(row * dstStrideY + col, srcY.get(row * srcStrideY + col));
            }
        }
        for (int row = 0; row < (height + 1) / 2; row++) {
            for (int col = 0; col < (width + 1) / 2; col++) {
                dst.put(row * dstStride + 2 * col, first.get(row * firstStride + col));
                dst.put(row * dstStride + 2 * col + 1, second.get(row * secondStride + col));
            }
        }
    }

    private static void blend(Source src, ByteBuffer dstY, int strideY, ByteBuffer dstU, int strideU,
            ByteBuffer dstV, int strideV, int width, int height, int offsetY, int offsetU, int offsetV) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = src.pixel(row, col);
                int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
                mix(dstY, offsetY + row * strideY + col, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, p >>> 24);
            }
        }
        for (int row = 0; row < (height + 1) / 2; row++) {
            for (int col = 0; col < (width + 1) / 2; col++) {
                // alpha-weighted mean colour and mean alpha of the block's pixels inside the source
                int n = 0, sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                for (int j = 2 * row; j < Math.min(2 * row + 2, height); j++) {
                    for (int i = 2 * col; i < Math.min(2 * col + 2, width); i++) {
                        int p = src.pixel(j, i);
                        int a = p >>> 24;
                        n++;
                        sumA += a;
                        sumR += (p >> 16 & 0xff) * a;
                        sumG += (p >> 8 & 0xff) * a;
                        sumB += (p & 0xff) * a;
                    }
                }
                if (sumA == 0) {
                    continue;
                }
                int r = sumR / sumA, g = sumG / sumA, b = sumB / sumA, a = sumA / n;
                mix(dstU, offsetU + row * strideU + col, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128, a);
                mix(dstV, offsetV + row * strideV + col, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128, a);
            }
        }
    }

    /** dst[index] = value over dst[index] with alpha 0..255. */
    private static void mix(ByteBuffer dst, int index, int value, int alpha) {
        if (alpha == 0) {
            return;
        }
        int old = dst.get(index) & 0xff;
        dst.put(index, (byte) ((value * alpha + old * (255 - alpha) + 127) / 255));
    }
}
