/*
 * Turns callbacks from the HiCloud RTC engine into named plugin events. Each engine callback
 * builds a map of plain values and passes the name and map to RTCModule.fireEvent. Most enums are
 * reduced to their name strings, and nested engine objects are flattened into lists of maps. The
 * class keeps no state beyond the module reference. The one exception is the native handler
 * callback, which routes an audio output handle to NativeBridge instead of raising an event.
 */
package com.sollevan.uniplugin

import android.text.TextUtils
import com.zalmevik.hiclient.NativeBridge
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats

/**
 * The only state is the module given at construction. Every callback except onNativeHandler ends
 * in exactly one fireEvent call on it, so the event name strings written here are what that
 * module's listeners receive, and renaming one changes the event they see.
 */
class RTCEventHandler(private val rtcModule: RTCModule) : HiCloudRTCEventHandler {
    
    /**
     * Warning and error codes go into the map as the engine's enum objects themselves, not as name
     * strings as the network and device callbacks below do, so fireEvent receives a non-string
     * value under code here.
     */
    override fun onWarning(code: HiCloudRTCCode.HiCloudRTCWarningCode, msg: String) {
        rtcModule.fireEvent("warning", mapOf(
            "code" to code,
            "msg" to msg
        ))
    }

    /**
     * Same shape as onWarning: the error code enum goes in unconverted, next to the message.
     */
    override fun onError(code: HiCloudRTCCode.HiCloudRTCErrorCode, msg: String) {
        rtcModule.fireEvent("error", mapOf(
            "code" to code,
            "msg" to msg
        ))
    }

    override fun onParameterAvailable(msg: String) {
        rtcModule.fireEvent("parameterAvailable", mapOf("msg" to msg))
    }

    /**
     * elapsed is a Long here, while the first-frame callbacks below report Int values under the
     * same key name.
     */
    override fun onEnterRoom(elapsed: Long) {
        rtcModule.fireEvent("enterRoom", mapOf("elapsed" to elapsed))
    }

    override fun onExitRoom(reason: Int) {
        rtcModule.fireEvent("exitRoom", mapOf("reason" to reason))
    }

    override fun onUserJoin(userId: String) {
        rtcModule.fireEvent("userJoin", mapOf("userId" to userId))
    }

    override fun onUserOffline(userId: String, reason: Int) {
        rtcModule.fireEvent("userOffline", mapOf(
            "userId" to userId,
            "reason" to reason
        ))
    }

    override fun onRoleChanged(fromRole: Int, toRole: Int) {
        rtcModule.fireEvent("roleChanged", mapOf(
            "fromRole" to fromRole,
            "toRole" to toRole
        ))
    }

    override fun onLocalVideoAvailable(available: Boolean) {
        rtcModule.fireEvent("localVideoAvailable", mapOf("available" to available))
    }

    override fun onLocalAudioAvailable(available: Boolean) {
        rtcModule.fireEvent("localAudioAvailable", mapOf("available" to available))
    }

    override fun onLocalSubVideoAvailable(available: Boolean) {
        rtcModule.fireEvent("localSubVideoAvailable", mapOf("available" to available))
    }

    override fun onLocalSubAudioAvailable(available: Boolean) {
        rtcModule.fireEvent("localSubAudioAvailable", mapOf("available" to available))
    }

    /**
     * layers is passed through as the engine's integer, with no interpretation applied here.
     */
    override fun onUserVideoAvailable(userId: String, available: Boolean, layers: Int) {
        rtcModule.fireEvent("userVideoAvailable", mapOf(
            "userId" to userId,
            "available" to available,
            "layers" to layers
        ))
    }

    override fun onUserSubStreamVideoAvailable(userId: String, available: Boolean) {
        rtcModule.fireEvent("userSubStreamVideoAvailable", mapOf(
            "userId" to userId,
            "available" to available
        ))
    }

    override fun onUserSubStreamAudioAvailable(userId: String, available: Boolean) {
        rtcModule.fireEvent("userSubStreamAudioAvailable", mapOf(
            "userId" to userId,
            "available" to available
        ))
    }

    override fun onUserAudioAvailable(userId: String, available: Boolean) {
        rtcModule.fireEvent("userAudioAvailable", mapOf(
            "userId" to userId,
            "available" to available
        ))
    }

    override fun onUserDataAvailable(userId: String, available: Boolean) {
        rtcModule.fireEvent("userDataAvailable", mapOf(
            "userId" to userId,
            "available" to available
        ))
    }

    override fun onUserSubDataAvailable(userId: String, available: Boolean) {
        rtcModule.fireEvent("userSubDataAvailable", mapOf(
            "userId" to userId,
            "available" to available
        ))
    }

    override fun onUserPureDataAvailable(userId: String, available: Boolean) {
        rtcModule.fireEvent("userPureDataAvailable", mapOf(
            "userId" to userId,
            "available" to available
        ))
    }

    override fun onUserDefinedStreamInfo(userId: String, isMainStream: Boolean, userDefinedInfo: String) {
        rtcModule.fireEvent("userDefinedStreamInfo", mapOf(
            "userId" to userId,
            "available" to isMainStream,
            "userDefinedInfo" to userDefinedInfo
        ))
    }

