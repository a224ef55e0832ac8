package com.zalmevik.hirtc.android.kit.engine;

import java.nio.ByteBuffer;

/**
 * Static wrappers over native conversion routines for ARGB, I420, NV12 and NV21 frames. Every call
 * lands in a native method, so the library that provides these methods must be loaded before first
 * use. Otherwise the call throws UnsatisfiedLinkError.
 */
public class ImageProcessor {

    /**
     * ARGB转I420
     * @param srcArgb 源图像数据
     * @param srcStrideArgb 源图像stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstU 目标图像U平面数据
     * @param dstStrideU 目标图像U平面stride
     * @param dstV 目标图像V平面数据
     * @param dstStrideV 目标图像V平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void ARGBToI420(ByteBuffer srcArgb, int srcStrideArgb, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                  int width, int height) {
        // Strides are bytes per row and may be larger than the visible width. For example, a
        // 640x480 frame needs an ARGB source of 480 rows at stride 2560 or more (640 × 4). The
        // I420 output is a 640x480 Y plane (307200 bytes) plus U and V planes of 320x240 (76800
        // bytes each). For odd sizes, the chroma dimensions round up, as in (width + 1) / 2.
        nativeARGBToI420(srcArgb, srcStrideArgb, dstY, dstStrideY, dstU, dstStrideU,
                dstV, dstStrideV, width, height);
    }

    /**
     * NV12转I420
     * @param srcY 源图像Y平面数据
     * @param srcStrideY 源图像Y平面stride
     * @param srcUV 源图像UV平面数据
     * @param srcStrideUV 源图像UV平面stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstU 目标图像U平面数据
     * @param dstStrideU 目标图像U平面stride
     * @param dstV 目标图像V平面数据
     * @param dstStrideV 目标图像V平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void NV12ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcUV, int srcStrideUV,
                                  ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU,
                                  ByteBuffer dstV, int dstStrideV, int width, int height) {
        // NV12 keeps chroma in one interleaved plane, with U first in each pair. For 640x480 that
        // plane is 240 rows of 640 bytes (320 UV pairs), which this call splits into separate
        // 320x240 U and V planes.
        nativeNV12ToI420(srcY, srcStrideY, srcUV, srcStrideUV, dstY, dstStrideY,
                dstU, dstStrideU, dstV, dstStrideV, width, height);
    }

    /**
     * NV21转I420
     * @param srcY 源图像Y平面数据
     * @param srcStrideY 源图像Y平面stride
     * @param srcVU 源图像VU平面数据
     * @param srcStrideVU 源图像VU平面stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstU 目标图像U平面数据
     * @param dstStrideU 目标图像U平面stride
     * @param dstV 目标图像V平面数据
     * @param dstStrideV 目标图像V平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void NV21ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcVU, int srcStrideVU,
                                  ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU,
                                  ByteBuffer dstV, int dstStrideV, int width, int height) {
        // Same layout as NV12 except that each chroma pair is stored V first. Passing NV12 data
        // here swaps the U and V output planes.
        nativeNV21ToI420(srcY, srcStrideY, srcVU, srcStrideVU, dstY, dstStrideY,
                dstU, dstStrideU, dstV, dstStrideV, width, height);
    }

    /**
     * ARGB转NV21
     * @param srcArgb 源图像数据
     * @param srcStrideArgb 源图像stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstVU 目标图像VU平面数据
     * @param dstStrideVU 目标图像VU平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void ARGBToNV21(ByteBuffer srcArgb, int srcStrideArgb, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstVU, int dstStrideVU, int width, int height) {
        // The output is NV21, so the interleaved chroma plane is written with V before U in each
        // pair.
        nativeARGBToNV21(srcArgb, srcStrideArgb, dstY, dstStrideY, dstVU, dstStrideVU,
                width, height);
    }

    /**
     * I420转NV21
     * @param srcY 源图像Y平面数据
     * @param srcStrideY 源图像Y平面stride
     * @param srcU 源图像U平面数据
     * @param srcStrideU 源图像U平面stride
     * @param srcV 源图像V平面数据
     * @param srcStrideV 源图像V平面stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstVU 目标图像VU平面数据
     * @param dstStrideVU 目标图像VU平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void I420ToNV21(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstVU, int dstStrideVU, int width, int height) {
        nativeI420ToNV21(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstStrideY,
                dstVU, dstStrideVU, width, height);
    }

    /**
     * ARGB转NV12
     * @param srcArgb 源图像数据
     * @param srcStrideArgb 源图像stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstUV 目标图像UV平面数据
     * @param dstStrideUV 目标图像UV平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void ARGBToNV12(ByteBuffer srcArgb, int srcStrideArgb, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstUV, int dstStrideUV, int width, int height) {
        // Same as ARGBToNV21, but the chroma plane is written with U before V in each pair.
        nativeARGBToNV12(srcArgb, srcStrideArgb, dstY, dstStrideY, dstUV, dstStrideUV,
                width, height);
    }

    /**
     * I420转NV12
     * @param srcY 源图像Y平面数据
     * @param srcStrideY 源图像Y平面stride
     * @param srcU 源图像U平面数据
     * @param srcStrideU 源图像U平面stride
     * @param srcV 源图像V平面数据
     * @param srcStrideV 源图像V平面stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstUV 目标图像UV平面数据
     * @param dstStrideUV 目标图像UV平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstUV, int dstStrideUV, int width, int height) {
        nativeI420ToNV12(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstStrideY,
                dstUV, dstStrideUV, width, height);
    }

    /**
     * I420图像水平镜像
     * @param srcY 源图像Y平面数据
     * @param srcStrideY 源图像Y平面stride
     * @param srcU 源图像U平面数据
     * @param srcStrideU 源图像U平面stride
     * @param srcV 源图像V平面数据
     * @param srcStrideV 源图像V平面stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstU 目标图像U平面数据
     * @param dstStrideU 目标图像U平面stride
     * @param dstV 目标图像V平面数据
     * @param dstStrideV 目标图像V平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void I420Mirror(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                  int width, int height) {
        // All three planes are flipped left to right. For 640x480 input, the Y plane spans 640
        // columns and the U and V planes span 320 columns each.
        nativeI420Mirror(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstStrideY,
                dstU, dstStrideU, dstV, dstStrideV, width, height);
    }

    /**
     * ARGB图像水平镜像
     * @param src 源图像数据
     * @param srcStride 源图像stride
     * @param dst 目标图像数据
     * @param dstStride 目标图像stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     */
    public static void ARGBMirror(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        nativeARGBMirror(src, srcStride, dst, dstStride, width, height);
    }

