/*
 * Bridges uni-app JavaScript calls to a single RTC engine and sends engine events back to
 * JavaScript. The engine lives in hiCloudService: createEngine sets it, destroyEngine clears it,
 * and most commands use safe calls, so they do nothing until createEngine has run. Methods without
 * a suffix call the engine directly. Methods ending in "2" go through the multi-stream interface
 * from getHiCloudServiceV2 and name a stream by tag. Events reach JavaScript through fireEvent and
 * the callback stored by setCallback. Screen capture asks the user for consent, then hands the
 * result to ScreenCaptureService in onActivityResult.
 */
package com.sollevan.uniplugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.widget.Toast
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.zalmevik.hiclient.NativeBridge
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2
import com.hjq.permissions.XXPermissions
import com.taobao.weex.WXSDKManager
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.io.File

class RTCModule : UniModule() {

    companion object {
        /**
         * Request code for the screen-capture consent activity; onActivityResult acts only on
         * results that carry this same code.
         */
        val CAPTURE_PERMISSION_REQUEST_CODE = 1
        /**
         * Lives in the companion object, so it outlives any one module instance. It holds the tag
         * of the latest capture request; startScreenCapture sets it to null, which marks a request
         * made through the non-suffixed API.
         */
        var v2Tag: String? = null
        /**
         * Holds the JavaScript callback of the latest screen-capture request; onActivityResult
         * calls it with false when the user declines.
         */
        var mediaProjectionCallback: UniJSCallback? = null
    }

    /**
     * The single JavaScript sink for engine events. Calling setCallback again replaces the
     * previous sink.
     */
    private var globalCallback: UniJSCallback? = null
    private var hiCloudService: IHiCloudRTCEngine? = null

    /**
     * Lazy, so the same handler instance is passed to addCallback in enterRoom and to
     * removeCallback in destroyEngine; removal relies on getting that same object back.
     */
    private val callbackListener by lazy {
        RTCEventHandler(this)
    }

    /**
     * A single instance, registered on the multi-stream interface by createEngine and enterRoom2
     * and removed by destroyEngine.
     */
    private val callback2Listener by lazy {
        RTCModuleEventHandler(this)
    }

    /**
     * Read on each use from the uni instance; startScreenCapture needs this context to be an
     * Activity.
     */
    private val context get() = mUniSDKInstance.context
    private fun runOnUiThread(runnable: Runnable) {
        WXSDKManager.getInstance().postOnUiThread(runnable, 0)
    }

    /**
     * The event is posted to the UI thread, and globalCallback is read only when the post runs, so
     * an event fired just before removeCallback is dropped. The payload has the form {type: name,
     * data: data}; "data" is left out when it is null. invokeAndKeepAlive lets the same callback
     * receive many events.
     */
    internal fun fireEvent(name: String, data: Map<String, Any>? = null) {
        runOnUiThread {
            globalCallback?.also {
                val params = JSONObject().also { obj ->
                    obj["type"] = name
                    if (data != null) {
                        obj["data"] = data
                    }
                }
                it.invokeAndKeepAlive(params)
            }
        }
    }

    @UniJSMethod
    fun getSDKVersion(callback: UniJSCallback) {
        // The callback fires only when an engine exists and reports a non-null version; otherwise
        // JavaScript never hears back.
        hiCloudService?.let { service: IHiCloudRTCEngine ->
            service.sdkVersion?.let {
                callback.invoke(it)
            }
        }
    }

    @UniJSMethod
    fun showDebugView(showType: Int) {
        hiCloudService?.showDebugView(showType)
    }

    @UniJSMethod
    fun setCallback(callback: UniJSCallback) {
        globalCallback = callback
    }

    @UniJSMethod
    fun removeCallback() {
        globalCallback = null
    }

