/*
 * Plain holders for remote-assist message payloads, plus enums for message types, mouse buttons
 * and error codes. HiCloudRTCMsgType ordinals double as the payload type in chunk headers.
 */
package com.zalmevik.hirtc.android.kit.engine.dataMessage;

import java.util.Arrays;

/**
 * wrapper hicloudrtc remoting types
 */
public interface HiCloudRTCRemotingTypes {


    /**
     * Filled from the first eight payload bytes of a ScaledCursorPosition message.
     */
    class HiCloudRTCScaledPosition {
        public int scaledX;
        public int scaledY;

        public HiCloudRTCScaledPosition() {
        }

        public HiCloudRTCScaledPosition(int scaledX, int scaledY) {
            this.scaledX = scaledX;
            this.scaledY = scaledY;
        }
    }

    /**
     * Filled from a ScaledCursorBitmap message: width, then height, then all remaining bytes as
     * the image.
     */
    class HiCloudRTCScaledCursor {
        public byte[] scaledCursor;
        public int scaledWidth;
        public int scaledHeight;

        /**
         * Ignores the instance it is called on and compares the two arguments' image bytes by
         * content, plus their sizes; two null images count as equal.
         */
        public boolean compareScaledCursor(HiCloudRTCScaledCursor lhs, HiCloudRTCScaledCursor rhs) {
            return Arrays.equals(lhs.scaledCursor, rhs.scaledCursor) && lhs.scaledWidth == rhs.scaledWidth && lhs.scaledHeight == rhs.scaledHeight;
        }
    }

    class HiCloudRTCPointerEventMsg {
        public int x;
        public int y;
        public int buttonMask;
    }

    class HiCloudRTCDisplaySizeMsg {
        public int width;
        public int height;
    }

    class HiCloudRTCKeyEventMsg {
        public byte down;
        public int key;
    }

    class HiCloudRTCOriginCursor {
        public int xHotspot;
        public int yHotspot;
        public byte[] maskBits = new byte[128];
        public byte[] colorBits = new byte[4096];
    }

    enum HiCloudRTCMouseButtonMask {
        LButtonMask(0x01),
        MButtonMask(0x02),
        RButtonMask(0x04),
        WheelUpMask(0x08),
        WheelDownMask(0x10);

        HiCloudRTCMouseButtonMask(int i) {
        }
    }

    /**
     * Declaration order is the wire value, from ScaledCursorPosition at 0 to ResolutionResponse at
     * 8, so inserting or reordering constants changes how received chunks are decoded.
     */
    enum HiCloudRTCMsgType {
        //cursor
        ScaledCursorPosition,
        ScaledCursorBitmap,
        OriginCursorInfo,
        //normal
        PointerEvent,
        KeyEvent,
        DisplaySize,
        ClipBoard,
        //resolution
        ResolutionNegotiate,
        ResolutionResponse
    }

    enum HiCloudRTCRemoteAssistErrorCode {
        // as client
        ERR_CLIENT_CONTROL_CAPTURE_FAIL,
        ERR_CLIENT_DATACHANNEL_PUBLISH_FAIL,
        ERR_CLIENT_RECEIVE_RESOLUTION_FAIL,
        // as host
        ERR_HOST_START_SERVICE_FAIL,
        ERR_HOST_DATACHANNEL_SUBSCRIBE_FAIL,
        ERR_HOST_RESOLUTION_RESPONSE_FAIL
    }
}