    /**
     * ARGB图像转换I420并混合
     * @param argb 源图像数据
     * @param argbStride 源图像stride
     * @param dstY 目标图像Y平面数据
     * @param dstStrideY 目标图像Y平面stride
     * @param dstU 目标图像U平面数据
     * @param dstStrideU 目标图像U平面stride
     * @param dstV 目标图像V平面数据
     * @param dstStrideV 目标图像V平面stride
     * @param width 目标图像宽度
     * @param height 目标图像高度
     * @param x ARGB图像左上角在目标图像上x坐标
     * @param y ARGB图像左上角在目标图像上y坐标
     * @param opacity ARGB图像透明度
     */
    public static void blendARGBToI420(ByteBuffer argb, int argbStride, ByteBuffer dstY, int dstStrideY,
                                       ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                       int width, int height, int x, int y, int opacity) {
        // x and y place the ARGB image's top-left corner on the destination frame. width and
        // height describe the destination image, as in the doc above.
        nativeBlendARGBToI420(argb, argbStride, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV,
                width, height, x, y, opacity);
    }

    public static void blendARGBToI420(int[] argb, int argbStride, ByteBuffer dstY, int dstStrideY,
                                       ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                       int width, int height, int x, int y, int opacity) {
        // Same as the ByteBuffer form, but the ARGB source is an int[] holding one pixel per
        // element, as Bitmap.getPixels produces.
        nativeBlendARGBToI420Array(argb, argbStride, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV,
                width, height, x, y, opacity);
    }

    /**
     * Each declaration below must keep its name and parameter list exactly in step with its native
     * implementation. A mismatch fails only at the first call, with UnsatisfiedLinkError.
     */
    private static native void nativeARGBToI420(ByteBuffer srcArgb, int srcStrideArgb, ByteBuffer dstY, int dstStrideY,
                                                ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                                int width, int height);

    private static native void nativeNV12ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcUV, int srcStrideUV,
                                                ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU,
                                                ByteBuffer dstV, int dstStrideV, int width, int height);

    private static native void nativeNV21ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcVU, int srcStrideVU,
                                                ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU,
                                                ByteBuffer dstV, int dstStrideV, int width, int height);

    private static native void nativeARGBToNV21(ByteBuffer srcArgb, int srcStrideArgb, ByteBuffer dstY, int dstStrideY,
                                                ByteBuffer dstVU, int dstStrideVU, int width, int height);

    private static native void nativeARGBToNV12(ByteBuffer srcArgb, int srcStrideArgb, ByteBuffer dstY, int dstStrideY,
                                                ByteBuffer dstUV, int dstStrideUV, int width, int height);

    private static native void nativeI420ToNV21(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                                ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                                ByteBuffer dstVU, int dstStrideVU, int width, int height);

    private static native void nativeI420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                                ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                                ByteBuffer dstUV, int dstStrideUV, int width, int height);

    private static native void nativeI420Mirror(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                                ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                                ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                                int width, int height);

    private static native void nativeARGBMirror(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height);

    private static native void nativeBlendARGBToI420(ByteBuffer argb, int argbStride, ByteBuffer dstY, int dstStrideY,
                                                     ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                                     int width, int height, int x, int y, int opacity);

    private static native void nativeBlendARGBToI420Array(int[] argb, int argbStride, ByteBuffer dstY, int dstStrideY,
                                                         ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                                         int width, int height, int x, int y, int opacity);

}
