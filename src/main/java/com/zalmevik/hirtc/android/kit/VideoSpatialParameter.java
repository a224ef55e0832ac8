/*
 * Width, height and fps; toString prints e.g. 1280x720@30.
 */
package com.zalmevik.hirtc.android.kit;

public class VideoSpatialParameter {
	public int fps;
	public int width;
	public int height;
	@Override
	public String toString(){
		return this.width + "x" + this.height +"@" + this.fps;
	}
}
