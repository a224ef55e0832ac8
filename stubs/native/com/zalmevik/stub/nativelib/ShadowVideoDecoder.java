/*
 * Stand-in for the device's video decoders behind android.media.MediaCodec. Robolectric's own ShadowMediaCodec moves
 * each queued input buffer to an output buffer, but its output format has no picture size and it never draws on an
 * output surface. This shadow extends it for a decoder configured with a picture size: the output format is that of
 * the decoded pictures (video/raw of the configured size), and releasing an output buffer to be rendered draws a
 * blank picture on the SurfaceTexture behind the output surface, as the device's decoder does; an empty input buffer
 * gives no picture. Nothing is decoded.
 */
package com.zalmevik.stub.nativelib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;

@Implements(MediaCodec.class)
public class ShadowVideoDecoder extends ShadowMediaCodec {
    private Surface surface;
    private MediaFormat pictures;

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        this.surface = surface;
        pictures = null;
        int width = 0;
        int height = 0;
        for (int i = 0; i < keys.length; i++) {
            if (MediaFormat.KEY_WIDTH.equals(keys[i])) {
                width = (Integer) values[i];
            } else if (MediaFormat.KEY_HEIGHT.equals(keys[i])) {
                height = (Integer) values[i];
            }
        }
        if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) == 0 && width > 0 && height > 0) {
            pictures = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, width, height);
            pictures.setInteger(MediaFormat.KEY_COLOR_FORMAT, surface != null
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        }
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        while (pictures != null && index >= 0 && info.size == 0
                && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            super.releaseOutputBuffer(index, false);
            index = super.native_dequeueOutputBuffer(info, timeoutUs);
        }
        return index;
    }

    @Override
    @Implementation
    protected MediaFormat getOutputFormat() {
        return pictures != null ? new MediaFormat(pictures) : super.getOutputFormat();
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render && pictures != null && surface != null) {
            ShadowSurface shadow = Shadow.extract(surface);
            if (shadow.getSurfaceTexture() != null) {
                ShadowHardwareCamera.newPicture(shadow.getSurfaceTexture());
            }
        }
    }
}
