/*
 * Stand-in for the pixels a camera2 device writes into an ImageReader's image. Robolectric's own ShadowSurfaceImage
 * gives the image's size and format but no planes. This shadow extends it: a YUV_420_888 image has three blank
 * planes of its size (Y 0, U and V 128, one byte per pixel, rows without padding); other formats have none.
 */
package com.zalmevik.stub.nativelib;

import android.graphics.ImageFormat;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCamera2Image extends ShadowImageReader.ShadowSurfaceImage {
    @Implementation
    protected Image.Plane[] getPlanes() {
        if (getFormat() != ImageFormat.YUV_420_888) {
            return new Image.Plane[0];
        }
        int chromaWidth = (getWidth() + 1) / 2;
        int chromaHeight = (getHeight() + 1) / 2;
        return new Image.Plane[] {new BlankPlane(getWidth(), getHeight(), (byte) 0),
                new BlankPlane(chromaWidth, chromaHeight, (byte) 128), new BlankPlane(chromaWidth, chromaHeight, (byte) 128)};
    }

    private static final class BlankPlane extends Image.Plane {
        private final int rowStride;
        private final ByteBuffer buffer;

        BlankPlane(int width, int height, byte value) {
            byte[] pixels = new byte[width * height];
            Arrays.fill(pixels, value);
            rowStride = width;
            buffer = ByteBuffer.wrap(pixels);
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
