/*
 * Plain mutable holder of send statistics for one SSRC sub-stream: packets and bytes sent, loss,
 * jitter, RTT, frame size, encoder and feedback counters, and bitrates.
 */
package com.zalmevik.hirtc.android.kit;

public class StatisticsSendSubStream {
	public long ssrc;
	public long packetsSent;
	public long bytesSent;

	public long fractionLost;
	public long packetsLost;
	public long nackCount;

	public long jitter;
	public long rtt;
	public long sendDelayMs;

	public long height;
	public long width;

	public long framesEncoded;
	public long keyFramesEncoded;
	public long firCount;
	public long pliCount;

	public long totalBps;
	public long reTransmitBps;
	public long paddingBytes;
}
