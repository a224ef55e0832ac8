/*
 * Connects the paced chunk queues to a WebRTC data channel for remote-assist traffic. Outgoing
 * messages are split and queued by one PacedDataMessage, then drained to the channel by
 * triggerOnSendDataMessage. That method blocks the calling thread in 20 ms steps while chunks
 * remain or the bitrate is over its limit. Incoming bytes go through a second PacedDataMessage
 * that reassembles chunks, and complete cursor messages are decoded here and handed to the render
 * pre-processor. Because the two queues are separate, send and receive sequence numbers never mix.
 */
package com.zalmevik.hirtc.android.kit.engine.dataMessage;

import android.util.Log;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.HiCloudRenderPreProcessor;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

public class DataMessageManager {
    protected final String TAG = "DataMessageManager";
    private final HiCloudRenderPreProcessor renderPreProcessor;
    protected PacedDataMessage sendDataQueue;
    protected PacedDataMessage recvDataQueue;

    public DataMessageManager(HiCloudRenderPreProcessor renderPreProcessor) {
        this.renderPreProcessor = renderPreProcessor;
        this.sendDataQueue = new PacedDataMessage();
        this.recvDataQueue = new PacedDataMessage();
    }

    /**
     * A false return means the queued payload would pass the buffer limit; the message is then
     * dropped, not retried.
     */
    public void sendDataMessage(ByteBuffer data, byte pt, long timeBase, DataChannel dataChannel) {
        if (sendDataQueue != null) {
            if (!sendDataQueue.SendDataMessage(data, pt, timeBase)) {
                HiCloudLog.d(TAG, "sendDataQueue.SendDataMessage false, pt:" + pt);
                return;
            }
            triggerOnSendDataMessage(dataChannel);
        }
    }

    public void triggerOnSendDataMessage(DataChannel dataChannel) {
        boolean isLowLayer = false;
        if (dataChannel != null) {
            // Drain every chunk GetDataMessage hands out right now; it returns null both when the
            // queues are empty and when the measured bitrate is over the limit.
            while (true) {
                DataMessageChunk dataMessage = sendDataQueue.GetDataMessage();
                if (dataMessage == null) {
                    break;
                } else {
                    dataChannel.send(new DataChannel.Buffer(dataMessage.buffer(), true));
                    isLowLayer = true;
                }
            }
            // Retry after 20 ms by recursion, so the call returns only after a pass that sends
            // nothing while the bitrate is within its limit; each retry adds a stack frame.
            if (isLowLayer || sendDataQueue.IsBwOveruse()) {
                try {
                    Thread.sleep(20);
                    triggerOnSendDataMessage(dataChannel);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "triggerOnSendDataMessage send Message done");
        } else {
            HiCloudLog.w(TAG, "please create dataChannel first!!!");
        }
    }

    public void onDataMessage(byte[] data) {
        DataMessageChunk dataMessage = this.recvDataQueue.OnRecvDataMessage(data);
        // Accept only payload types 0 through 8, the ordinals from ScaledCursorPosition to
        // ResolutionResponse, which also keeps the values() lookup below in range.
        if (dataMessage != null && dataMessage.getPt() < DataMessageChunkPacket.kBasedApplicationPT &&
                dataMessage.getPt() >= HiCloudRTCRemotingTypes.HiCloudRTCMsgType.ScaledCursorPosition.ordinal() &&
                dataMessage.getPt() <= HiCloudRTCRemotingTypes.HiCloudRTCMsgType.ResolutionResponse.ordinal()) {
            this.ProcessRemoteAssistMessage(dataMessage);
        }
    }

    /**
     * The payload type is used as a HiCloudRTCMsgType ordinal, so callers must pass a chunk whose
     * type is within the enum's range or the array lookup throws. Only the two cursor types are
     * decoded, and the rest are ignored.
     */
    public void ProcessRemoteAssistMessage(DataMessageChunk dataMessage) {
        HiCloudRTCRemotingTypes.HiCloudRTCMsgType msgType =
                HiCloudRTCRemotingTypes.HiCloudRTCMsgType.values()[dataMessage.getPt()];
        ByteBuffer data = dataMessage.payload();

        switch (msgType) {
            case ScaledCursorPosition: {
                // Needs two 4-byte big-endian ints, X then Y; shorter payloads are dropped without
                // a callback.
                if (data.remaining() < 8) {
                    break;
                }
                HiCloudRTCRemotingTypes.HiCloudRTCScaledPosition msg = new HiCloudRTCRemotingTypes.HiCloudRTCScaledPosition();
                msg.scaledX = data.getInt();
                msg.scaledY = data.getInt();
                renderPreProcessor.onScaledPosition(msg);
            }
            break;
            case ScaledCursorBitmap: {
                if (data.remaining() < 8) {
                    break;
                }
                HiCloudRTCRemotingTypes.HiCloudRTCScaledCursor msg = new HiCloudRTCRemotingTypes.HiCloudRTCScaledCursor();
                msg.scaledWidth = data.getInt();
                msg.scaledHeight = data.getInt();
                // Whatever follows width and height, possibly zero bytes, becomes the cursor
                // image.
                msg.scaledCursor = new byte[data.remaining()];
                data.get(msg.scaledCursor, 0, data.remaining());
                renderPreProcessor.onScaledCursor(msg);
            }
            break;
            default:
                break;
        }
    }
}