    /**
     * Each AudioVolumeInfo is flattened into a two-entry map of userId and volume, keeping the
     * engine's list order. For example, users a and b at volumes 30 and 70 become [{userId=a,
     * volume=30}, {userId=b, volume=70}]. An empty list yields an empty userVolumes list, while
     * totalVolume and inspireUser are still sent.
     */
    override fun onUserAudioVolume(userVolumes: MutableList<HiCloudRTCBase.AudioVolumeInfo>, totalVolume: Int, inspireUser: String) {
        rtcModule.fireEvent("userAudioVolume", mapOf(
            "userVolumes" to userVolumes.map { volumeInfo ->
                mapOf(
                    "userId" to volumeInfo.userId,
                    "volume" to volumeInfo.volume
                )
            },
            "totalVolume" to totalVolume,
            "inspireUser" to inspireUser
        ))
    }

    /**
     * Callbacks without a payload call fireEvent with the name alone. The same pattern is used for
     * audioHowling, the connection events and the camera and mic readiness events.
     */
    override fun onLocalUserSpeaking() {
        rtcModule.fireEvent("localUserSpeaking")
    }

    /**
     * Copies nine fields from the stats object into a flat map, so the engine's stats type itself
     * is not handed on. Exposing another statistic means adding a key here.
     */
    override fun onRTCStatistics(statistics: HiCloudRTCStats) {
        rtcModule.fireEvent("RTCStatistics", mapOf(
            "upLoss" to statistics.upLoss,
            "downLoss" to statistics.downLoss,
            "appCpu" to statistics.appCpu,
            "systemCpu" to statistics.systemCpu,
            "memory" to statistics.memory,
            "rtt" to statistics.rtt,
            "receivedRate" to statistics.receivedRate,
            "sentRate" to statistics.sentRate,
            "netQuality" to statistics.netQuality
        ))
    }

    override fun onLocalVideoFrozen(mainStream: Boolean, frozen: Boolean) {
        rtcModule.fireEvent("localVideoFrozen", mapOf(
            "mainStream" to mainStream,
            "frozen" to frozen
        ))
    }

    /**
     * The NetworkQuality enum is sent as its constant name, so listeners compare text rather than
     * an ordinal or the enum object.
     */
    override fun onUserStreamStatus(userId: String, mainStream: Boolean, upDown: Boolean, quality: HiCloudRTCBase.NetworkQuality) {
        rtcModule.fireEvent("userStreamStatus", mapOf(
            "userId" to userId,
            "mainStream" to mainStream,
            "upDown" to upDown,
            "quality" to quality.name
        ))
    }

    /**
     * Uses the same flattening as the volume list: each UserStreamStatus becomes an eight-key map
     * of the main and sub stream statuses and layer values, in the engine's list order.
     */
    override fun onUserStreamsStatus(streamStatus: MutableList<HiCloudRTCBase.UserStreamStatus>) {
        rtcModule.fireEvent("userStreamsStatus", mapOf(
            "streamStatus" to streamStatus.map { status ->
                mapOf(
                    "userId" to status.userId,
                    "videoStatus" to status.videoStatus,
                    "audioStatus" to status.audioStatus,
                    "dataStatus" to status.dataStatus,
                    "subVideoStatus" to status.subVideoStatus,
                    "subAudioStatus" to status.subAudioStatus,
                    "layers" to status.layers,
                    "subLayers" to status.subLayers
                )
            }
        ))
    }

