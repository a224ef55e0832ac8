/*
 * A uni-app native component that shows one remote participant's media in an inflated FrameLayout
 * and exposes JS methods that forward to the shared RTC engine. The userId, tag, layerIndex and
 * opaque props are stored in fields that each method reads when it runs. Methods without a suffix
 * call the base engine keyed by userId alone, while the "2" variants call the multi-stream
 * interface keyed by userId and tag. The host view is built first and captures the video view that
 * the start methods render into. Destroy and activity destroy stop the V2 view and audio for the
 * userId and tag pair before the superclass teardown.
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

class RTCRemoteViewComponent(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) :
    UniVContainer<FrameLayout>(instance, parent, componentData) {

    /**
     * Because this is lateinit, any JS method or teardown that runs before the userId prop is set
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var userId: String
    /**
     * This is the second key, beside userId, for every V2 call and for the stops in destroy and
     * onActivityDestroy.
     */
    private var tag = ""
    /**
     * This value is read only when a view starts. Setting the prop later does not change a view
     * that is already running.
     */
    private var layerIndex = 0
    private var hiCloudVideoView: HiCloudVideoView? = null
    private var opaque = true

    /**
     * The shared engine is fetched again on every call, so no engine reference is kept on the
     * component.
     */
    private fun getHiCloudService():IHiCloudRTCEngine{
        return IHiCloudRTCEngine.sharedInstance(context)
    }
    private fun getHiCloudServiceV2():IHiCloudRTCEngineV2{
        return getHiCloudService().multiStreamControlInterface
    }


    override fun initComponentHostView(context: Context): FrameLayout {
        val video = View.inflate(context, R.layout.temp_video_layout, null) as FrameLayout
        hiCloudVideoView = video.findViewById(R.id.video)
        // This applies the current opaque value to the new surface, and setVideoOpaque applies it
        // again after each prop change.
        changeOpaque()
        return video
    }

    override fun getRealView(): ViewGroup {
        // Child components are placed in the inner view with id real, not directly in the outer
        // frame.
        return hostView.findViewById(R.id.real)
    }

    override fun destroy() {
        // The view is stopped before the audio, and both happen before super.destroy tears the
        // component down.
        getHiCloudServiceV2().stopRemoteView(userId, tag)
        getHiCloudServiceV2().stopRemoteAudio(userId, tag)
        super.destroy()
    }

    override fun onActivityDestroy() {
        getHiCloudServiceV2().stopRemoteView(userId, tag)
        getHiCloudServiceV2().stopRemoteAudio(userId, tag)
        super.onActivityDestroy()
    }

    @UniComponentProp(name = "userId")
    fun setUID(userId: String) {
        this.userId = userId
    }

    @UniComponentProp(name = "tag")
    fun setUTag(tag: String) {
        this.tag = tag
    }

    @UniComponentProp(name = "layerIndex")
    fun setLayer(layers: Int) {
        this.layerIndex = layers
    }

    @UniComponentProp(name = "opaque")
    fun setVideoOpaque(opaque: Boolean) {
        this.opaque = opaque
        changeOpaque()
    }

    private fun changeOpaque() {
        // If the video view is null or not a SurfaceView, the cast yields null and the format is
        // left unchanged. For example, opaque=false sets TRANSPARENT.
        val surface = hiCloudVideoView as? SurfaceView
        surface?.let {
            surface.holder.setFormat(if (opaque) PixelFormat.OPAQUE else PixelFormat.TRANSPARENT)
        }
    }

    @UniJSMethod
    fun startRemoteView() {
        // This throws if called before initComponentHostView has set hiCloudVideoView.
        getHiCloudService().startRemoteView(userId, hiCloudVideoView!!, layerIndex)
    }

    @UniJSMethod
    fun startRemoteView2() {
        getHiCloudServiceV2().startRemoteView(userId, hiCloudVideoView!!, layerIndex, tag)
    }

    @UniJSMethod
    fun startRemoteAudio() {
        getHiCloudService().startRemoteAudio(userId)
    }

    @UniJSMethod
    fun startRemoteAudio2() {
        getHiCloudServiceV2().startRemoteAudio(userId, tag)
    }

    @UniJSMethod
    fun startRemoteSubAudio() {
        getHiCloudService().startRemoteSubAudio(userId)
    }

    @UniJSMethod
    fun stopRemoteView() {
        getHiCloudService().stopRemoteView(userId)
    }

    @UniJSMethod
    fun stopRemoteView2() {
        getHiCloudServiceV2().stopRemoteView(userId, tag)
    }

    @UniJSMethod
    fun stopRemoteAudio() {
        getHiCloudService().stopRemoteAudio(userId)
    }

    @UniJSMethod
    fun stopRemoteAudio2() {
        getHiCloudServiceV2().stopRemoteAudio(userId, tag)
    }

    @UniJSMethod
    fun stopRemoteSubAudio() {
        getHiCloudService().stopRemoteSubAudio(userId)
    }

    @UniJSMethod
    fun stopRemoteData() {
        getHiCloudService().stopRemoteData(userId)
    }

    @UniJSMethod
    fun stopRemoteData2() {
        getHiCloudServiceV2().stopRemoteData(userId, tag)
    }

    @UniJSMethod
    fun stopRemoteSubData() {
        getHiCloudService().stopRemoteSubData(userId)
    }

    @UniJSMethod
    fun updateRemoteViewLayer(layer: Int) {
        // The new layer is not saved in layerIndex, so a later start call uses the prop value
        // again.
        getHiCloudService().updateRemoteViewLayer(userId, layer)
    }

    @UniJSMethod
    fun updateRemoteViewLayer2(layer: Int) {
        getHiCloudServiceV2().updateRemoteViewLayer(userId, layer, tag)
    }


    @UniJSMethod
    fun muteRemoteVideo(mute: Boolean) {
        getHiCloudService().muteRemoteVideo(userId, mute)
    }

    @UniJSMethod
    fun muteRemoteVideo2(mute: Boolean) {
        getHiCloudServiceV2().muteRemoteVideo(userId, tag, mute)
    }

    @UniJSMethod
    fun muteRemoteAudio(mute: Boolean) {
        getHiCloudService().muteRemoteAudio(userId, mute)
    }

    @UniJSMethod
    fun muteRemoteAudio2(mute: Boolean) {
        getHiCloudServiceV2().muteRemoteAudio(userId, tag, mute)
    }

    @UniJSMethod
    fun muteRemoteSubAudio(mute: Boolean) {
        getHiCloudService().muteRemoteSubAudio(userId, mute)
    }

    @UniJSMethod
    fun setRemoteViewFillMode(mode: String) {
        // The mode string must match a VideoFillMode constant name exactly, or valueOf throws
        // IllegalArgumentException.
        getHiCloudService().setRemoteViewFillMode(userId, HiCloudRTCBase.VideoFillMode.valueOf(mode))
    }

    @UniJSMethod
    fun setRemoteViewFillMode2(mode: String) {
        getHiCloudServiceV2().setRemoteViewFillMode(userId, HiCloudRTCBase.VideoFillMode.valueOf(mode), tag)
    }

    @UniJSMethod
    fun setRemoteSubStreamViewFillMode(mode: String) {
        getHiCloudService().setRemoteSubStreamViewFillMode(userId, HiCloudRTCBase.VideoFillMode.valueOf(mode))
    }

    @UniJSMethod
    fun startRemoteSubStreamView(ref: String) {
        // This looks up another component by its ref. The sub stream of this component's userId
        // renders into that component's video view only if the ref resolves to an
        // RTCRemoteViewComponent, and otherwise nothing happens.
        val component = findComponent(ref)
        val componentChild = if (component is RTCRemoteViewComponent) component else null
        componentChild?.let {
            getHiCloudService().startRemoteSubStreamView(userId, componentChild.hiCloudVideoView!!)
        }
    }

    @UniJSMethod
    fun stopRemoteSubStreamView() {
        getHiCloudService().stopRemoteSubStreamView(userId)
    }

    @UniJSMethod
    fun setRemoteViewMirror2(mirror: Boolean) {
        // Unlike the other V2 calls, this one takes the flag first and then userId and tag.
        getHiCloudServiceV2().setRemoteViewMirror(mirror, userId, tag)
    }
}
