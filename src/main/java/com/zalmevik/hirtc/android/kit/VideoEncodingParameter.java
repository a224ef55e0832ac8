/*
 * Video encoding settings: resolution and frame rate, minimum and maximum bitrate, and encoder
 * type. Create it through builder(), which fills in videoParameter; toString gives e.g.
 * 1280x720@30-300-1500-1.
 */
package com.zalmevik.hirtc.android.kit;

public class VideoEncodingParameter {
	public VideoSpatialParameter videoParameter;

	public int minBitrate; // min video bitrate
	public int maxBitrate; // max video bitrate

	public static VideoEncodingParameter builder() {
		VideoEncodingParameter result = new VideoEncodingParameter();
		result.videoParameter = new VideoSpatialParameter();
		return result;
	}

	public int encoderType;

	private VideoEncodingParameter() {
	}

	@Override
	public String toString() {
		return videoParameter + "-" + minBitrate + "-" + maxBitrate + "-" + encoderType;
	}
}