    override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
        rtcModule.fireEvent("firstLocalVideoFrame", mapOf(
            "width" to width,
            "height" to height,
            "elapsed" to elapsed
        ))
    }

    override fun onFirstLocalSubVideoFrame(width: Int, height: Int, elapsed: Int) {
        rtcModule.fireEvent("firstLocalSubVideoFrame", mapOf(
            "width" to width,
            "height" to height,
            "elapsed" to elapsed
        ))
    }

    override fun onFirstRemoteVideoFrame(userId: String, width: Int, height: Int, elapsed: Int) {
        rtcModule.fireEvent("firstRemoteVideoFrame", mapOf(
            "userId" to userId,
            "width" to width,
            "height" to height,
            "elapsed" to elapsed
        ))
    }

    override fun onFirstLocalAudioFrame(elapsed: Int) {
        rtcModule.fireEvent("firstLocalAudioFrame", mapOf("elapsed" to elapsed))
    }

    /**
     * Unlike the video first-frame callbacks, this one carries no dimensions and instead tells
     * main from sub audio through isMain.
     */
    override fun onFirstRemoteAudioFrame(userId: String, isMain: Boolean, elapsed: Int) {
        rtcModule.fireEvent("firstRemoteAudioFrame", mapOf(
            "userId" to userId,
            "isMain" to isMain,
            "elapsed" to elapsed
        ))
    }

    override fun onFirstSubStreamVideoFrame(userId: String, width: Int, height: Int, elapsed: Int) {
        rtcModule.fireEvent("firstSubStreamVideoFrame", mapOf(
            "userId" to userId,
            "width" to width,
            "height" to height,
            "elapsed" to elapsed
        ))
    }

    override fun onAudioHowling() {
        rtcModule.fireEvent("audioHowling")
    }

    override fun onAudioRecordStart(isMain: Boolean) {
        rtcModule.fireEvent("audioRecordStart", mapOf("isMain" to isMain))
    }

    override fun onAudioRecordStop(isMain: Boolean) {
        rtcModule.fireEvent("audioRecordStop", mapOf("isMain" to isMain))
    }

    // Hands the engine's native audio output handler to the native bridge
    override fun onNativeHandler(type: String, handler: Long, start: Boolean) {
        // TextUtils.equals compares by value and tolerates a null type, so any type other than
        // AudioOutput falls through with no effect. No event is fired from this callback for any
        // type.
        if (TextUtils.equals(type, "AudioOutput")) {
            // When start is true, the handle goes to NativeBridge. When start is false, output is
            // stopped without using the handle value, so the handle received on stop is ignored.
            if (start) {
                NativeBridge.setOutputHandler(handler)
            } else {
                NativeBridge.stopOutput()
            }
        }
    }

    override fun onConnectionLost() {
        rtcModule.fireEvent("connectionLost")
    }

    override fun onTryToReconnect() {
        rtcModule.fireEvent("tryToReconnect")
    }

    override fun onConnectionRecovery() {
        rtcModule.fireEvent("connectionRecovery")
    }

    /**
     * The network type is reduced to its enum name, matching how quality is sent in
     * onUserStreamStatus.
     */
    override fun onNetworkTypeChanged(type: HiCloudRTCBase.NetworkType) {
        rtcModule.fireEvent("networkTypeChanged", mapOf("type" to type.name))
    }

    override fun onCameraReady() {
        rtcModule.fireEvent("cameraReady")
    }

    override fun onMicReady() {
        rtcModule.fireEvent("micReady")
    }

    // Missing values are reported as empty strings
    override fun onDeviceChange(deviceId: String?, type: HiCloudRTCBase.DeviceType?, state: HiCloudRTCBase.DeviceState?) {
        // Each null is replaced on its own, so the map has all three keys every time. For example,
        // a known deviceId with a null state gives state as an empty string while type still
        // carries its enum name.
        rtcModule.fireEvent("deviceChange", mapOf(
            "deviceId" to (deviceId ?: ""),
            "type" to (type?.name ?: ""),
            "state" to (state?.name ?: "")
        ))
    }

    /**
     * deviceType is converted to its enum name, while deviceId and deviceName are passed as given.
     */
    override fun onAudioDeviceChanged(selectedAudioDevice: HiCloudRTCBase.AudioDeviceEx) {
        rtcModule.fireEvent("audioDeviceChanged", mapOf(
            "deviceId" to selectedAudioDevice.deviceId,
            "deviceName" to selectedAudioDevice.deviceName,
            "deviceType" to selectedAudioDevice.deviceType.name
        ))
    }

    override fun onAudioDeviceDisconnected(disconnect: HiCloudRTCBase.AudioDevice, fallback: HiCloudRTCBase.AudioDevice?) {
        // Here a missing fallback drops the key instead of sending an empty string as
        // onDeviceChange does, so listeners must check whether fallback is present. With a
        // fallback the map holds two names, otherwise only the disconnected device's name.
        rtcModule.fireEvent("audioDeviceDisconnected", 
            if (fallback != null) mapOf("disconnect" to disconnect.name, "fallback" to fallback.name)
            else mapOf("disconnect" to disconnect.name)
        )
    }

    /**
     * The mic and speaker test callbacks each forward one volume integer under the same key, so
     * the event name alone tells them apart.
     */
    override fun onTestMicVolume(volume: Int) {
        rtcModule.fireEvent("testMicVolume", mapOf("volume" to volume))
    }

    override fun onTestSpeakerVolume(volume: Int) {
        rtcModule.fireEvent("testSpeakerVolume", mapOf("volume" to volume))
    }

    /**
     * The sender, text and privacy flag are forwarded as they are; the message is not parsed or
     * checked here.
     */
    override fun onUserMessage(fromUserId: String, message: String, isPrivate: Boolean) {
        rtcModule.fireEvent("userMessage", mapOf(
            "fromUserId" to fromUserId,
            "message" to message,
            "isPrivate" to isPrivate
        ))
    }

    /**
     * Recorder start and stop share one payload shape of userId and mainStream, differing only by
     * event name.
     */
    override fun onRecorderStarted(userId: String, mainStream: Boolean) {
        rtcModule.fireEvent("recorderStarted", mapOf(
            "userId" to userId,
            "mainStream" to mainStream
        ))
    }

    override fun onRecorderStopped(userId: String, mainStream: Boolean) {
        rtcModule.fireEvent("recorderStopped", mapOf(
            "userId" to userId,
            "mainStream" to mainStream
        ))
    }

    /**
     * The ready flag is forwarded unchanged; both true and false produce an event, so listeners
     * see failures as well as success.
     */
    override fun onEffectResourceReady(ready: Boolean) {
        rtcModule.fireEvent("effectResourceReady", mapOf("ready" to ready))
    }
}
