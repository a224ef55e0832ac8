/*
 * Bridges WebRTC SDP callbacks to a BaseStream: created descriptions go to setSdp together with
 * this observer, and every create or set failure goes to reportSdpError. Set success does work
 * only for an answer observer, which marks the answer as set, applies the "m_svi" interval and,
 * for a LocalStream, pushes the configured encoding parameters for its stream type.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.configuration.HiCloudConfiguration;

import java.util.List;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class StreamSdpObserver implements SdpObserver {
	private final BaseStream stream;
	private final boolean answer;

	StreamSdpObserver(BaseStream stream, boolean answer) {
		this.stream = stream;
		this.answer = answer;
	}

	// createOffer() or createAnswer() succeeded.
	@Override
	public void onCreateSuccess(final SessionDescription sdp) {
		stream.setSdp(this, sdp);
	}

	// setLocalDescription() or setRemoteDescription() succeeded.
	@Override
	public void onSetSuccess() {
		if (answer) {
			stream.answerSet();
			HiCloudConfiguration configuration = HiCloudConfiguration.sharedInstance();
			int sviInterval = configuration.getIntegerParameter("m_svi");

			stream.setSimpleAudioInterval(sviInterval);
			if (stream instanceof LocalStream) {
				// 向rtc下发编码参数
				List<VideoEncodingParameter> params = configuration.getEncodingParameters(stream.getStreamType());
				((LocalStream)stream).setVideoEncodeParameters(params);
			}
		}
	}

	@Override
	public void onCreateFailure(String s) {
		stream.reportSdpError(s);
	}

	// Set setLocalDescription() or setRemoteDescription() fail.
	@Override
	public void onSetFailure(String s) {
		stream.reportSdpError(s);
	}
}