    /**
     * 获取多流控制接口
     */
    private fun getHiCloudServiceV2(): IHiCloudRTCEngineV2? {
        // Null whenever the engine is null, so every "2" method also does nothing before
        // createEngine or after destroyEngine.
        return hiCloudService?.multiStreamControlInterface
    }

    @UniJSMethod
    fun isInitEngine(cb: UniJSCallback) {
        // Reports true from createEngine until destroyEngine; it does not show whether a room has
        // been entered.
        cb.invoke(hiCloudService != null)
    }


    @UniJSMethod
    fun createEngine(json: JSONObject) {
        // A missing "debug" key reads as false, which picks the Verbose level.
        val debug = json.getBooleanValue("debug")
        val level = if (debug) HiCloudRTCBase.LogLevel.Debug else HiCloudRTCBase.LogLevel.Verbose
        // Runs only once per engine. A second createEngine call is ignored, including its debug
        // flag, until destroyEngine clears the field.
        if (hiCloudService == null) {
            hiCloudService = IHiCloudRTCEngine.sharedInstance(context)
            // Logs go to a "uni-hisdklog" folder under the app's external files directory.
            val dirPath = context.getExternalFilesDir(null)!!.absolutePath + File.separator + "uni-hisdklog"
            hiCloudService?.setLogLevel(level)
            hiCloudService?.setLogDirPath(dirPath)
            // Only the multi-stream listener is registered here; the direct-engine listener is
            // added later, by enterRoom.
            getHiCloudServiceV2()?.addCallbackV2(callback2Listener)
        }
    }

    /**
     * 启用或禁用扬声器模块
     */
    @UniJSMethod
    fun enableSpeakerModule(enable: Boolean) {
        hiCloudService?.speakerDevicesList?.enableModule(enable)
    }

    @UniJSMethod
    fun destroyEngine() {
        // Listeners are removed before the shared instance is destroyed. The field is then set to
        // null, so later calls do nothing and createEngine can build a fresh engine.
        if (hiCloudService != null) {
            getHiCloudServiceV2()?.removeCallbackV2(callback2Listener)
            hiCloudService?.removeCallback(callbackListener)
            IHiCloudRTCEngine.destroyInstance()
            hiCloudService = null
        }
    }

    @UniJSMethod
    fun setParameter(key: String, value: String) {
        hiCloudService?.setParameter(key, value)
    }

    @UniJSMethod
    fun setParameter2(key: String, value: String) {
        getHiCloudServiceV2()?.setParameter(key, value)
    }

    @UniJSMethod
    fun enterRoom(json: JSONObject) {
        val serviceId = json.getString("serviceId")
        val serviceKey = json.getString("serviceKey")
        val roomId = json.getString("roomId")
        val userId = json.getString("userId")
        // A missing "role" key reads as 0.
        val role = json.getIntValue("role")
        val nickName = json.getString("nickName")
        // The event listener is attached right before each room entry, so events start flowing
        // only once a room is requested through this method.
        hiCloudService?.addCallback(callbackListener)
        hiCloudService?.enterRoom(serviceId, serviceKey, roomId, userId, role, nickName)
    }

    @UniJSMethod
    fun enterRoom2(json: JSONObject) {
        val serviceId = json.getString("serviceId")
        val serviceKey = json.getString("serviceKey")
        val roomId = json.getString("roomId")
        val userId = json.getString("userId")
        val role = json.getIntValue("role")
        val nickName = json.getString("nickName")
        // Registers the multi-stream listener again before entering; createEngine has already
        // added it once.
        getHiCloudServiceV2()?.addCallbackV2(callback2Listener)
        getHiCloudServiceV2()?.enterRoom(serviceId, serviceKey, roomId, userId, role, nickName)
    }

