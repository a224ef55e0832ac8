/*
 * Stamps a bitmap onto video frames: the frame is converted to I420, and the ARGB bitmap is
 * blended into its planes at a position given as fractions of the frame size. The bitmap and the
 * offsets are replaced under the object lock, which processFrame also holds, so a frame is never
 * blended with a half-updated mark. getSequence reports 2 for this stage.
 */
package com.zalmevik.hirtc.android.kit;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.zalmevik.hirtc.android.kit.engine.ImageProcessor;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

public class HiCloudWaterMarker extends PipedVideoProcessor {
    private final String TAG = "HiCloudWaterMarker";

    private Bitmap waterMark = null;
    private double waterMarkXOffset = 0.0f;
    private double waterMarkYOffset = 0.0f;

    public HiCloudWaterMarker() {
        super(false);
    }

    /**
     * The previous bitmap is recycled here, so a caller must not use it after replacing it.
     */
    public synchronized void setWaterMark(Bitmap mark, double xOffset, double yOffset) {
        if (waterMark != null) {
            waterMark.recycle();
        }

        waterMark = mark;
        waterMarkXOffset = xOffset;
        waterMarkYOffset = yOffset;
    }

    public synchronized double[] getWaterMarkPosition() {
        return new double[] { waterMarkXOffset, waterMarkYOffset };
    }

    public synchronized Bitmap getWaterMark() {
        return waterMark;
    }

    @Override
    public void processStart() {

    }

    @Override
    public void processStop() {

    }

    @Override
    public synchronized VideoFrame processFrame(VideoFrame videoFrame) {
        VideoFrame processedFrame = null;
        Bitmap originalMark = getWaterMark();
        Bitmap mark = originalMark;
        HiCloudLog.d(TAG, "processFrame:" + mark);

        if (mark != null) {
            int markWidth = mark.getWidth();
            int markHeight = mark.getHeight();
            int width = videoFrame.getBuffer().getWidth();
            int height = videoFrame.getBuffer().getHeight();

            if (markWidth <= width && markHeight <= height) {
                processedFrame = videoFrame;
                VideoFrame.I420Buffer i420Frame = videoFrame.getBuffer().toI420();

                ByteBuffer dataY = i420Frame.getDataY();
                ByteBuffer dataU = i420Frame.getDataU();
                ByteBuffer dataV = i420Frame.getDataV();
                int strideY = i420Frame.getStrideY();
                int strideU = i420Frame.getStrideU();
                int strideV = i420Frame.getStrideV();
                double[] waterMarkPosition = getWaterMarkPosition();
                // The offsets are fractions of the frame size: 0.25 on a 640-wide frame puts the
                // mark's left edge at x 160.
                int blendPositionX = (int) (waterMarkPosition[0] * width);
                int blendPositionY = (int) (waterMarkPosition[1] * height);

                // For 90 or 270 degree frames, the mark is rotated the opposite way and its x
                // position is mirrored. For example, width 640, x 100 and a rotated mark width of
                // 80 give 640 - 100 - 80 = 460.
                if (videoFrame.getRotation() % 180 != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-videoFrame.getRotation());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(mark, 0, 0, markWidth, markHeight,
                            matrix, false);

                    markWidth = rotatedBitmap.getWidth();
                    markHeight = rotatedBitmap.getHeight();

                    blendPositionX = width - blendPositionX - markWidth;

                    mark = rotatedBitmap;
                }

                // Clamps the position so the whole mark lies inside the frame: x 600 with a mark
                // width of 80 on a 640-wide frame becomes 560.
                blendPositionX = Math.max(0, Math.min(blendPositionX, width - markWidth));
                blendPositionY = Math.max(0, Math.min(blendPositionY, height - markHeight));

                int dstYOffset = blendPositionX + blendPositionY * strideY;
                // I420 chroma planes are half size in each direction, so the coordinates are
                // halved before the U and V strides are applied.
                int dstUOffset = (blendPositionX >> 1) + (blendPositionY >> 1) * strideU;
                int dstVOffset = (blendPositionX >> 1) + (blendPositionY >> 1) * strideV;

                // Checked again because rotation swaps the dimensions. A 300x200 mark passes the
                // first check on a 640x240 frame, but once rotated it is 200x300, too tall, so it
                // is not blended.
                if (markWidth <= width && markHeight <= height) {
                    int[] markPixels = new int[markWidth * markHeight];
                    mark.getPixels(markPixels, 0, markWidth, 0, 0, markWidth, markHeight);
                    // The row stride is given as markWidth * 4 because each ARGB int is four
                    // bytes.
                    ImageProcessor.blendARGBToI420(markPixels, markWidth * 4, dataY, strideY, dataU,
                            strideU, dataV, strideV, markWidth, markHeight, dstYOffset, dstUOffset,
                            dstVOffset);
                }

                // The I420 copy is wrapped with the original rotation and timestamp, whether or
                // not blending happened.
                processedFrame = new VideoFrame(i420Frame, videoFrame.getRotation(),
                        videoFrame.getTimestampNs());

                // Only the temporary rotated copy is recycled here
                if (mark != originalMark) {
                    mark.recycle();
                }
            }
        }

        // Returns the input frame unchanged when there is no mark or the mark is larger than the
        // frame.
        return processedFrame != null && processedFrame != videoFrame ? processedFrame : videoFrame;
    }

    @Override
    public int getSequence() {
        return 2;
    }
}
