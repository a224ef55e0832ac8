/*
 * Exposes a native video view to uni-app as a component and forwards its JS methods to the RTC
 * engine for local camera, screen and audio streams. Methods come in a plain form that calls the
 * engine directly and, where suffixed 2, a multi-stream form that also passes the tag prop and a
 * stream type mapped by getStreamType. The host view is inflated from a layout holding the video
 * surface and a separate container for child components, and the opaque prop sets the surface
 * pixel format. Teardown on activity or component destroy releases the tagged multi-stream video,
 * audio and preview.
 */
package com.sollevan.uniplugin.component

import android.content.Context
import android.graphics.PixelFormat
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2
import com.sollevan.uniplugin.R
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import io.dcloud.feature.uniapp.ui.component.UniVContainer

class RTCLocalViewComponent(
    instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>
) : UniVContainer<FrameLayout>(instance, parent, componentData) {

    /**
     * Set once the host view is inflated; methods that use apply on it do nothing before then.
     */
    private var hiCloudVideoView: HiCloudVideoView? = null
    private var userId: String? = null
    /**
     * Every multi-stream call and the teardown pass this value as it stands at the moment they
     * run.
     */
    private var tag = ""
    private var opaque: Boolean = true

    /**
     * The engine is fetched from sharedInstance on every call rather than kept in a field.
     */
    private fun getHiCloudService(): IHiCloudRTCEngine {
        //获取IHiCloudRTCEngine实例
        return IHiCloudRTCEngine.sharedInstance(context)
    }

    private fun getHiCloudServiceV2(): IHiCloudRTCEngineV2 {
        //获取IHiCloudRTCEngineV2实例
        return this.getHiCloudService().multiStreamControlInterface
    }

    override fun initComponentHostView(context: Context): FrameLayout {
        val hostView =
            View.inflate(context, R.layout.temp_video_layout, null) as FrameLayout
        hiCloudVideoView = hostView.findViewById(R.id.video)
        // Applies an opaque value that may have been set before the view existed, when
        // changeOpaque had no surface to change.
        changeOpaque()
        return hostView
    }

    /**
     * Child components go into the R.id.real container rather than into the host FrameLayout
     * itself.
     */
    override fun getRealView(): ViewGroup {
        return hostView.findViewById<View>(R.id.real) as ViewGroup
    }

    @UniComponentProp(name = "userId")
    fun setUID(id: String) {
        userId = id
    }

    @UniComponentProp(name = "tag")
    fun setUTag(tag: String) {
        this.tag = tag
    }

    /**
     * Re-applies the format right away, so changing the prop after creation updates the live
     * surface.
     */
    @UniComponentProp(name = "opaque")
    fun setVideoOpaque(opaque: Boolean) {
        this.opaque = opaque
        changeOpaque()
    }

    // 根据 opaque 切换 SurfaceView 的像素格式（不透明/透明）
    private fun changeOpaque() {
        // If the video view is null or not a SurfaceView, the safe cast yields null and the format
        // is left unchanged.
        val sv = hiCloudVideoView as? SurfaceView
        sv?.apply {
            holder.setFormat(if (opaque) PixelFormat.OPAQUE else PixelFormat.TRANSPARENT)
        }
    }

    @UniJSMethod
    fun startLocalPreview() {
        hiCloudVideoView?.apply {
            getHiCloudService().startLocalPreview(this)
        }
    }

    @UniJSMethod
    fun startLocalPreview2(streamType: Int) {
        hiCloudVideoView?.apply {
            getHiCloudServiceV2()
                .startLocalPreview(
                    this,
                    tag,
                    getStreamType(streamType)
                )
        }
    }

    @UniJSMethod
    fun startLocalSubview() {
        // Passes the view field as it stands, without the null check that startLocalPreview makes
        // through apply.
        getHiCloudService().startLocalSubview(hiCloudVideoView)
    }

    @UniJSMethod
    fun startLocalSubviewWithInfo(info: String) {
        getHiCloudService().startLocalSubview(hiCloudVideoView, info)
    }

    @UniJSMethod
    fun startLocalAudio() {
        getHiCloudService().startLocalAudio()
    }

    @UniJSMethod
    fun startLocalAudio2(info: String, streamType: Int) {
        // The tag and mapped stream type choose which local audio stream the multi-stream engine
        // starts.
        getHiCloudServiceV2().startLocalAudio(
                info,
                tag,
                getStreamType(streamType)
            )
    }

    @UniJSMethod
    fun startLocalSubAudio() {
        getHiCloudService().startLocalSubAudio()
    }

    @UniJSMethod
    fun stopLocalPreview() {
        getHiCloudService().stopLocalPreview()
    }

    @UniJSMethod
    fun stopLocalPreview2() {
        getHiCloudServiceV2().stopLocalPreview(tag)
    }

    @UniJSMethod
    fun stopLocalSubview() {
        getHiCloudService().stopLocalSubview()
    }

    @UniJSMethod
    fun stopLocalAudio() {
        getHiCloudService().stopLocalAudio()
    }

    @UniJSMethod
    fun stopLocalAudio2() {
        getHiCloudServiceV2().stopLocalAudio(tag)
    }

    @UniJSMethod
    fun stopLocalSubAudio() {
        getHiCloudService().stopLocalSubAudio()
    }

    @UniJSMethod
    fun publishLocalVideo() {
        getHiCloudService().publishLocalVideo()
    }

    @UniJSMethod
    fun publishLocalVideo2(streamType: Int, parameter: IntArray) {
        // No info string is sent here, unlike publishLocalVideoWithInfo2; parameter goes to the
        // engine unchanged.
        getHiCloudServiceV2().publishLocalVideo(
                null,
                tag,
                getStreamType(streamType), parameter
            )
    }

    /**
     * Only 1 maps to Screen; any other value, such as 0 or 2, falls back to Camera.
     */
    private fun getStreamType(streamType: Int): HiCloudRTCBase.StreamType {
        var type = HiCloudRTCBase.StreamType.Camera
        when (streamType) {
            1->{
                type = HiCloudRTCBase.StreamType.Screen
            }
        }

        return type
    }

    @UniJSMethod
    fun publishLocalVideoWithInfo(info: String) {
        getHiCloudService().publishLocalVideo(info)
    }

    @UniJSMethod
    fun publishLocalVideoWithInfo2(info: String, streamType: Int, parameter: IntArray) {
        getHiCloudServiceV2().publishLocalVideo(
                info,
                tag,
                getStreamType(streamType), parameter
            )
    }

    @UniJSMethod
    fun unPublishLocalVideo() {
        getHiCloudService().unPublishLocalVideo()
    }

    @UniJSMethod
    fun unPublishLocalVideo2() {
        getHiCloudServiceV2().unPublishLocalVideo(tag)
    }

    @UniJSMethod
    fun muteLocalView(mute: Boolean) {
        getHiCloudService().muteLocalView(mute)
    }

    @UniJSMethod
    fun muteLocalView2(mute: Boolean) {
        getHiCloudServiceV2().muteLocalView(mute, tag)
    }

    @UniJSMethod
    fun muteLocalAudio(mute: Boolean) {
        getHiCloudService().muteLocalAudio(mute)
    }

    @UniJSMethod
    fun muteLocalAudio2(mute: Boolean, isLocalPreviewMute: Boolean) {
        getHiCloudServiceV2().muteLocalAudio(mute, isLocalPreviewMute, tag)
    }

    @UniJSMethod
    fun muteLocalSubAudio(mute: Boolean) {
        getHiCloudService().muteLocalSubAudio(mute)
    }

    @UniJSMethod
    fun muteLocalVideoStream(mute: Boolean) {
        getHiCloudService().muteLocalVideoStream(mute)
    }

    @UniJSMethod
    fun muteLocalVideoStream2(mute: Boolean) {
        getHiCloudServiceV2().muteLocalVideoStream(mute, tag)
    }

    @UniJSMethod
    fun setLocalViewMirror(mirror: Boolean) {
        getHiCloudService().setLocalViewMirror(mirror)
    }

    @UniJSMethod
    fun setLocalViewMirror2(mirror: Boolean, streamType: Int) {
        getHiCloudServiceV2().setLocalViewMirror(mirror, tag, getStreamType(streamType))
    }

    @UniJSMethod
    fun setVideoEncoderMirror(mirror: Boolean) {
        getHiCloudService().setVideoEncoderMirror(mirror)
    }

    @UniJSMethod
    fun setLocalViewFillMode(mode: String) {
        // Enum valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other string, so mode must match a VideoFillMode name.
        getHiCloudService().setLocalViewFillMode(HiCloudRTCBase.VideoFillMode.valueOf(mode))
    }

    @UniJSMethod
    fun setLocalViewFillMode2(mode: String, streamType: Int) {
        // Both conversions run before the engine call, so a bad mode name throws before any engine
        // state changes.
        getHiCloudServiceV2().setLocalViewFillMode(
                HiCloudRTCBase.VideoFillMode.valueOf(
                    mode,

                ),tag, getStreamType(streamType)
            )


    }

    @UniJSMethod
    fun setLocalSubViewFillMode(mode: String) {
        getHiCloudService().setLocalSubViewFillMode(HiCloudRTCBase.VideoFillMode.valueOf(mode))
    }

    override fun onActivityDestroy() {
        super.onActivityDestroy()
        // super runs first here; the engine calls then unpublish, stop audio and stop preview, in
        // that order, for the current tag.
        getHiCloudServiceV2().unPublishLocalVideo(tag)
        getHiCloudServiceV2().stopLocalAudio(tag)
        getHiCloudServiceV2().stopLocalPreview(tag)
    }

    override fun destroy() {
        // Same teardown as onActivityDestroy, but run before super.destroy rather than after it.
        getHiCloudServiceV2().unPublishLocalVideo(tag)
        getHiCloudServiceV2().stopLocalAudio(tag)
        getHiCloudServiceV2().stopLocalPreview(tag)
        super.destroy()
    }
}