    @UniJSMethod
    fun startScreenCapture(callback: UniJSCallback) {
        // Clears any tag left by startScreenCapture2, so this request counts as a non-suffixed
        // one.
        v2Tag = null
        mediaProjectionCallback = callback
        // The consent result comes back through onActivityResult, so the context must be an
        // Activity able to start an activity for a result.
        val activity = context as Activity
        val mProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), CAPTURE_PERMISSION_REQUEST_CODE)
    }

    @UniJSMethod
    fun startScreenCapture2(tag: String, callback: UniJSCallback) {
        // Stores the tag for the stream that the capture result belongs to.
        v2Tag = tag
        mediaProjectionCallback = callback
        val activity = context as Activity
        val mProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), CAPTURE_PERMISSION_REQUEST_CODE)
    }

    @UniJSMethod
    fun startLocalSubview() {
        hiCloudService?.startLocalSubview(null)
    }

    @UniJSMethod
    fun startLocalSubviewWithInfo(info: String) {
        hiCloudService?.startLocalSubview(null, info)
    }


    @UniJSMethod
    fun stopLocalPreview() {
        hiCloudService?.stopLocalPreview()
    }

    @UniJSMethod
    fun stopLocalPreview2(tag: String) {
        getHiCloudServiceV2()?.stopLocalPreview(tag)
    }

    @UniJSMethod
    fun stopLocalSubview() {
        hiCloudService?.stopLocalSubview()
    }

    @UniJSMethod
    fun stopLocalAudio() {
        hiCloudService?.stopLocalAudio()
    }

    @UniJSMethod
    fun stopLocalAudio2(tag: String) {
        getHiCloudServiceV2()?.stopLocalAudio(tag)
    }

    @UniJSMethod
    fun stopLocalSubAudio() {
        hiCloudService?.stopLocalSubAudio()
    }

    @UniJSMethod
    fun stopRemoteView(userId: String) {
        hiCloudService?.stopRemoteView(userId)
    }

    @UniJSMethod
    fun stopRemoteView2(userId: String, tag: String) {
        getHiCloudServiceV2()?.stopRemoteView(userId, tag)
    }

    @UniJSMethod
    fun startRemoteAudio(userId: String) {
        hiCloudService?.startRemoteAudio(userId)
    }

    @UniJSMethod
    fun startRemoteAudio2(userId: String, tag: String) {
        getHiCloudServiceV2()?.startRemoteAudio(userId, tag)
    }

    @UniJSMethod
    fun stopRemoteAudio(userId: String) {
        hiCloudService?.stopRemoteAudio(userId)
    }

    @UniJSMethod
    fun stopRemoteAudio2(userId: String, tag: String) {
        getHiCloudServiceV2()?.stopRemoteAudio(userId, tag)
    }

    @UniJSMethod
    fun stopAllRemoteView() {
        hiCloudService?.stopAllRemoteView()
    }

    @UniJSMethod
    fun updateRemoteViewLayer(userId: String, layer: Int) {
        hiCloudService?.updateRemoteViewLayer(userId, layer)
    }

    @UniJSMethod
    fun updateRemoteViewLayer2(userId: String, layer: Int, tag: String) {
        getHiCloudServiceV2()?.updateRemoteViewLayer(userId, layer, tag)
    }

    @UniJSMethod
    fun publishLocalVideo() {
        hiCloudService?.publishLocalVideo()
    }

    @UniJSMethod
    fun publishLocalVideoWithInfo(info: String) {
        hiCloudService?.publishLocalVideo(info)
    }


    @UniJSMethod
    fun publishLocalVideo2(info: String, tag: String, type: Int, parameters: IntArray) {
        // Maps the JavaScript integer to a stream kind: 1 gives Screen, and any other value, such
        // as 0 or 2, gives Camera.
        val streamType = getStreamType(type)
        getHiCloudServiceV2()?.publishLocalVideo(info, tag, streamType, parameters)
    }

    @UniJSMethod
    fun unPublishLocalVideo() {
        hiCloudService?.unPublishLocalVideo()
    }

    @UniJSMethod
    fun unPublishLocalVideo2(tag: String) {
        getHiCloudServiceV2()?.unPublishLocalVideo(tag)
    }


    @UniJSMethod
    fun switchRole(role: Int) {
        hiCloudService?.switchRole(role)
    }

    @UniJSMethod
    fun muteRemoteVideo(userId: String, mute: Boolean) {
        hiCloudService?.muteRemoteVideo(userId, mute)
    }

    @UniJSMethod
    fun muteRemoteVideo2(userId: String, mute: Boolean, tag: String) {
        // The multi-stream call takes the tag before the mute flag, the reverse of the JavaScript
        // argument order.
        getHiCloudServiceV2()?.muteRemoteVideo(userId, tag, mute)
    }

    @UniJSMethod
    fun muteRemoteAudio(userId: String, mute: Boolean) {
        hiCloudService?.muteRemoteAudio(userId, mute)
    }

    @UniJSMethod
    fun muteRemoteAudio2(userId: String, mute: Boolean, tag: String) {
        getHiCloudServiceV2()?.muteRemoteAudio(userId, tag, mute)
    }

    @UniJSMethod
    fun muteRemoteSubAudio(userId: String, mute: Boolean) {
        hiCloudService?.muteRemoteSubAudio(userId, mute)
    }

    @UniJSMethod
    fun muteAllRemoteAudio(mute: Boolean) {
        hiCloudService?.muteAllRemoteAudio(mute)
    }

    @UniJSMethod
    fun muteLocalView(mute: Boolean) {
        hiCloudService?.muteLocalView(mute)
    }

    @UniJSMethod
    fun muteLocalView2(mute: Boolean, tag: String) {
        getHiCloudServiceV2()?.muteLocalView(mute, tag)
    }

    @UniJSMethod
    fun muteLocalAudio(mute: Boolean) {
        hiCloudService?.muteLocalAudio(mute)
    }

    @UniJSMethod
    fun muteLocalAudioWithNotify(mute: Boolean, notify: Boolean) {
        hiCloudService?.muteLocalAudio(mute, notify)
    }

    @UniJSMethod
    fun muteLocalAudio2(mute: Boolean, notify: Boolean, tag: String) {
        // Same argument order as JavaScript: mute, notify, then tag.
        getHiCloudServiceV2()?.muteLocalAudio(mute, notify, tag)
    }

    @UniJSMethod
    fun muteLocalSubAudio(mute: Boolean) {
        hiCloudService?.muteLocalSubAudio(mute)
    }

    @UniJSMethod
    fun muteLocalVideoStream(mute: Boolean) {
        hiCloudService?.muteLocalVideoStream(mute)
    }

    @UniJSMethod
    fun muteLocalVideoStream2(mute: Boolean, tag: String) {
        getHiCloudServiceV2()?.muteLocalVideoStream(mute, tag)
    }

    @UniJSMethod
    fun setLocalViewMirror(mirror: Boolean) {
        hiCloudService?.setLocalViewMirror(mirror)
    }

    @UniJSMethod
    fun setLocalViewMirror2(mirror: Boolean, tag: String, type: Int) {
        val streamType = getStreamType(type)
        getHiCloudServiceV2()?.setLocalViewMirror(mirror, tag, streamType)
    }

    @UniJSMethod
    fun setVideoEncoderMirror(mirror: Boolean) {
        hiCloudService?.setVideoEncoderMirror(mirror)
    }

    @UniJSMethod
    fun setVideoOption(option: Int) {
        hiCloudService?.setVideoOption(option)
    }

    @UniJSMethod
    fun closeAndUnSubscribeAllStreams(uid: String) {
        hiCloudService?.closeAndUnSubscribeAllStreams(uid)
    }

    @UniJSMethod
    fun enableLocalAudioDetect(enable: Boolean) {
        hiCloudService?.enableLocalAudioDetect(enable)
    }

    @UniJSMethod
    fun exitRoom() {
        hiCloudService?.exitRoom()
    }

    @UniJSMethod
    fun exitRoom2() {
        getHiCloudServiceV2()?.exitRoom()
    }

    @UniJSMethod
    fun startRecorder(userId: String, mainStream: Boolean, recordPath: String, quality: Int) {
        hiCloudService?.startRecorder(userId, mainStream, recordPath, quality)
    }

    @UniJSMethod
    fun startRecorder2(userId: String, tag: String, recordPath: String, quality: Int) {
        getHiCloudServiceV2()?.startRecorder(userId, tag, recordPath, quality)
    }

    @UniJSMethod
    fun stopRecorder(userId: String, mainStream: Boolean) {
        hiCloudService?.stopRecorder(userId, mainStream)
    }

    @UniJSMethod
    fun stopRecorder2(userId: String, tag: String) {
        getHiCloudServiceV2()?.stopRecorder(userId, tag)
    }

    @UniJSMethod
    fun enableCustomVideoCapture(enable: Boolean) {
        hiCloudService?.enableCustomVideoCapture(enable)
    }

    @UniJSMethod
    fun enableSubCustomVideoCapture(enable: Boolean) {
        hiCloudService?.enableSubCustomVideoCapture(enable)
    }

    @UniJSMethod
    fun enableCustomAudioCapture(enable: Boolean) {
        hiCloudService?.enableCustomAudioCapture(enable)
    }

    @UniJSMethod
    fun enableCustomSubAudioCapture(enable: Boolean) {
        hiCloudService?.enableCustomSubAudioCapture(enable)
    }

    @UniJSMethod
    fun enableFileVideoCapture(path: String) {
        hiCloudService?.enableFileVideoCapture(path)
    }

    @UniJSMethod
    fun enableCustomAudioNative(enableCapture: Boolean, enablePlayback: Boolean) {
        hiCloudService?.enableCustomAudioNative(enableCapture, enablePlayback)
    }

    @UniJSMethod
    fun sendMessage(users: List<String>, message: String) {
        hiCloudService?.sendMessage(users, message)
    }

    @UniJSMethod
    fun setEffectLicensePath(path: String) {
        hiCloudService?.setEffectLicensePath(path)
    }

    @UniJSMethod
    fun enableQosReport(deviceId: String, deviceType: Int, privatization: Boolean, enable: Boolean, useDb: Boolean) {
        hiCloudService?.enableQosReport(deviceId, deviceType, privatization, enable, useDb)
    }

    @UniJSMethod
    fun updateQosReportInfo(roomId: String, userId: String, nickName: String) {
        hiCloudService?.updateQosReportInfo(roomId, userId, nickName)
    }

    @UniJSMethod
    fun updateStreamInfo(userDefinedInfoMain: String, userDefinedInfoSub: String) {
        hiCloudService?.updateStreamInfo(userDefinedInfoMain, userDefinedInfoSub)
    }

    @UniJSMethod
    fun updateStreamInfoV2(info: String, tag: String, type: Int) {
        val streamType = getStreamType(type)
        getHiCloudServiceV2()?.updateStreamInfoV2(info, tag, streamType)
    }

    @UniJSMethod
    fun getCameraDevicesList(callback: UniJSCallback) {
        // The camera list comes from the multi-stream interface, while setCurrentCameraDeviceId
        // and getCurrentCameraDeviceId use the engine directly.
        val devicesList = getHiCloudServiceV2()?.cameraDevicesList
        if (devicesList != null) {
            // With count 2, indices 0 and 1 each produce an object holding id, name and front
            // flag. With no engine, or with zero devices, the reply is an empty array, never null.
            if (devicesList.count > 0) {
                val list = (0 until devicesList.count).mapTo(mutableListOf<JSONObject>()) { index ->
                    JSONObject().also {
                        it["deviceId"] = devicesList.getDeviceID(index)
                        it["deviceName"] = devicesList.getDeviceName(index)
                        it["isFront"] = devicesList.isFront(index)
                    }
                }
                callback.invoke(JSONArray(list))
            } else {
                callback.invoke(JSONArray())
            }
        } else {
            callback.invoke(JSONArray())
        }
    }

    @UniJSMethod
    fun setCurrentCameraDeviceId(id: String) {
        hiCloudService?.setCurrentCameraDeviceId(id)
    }

    @UniJSMethod
    fun setCurrentCameraDeviceId2(id: String, tag: String) {
        getHiCloudServiceV2()?.setCurrentCameraDeviceId(id, tag)
    }

    @UniJSMethod
    fun getSpeakerDevicesList(callback: UniJSCallback) {
        // Speakers come from the multi-stream interface; microphones, in getMicDevicesList, come
        // from the engine directly.
        callback.invoke(devicesArray(getHiCloudServiceV2()?.speakerDevicesList))
    }

    /** Each device's id and name, as the speaker and microphone lists reply them. */
    private fun devicesArray(devicesList: HiCloudRTCBase.IDeviceCollection?): JSONArray {
        // A null collection or a count of zero both give an empty array, so JavaScript always
        // receives an array.
        if (devicesList != null) {
            if (devicesList.count > 0) {
                val list = (0 until devicesList.count).mapTo(mutableListOf<JSONObject>()) { index ->
                    JSONObject().also {
                        it["deviceId"] = devicesList.getDeviceID(index)
                        it["deviceName"] = devicesList.getDeviceName(index)
                    }
                }
                return JSONArray(list)
            }
        }
        return JSONArray()
    }

    @UniJSMethod
    fun getCurrentMicDeviceID(callback: UniJSCallback) {
        // Unlike getSDKVersion, this still invokes the callback when there is no engine, passing
        // null.
        callback.invoke(hiCloudService?.currentMicDeviceID)
    }

    @UniJSMethod
    fun setCurrentMicDeviceID(id: String) {
        hiCloudService?.setCurrentMicDeviceID(id)
    }

    @UniJSMethod
    fun getMicDevicesList(callback: UniJSCallback) {
        callback.invoke(devicesArray(hiCloudService?.micDevicesList))
    }

    @UniJSMethod
    fun getCurrentCameraDeviceId(callback: UniJSCallback) {
        callback.invoke(hiCloudService?.currentCameraDeviceId)
    }

    @UniJSMethod
    fun getCurrentSpeakerDevice(callback: UniJSCallback) {
        // Read through the multi-stream interface, so the reply is null before createEngine.
        callback.invoke(getHiCloudServiceV2()?.currentSpeakerDevice)
    }

    @UniJSMethod
    fun setCurrentSpeakerDevice(id: String) {
        hiCloudService?.setCurrentSpeakerDevice(id)
    }

    @UniJSMethod
    fun setCurrentSpeakerDevice2(id: String) {
        getHiCloudServiceV2()?.setCurrentSpeakerDevice(id)
    }

    @UniJSMethod
    fun getCurrentMicDeviceVolume(callback: UniJSCallback) {
        // Replies null when no engine exists.
        callback.invoke(hiCloudService?.currentMicDeviceVolume)
    }

    @UniJSMethod
    fun setCurrentMicDeviceVolume(volume: Int) {
        hiCloudService?.setCurrentMicDeviceVolume(volume)
    }

    @UniJSMethod
    fun getCurrentSpeakerVolume(callback: UniJSCallback) {
        callback.invoke(hiCloudService?.currentSpeakerVolume)
    }

    @UniJSMethod
    fun setCurrentSpeakerVolume(volume: Int) {
        hiCloudService?.setCurrentSpeakerVolume(volume)
    }

    @UniJSMethod
    fun getAvailableAudioDevices(callback: UniJSCallback) {
        // With no engine, or a null device list, the callback is never invoked.
        getHiCloudServiceV2()?.availableAudioDevices?.let {
            val list = mutableListOf<JSONObject>().apply {
                it.forEach { device ->
                    val obj = JSONObject().also { json ->
                        json.put("deviceId", device.deviceId)
                        // The device type is sent as its enum constant name, a string.
                        json.put("deviceType", device.deviceType.name)
                        json.put("deviceName", device.deviceName)
                    }
                    add(obj)
                }
            }
            callback.invoke(JSONArray(list))
        }
    }

    @UniJSMethod
    fun stopNativeOutput() {
        // Calls NativeBridge directly and does not depend on the engine field.
        NativeBridge.stopOutput()
    }

    @UniJSMethod
    fun startForegroundService() {
        val intent = Intent(context, ScreenCaptureService::class.java)
        // Starts the capture service without any capture result; onActivityResult starts the same
        // service with the consent extras.
        context.startForegroundService(intent)
    }

    @UniJSMethod
    fun startMeetForegroundService(json: JSONObject, callback: UniJSCallback) {
        // Microphone access is always requested.
        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // Only a non-empty string overrides the notification text. If the key is missing or empty,
        // RTCMeetService keeps whatever title it already holds, since the fields are set before
        // the service starts.
        if (json.containsKey("title") && json.getString("title") != "") {
            RTCMeetService.title = json.getString("title")
        }
        if (json.containsKey("content") && json.getString("content") != "") {
            RTCMeetService.content = json.getString("content")
        }

        // Both the device and the app's target must be at API 33 or higher. For example, a device
        // on 34 with a target of 31 requests only RECORD_AUDIO, and a failed target lookup returns
        // 0, which also skips these extra permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getTargetSdkVersion(context) >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_CAMERA)
        }

        // The callback gets true only after the service start has been issued. If any permission
        // is denied, it gets false and the service is not started.
        XXPermissions.with(context).permission(permissions).request { _, allGranted ->
            if (allGranted) {
                val intent = Intent(context, RTCMeetService::class.java)
                // Start and stop both send an intent to the same service and differ only in this
                // action string.
                intent.action = "com.sollevan.uniplugin.meet.START_FOREGROUND"
                context.startForegroundService(intent)
                callback.invoke(true)
            } else {
                callback.invoke(false)
            }
        }
    }

    @UniJSMethod
    fun stopMeetForegroundService() {
        val intent = Intent(context, RTCMeetService::class.java)
        intent.action = "com.sollevan.uniplugin.meet.STOP_FOREGROUND"
        // Stopping also goes through startForegroundService, with the STOP action.
        context.startForegroundService(intent)
    }

    /**
     * 获取targetSdk版本
     */
    private fun getTargetSdkVersion(context: Context): Int {
        // Stays 0 when the package lookup fails, which makes every version comparison against it
        // false.
        var targetSdkVersion = 0
        try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return targetSdkVersion
    }

    private fun getStreamType(type: Int): HiCloudRTCBase.StreamType {
        return when (type) {
            1 -> HiCloudRTCBase.StreamType.Screen
            else -> HiCloudRTCBase.StreamType.Camera
        }
    }

    /**
     * Results with other request codes are ignored. The callback gets false on refusal, but this
     * method never calls it with true.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            CAPTURE_PERMISSION_REQUEST_CODE -> {
                // Anything other than RESULT_OK, including a cancelled dialog, counts as a
                // refusal.
                if (resultCode != Activity.RESULT_OK) {
                    mediaProjectionCallback?.invoke(false)
                    Toast.makeText(context, "screen capture not authorized by user", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(context, ScreenCaptureService::class.java)
                // The result code and the consent Intent go to ScreenCaptureService as the extras
                // "code" and "data"; the service reads them under these keys.
                intent.putExtra("code", resultCode)
                intent.putExtra("data", data)
                context.startForegroundService(intent)
            }
        }
    }
}
