/*
 * Describes one video layer by resolution, frame rate, bitrate range with target and layer index;
 * builder() is the creation path and sets videoParameter.
 */
package com.zalmevik.hirtc.android.kit;

public class VideoLayerInfo {

	public VideoSpatialParameter videoParameter;

	public int minBitrate;
	public int targetBitrate;
	public int maxBitrate;

	public int layerIndex;

	public static VideoLayerInfo builder() {
		VideoLayerInfo result = new VideoLayerInfo();
		result.videoParameter = new VideoSpatialParameter();
		return result;
	}

	private VideoLayerInfo() {
	}

}
