/*
 * Turns the RTC SDK's V2 callbacks into named events on RTCModule. Each override builds a map of
 * plain values with string keys and passes it, with an event name, to module.fireEvent. Enum
 * values are sent as their name strings, and nullable strings are replaced by empty strings, so
 * those fields never reach listeners as null. Many event names end in "2", and many payloads carry
 * a constant "v2" flag that listeners can test. parseMultiStatus is the only shared helper, used
 * by the multi-stream status callback and the remote-stream-add callback; the handler keeps no
 * state beyond the module reference.
 */
package com.sollevan.uniplugin

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandlerV2

/**
 * RTC 事件处理器 V2
 * 将 SDK 事件转发到 RTCModule
 */
class RTCModuleEventHandler(private val module: RTCModule) : HiCloudRTCEventHandlerV2 {

    // ==================== 基础事件 ====================

    override fun onConnectionLost() {
        // No payload map is passed here, only the event name; onConnectionRecovery below works the
        // same way.
        module.fireEvent("connectionLost")
    }

    override fun onConnectionRecovery() {
        module.fireEvent("connectionRecovery")
    }

    override fun onNetworkTypeChanged(type: HiCloudRTCBase.NetworkType) {
        // The network type is sent as its enum constant's name string, not as the enum object.
        module.fireEvent("networkTypeChanged", mapOf("type" to type.name))
    }

    override fun onWarning(code: HiCloudRTCCode.HiCloudRTCWarningCode, msg: String) {
        // Unlike the other enum fields in this class, the warning code goes into the map as the
        // enum object itself, not its name.
        module.fireEvent("warning", mapOf(
            "code" to code,
            "msg" to msg
        ))
    }

    override fun onError(code: HiCloudRTCCode.HiCloudRTCErrorCode, msg: String) {
        // As with warnings, the error code is passed as the enum object, and msg is forwarded
        // unchanged.
        module.fireEvent("error", mapOf(
            "code" to code,
            "msg" to msg
        ))
    }

    override fun onParameterAvailable(msg: String) {
        // The SDK's message text is forwarded as is under "msg", with no parsing.
        module.fireEvent("parameterAvailable", mapOf("msg" to msg))
    }

    // ==================== 设备事件 ====================

    override fun onDeviceChange(deviceId: String?, type: HiCloudRTCBase.DeviceType?, state: HiCloudRTCBase.DeviceState?) {
        // All three arguments may be null; each null becomes "", so a missing device id looks the
        // same to listeners as an empty one.
        module.fireEvent("deviceChange", mapOf(
            "deviceId" to (deviceId ?: ""),
            "type" to (type?.name ?: ""),
            "state" to (state?.name ?: "")
        ))
    }

    // ==================== 消息事件 ====================

    override fun onUserMessage(fromUserId: String, message: String, isPrivate: Boolean) {
        // All three arguments are non-null in this signature, so they pass through without
        // defaults.
        module.fireEvent("userMessage", mapOf(
            "fromUserId" to fromUserId,
            "message" to message,
            "isPrivate" to isPrivate
        ))
    }

    // ==================== 房间事件 ====================

    override fun onEnterRoom(elapsed: Long) {
        // Room events use the "2" suffix on their names but carry no "v2" flag.
        module.fireEvent("enterRoom2", mapOf("elapsed" to elapsed))
    }

    override fun onExitRoom(reason: Int) {
        module.fireEvent("exitRoom2", mapOf("reason" to reason))
    }

    override fun onUserJoin(userId: String) {
        module.fireEvent("userJoin2", mapOf("userId" to userId))
    }

    override fun onUserOffline(userId: String, reason: Int) {
        module.fireEvent("userOffline2", mapOf("userId" to userId, "reason" to reason))
    }

    // ==================== 流发布订阅事件 ====================

    override fun onPublish(tag: String?) {
        // A null tag becomes "", the same rule the other publish and subscribe events below
        // follow.
        module.fireEvent("publish", mapOf("tag" to (tag ?: "")))
    }

    override fun onUnPublish(tag: String?) {
        module.fireEvent("unPublish", mapOf("tag" to (tag ?: "")))
    }

    override fun onSubscribe(userId: String?, remoteTag: String?) {
        module.fireEvent("subscribe", mapOf("userId" to (userId ?: ""), "remoteTag" to (remoteTag ?: "")))
    }

    override fun onUnSubscribe(userId: String?, remoteTag: String?) {
        module.fireEvent("unSubscribe", mapOf("userId" to (userId ?: ""), "remoteTag" to (remoteTag ?: "")))
    }

    // ==================== 媒体可用事件 ====================

    override fun onLocalVideoAvailable(available: Boolean, tag: String?) {
        // "v2" is always the constant true; no argument sets it.
        module.fireEvent("localVideoAvailable2", mapOf(
            "v2" to true,
            "available" to available,
            "tag" to (tag ?: "")
        ))
    }

    override fun onLocalAudioAvailable(available: Boolean, tag: String?) {
        module.fireEvent("localAudioAvailable2", mapOf(
            "v2" to true,
            "available" to available,
            "tag" to (tag ?: "")
        ))
    }

    override fun onUserVideoAvailable(userId: String, tag: String, available: Boolean, layers: Int) {
        // layers is forwarded as the raw Int from the SDK, with no conversion.
        module.fireEvent("userVideoAvailable2", mapOf(
            "v2" to true,
            "userId" to userId,
            "tag" to tag,
            "available" to available,
            "layers" to layers
        ))
    }

    override fun onUserAudioAvailable(userId: String, tag: String, available: Boolean) {
        module.fireEvent("userAudioAvailable2", mapOf(
            "v2" to true,
            "userId" to userId,
            "tag" to tag,
            "available" to available
        ))
    }

    // ==================== 音频事件 ====================

    override fun onUserAudioVolume(userVolumes: MutableList<HiCloudRTCBase.AudioVolumeInfo>, totalVolume: Int, inspireUser: String, tag: String) {
        // Each AudioVolumeInfo is reduced to a map with two entries. An empty list gives an empty
        // "userVolumes" list, and the event still fires.
        val volumes = userVolumes.map { info ->
            mapOf(
                "userId" to info.userId,
                "volume" to info.volume
            )
        }
        module.fireEvent("userAudioVolume2", mapOf(
            "userVolumes" to volumes,
            "totalVolume" to totalVolume,
            "inspireUser" to inspireUser,
            "tag" to tag
        ))
    }

    override fun onAudioDeviceChanged(selectedAudioDevice: HiCloudRTCBase.AudioDeviceEx) {
        // The selected device's type is sent by its enum name, while its id and name are passed
        // through unchanged.
        module.fireEvent("audioDeviceChanged2", mapOf(
            "deviceId" to selectedAudioDevice.deviceId,
            "deviceName" to selectedAudioDevice.deviceName,
            "deviceType" to selectedAudioDevice.deviceType.name
        ))
    }

    override fun onAudioDeviceDisconnected(disconnect: HiCloudRTCBase.AudioDevice, fallback: HiCloudRTCBase.AudioDevice?) {
        // When fallback is null, the "fallback" key is left out of the map instead of being set to
        // "", so listeners must check whether the key is present. For example, a disconnect with
        // no fallback sends only "disconnect".
        module.fireEvent("audioDeviceDisconnected2", if (fallback != null) {
            mapOf(
                "disconnect" to disconnect.name,
                "fallback" to fallback.name
            )
        } else {
            mapOf(
                "disconnect" to disconnect.name
            )
        })
    }

    // ==================== 数据流事件 ====================

    override fun onUserDataAvailable(userId: String, tag: String, available: Boolean) {
        module.fireEvent("userDataAvailable2", mapOf(
            "v2" to true,
            "userId" to userId,
            "tag" to tag,
            "available" to available
        ))
    }

    override fun onUserPureDataAvailable(userId: String, tag: String, available: Boolean) {
        module.fireEvent("userPureDataAvailable2", mapOf(
            "v2" to true,
            "userId" to userId,
            "tag" to tag,
            "available" to available
        ))
    }

    override fun onUserDefinedStreamInfo(userId: String, tag: String, userDefinedInfo: String) {
        module.fireEvent("userDefinedStreamInfo2", mapOf(
            "v2" to true,
            "userId" to userId,
            "tag" to tag,
            "userDefinedInfo" to userDefinedInfo
        ))
    }

    override fun onUserStreamStatus(userId: String, tag: String, upDown: Boolean, quality: HiCloudRTCBase.NetworkQuality) {
        // quality is sent as its enum name, and upDown is sent as the raw Boolean.
        module.fireEvent("userStreamStatus2", mapOf(
            "v2" to true,
            "userId" to userId,
            "tag" to tag,
            "upDown" to upDown,
            "quality" to quality.name
        ))
    }

    override fun onUserStreamsStatus(multiStreamStatus: MutableList<HiCloudRTCBase.UserMultiStreamStatus>) {
        // Builds a two-level structure: one map per user, each holding a list of per-stream maps
        // made by parseMultiStatus. An empty input list still fires the event, with an empty
        // "streamStatus".
        val streamStatuses = multiStreamStatus.map { status ->
            mapOf(
                "userId" to status.userId,
                "multiStreamStatusList" to status.multiStreamStatusList.map { multiStatus ->
                    parseMultiStatus(multiStatus)
                }
            )
        }
        module.fireEvent("userStreamsStatus2", mapOf(
            "streamStatus" to streamStatuses
        ))
    }

    /**
     * Flattens one stream status into plain values for fireEvent. type becomes its enum name, and
     * each video layer becomes a map with its index and its minimum and maximum bitrate. An empty
     * layer list gives an empty list.
     */
    private fun parseMultiStatus(multiStatus: HiCloudRTCBase.MultiStreamStatus): Map<String, Any> {
        return mapOf(
            "tag" to multiStatus.tag,
            "info" to multiStatus.info,
            "type" to multiStatus.type.name,
            "layersIndex" to multiStatus.layersIndex,
            "videoEnable" to multiStatus.videoEnable,
            "audioEnable" to multiStatus.audioEnable,
            "muteVideo" to multiStatus.muteVideo,
            "muteAudio" to multiStatus.muteAudio,
            "dataStatus" to multiStatus.dataStatus,
            "videoLayers" to multiStatus.videoLayers.map { layer ->
                mapOf(
                    "layerIndex" to layer.layerIndex,
                    "minBitrate" to layer.minBitrate,
                    "maxBitrate" to layer.maxBitrate
                )
            }
        )
    }

    override fun onRemoteStreamsAdd(userId: String?, streamStatus: HiCloudRTCBase.MultiStreamStatus?) {
        // If streamStatus is null, the tag falls back to "" and the event still fires.
        val tag = streamStatus?.tag ?: ""
        // A null status gives an empty map, so "streamStatus" is always a map. When the status is
        // present, its tag appears both here at the top level and inside this map.
        val statusMap = streamStatus?.let { parseMultiStatus(it) } ?: emptyMap<String, Any>()
        module.fireEvent("remoteStreamsAdd", mapOf(
            "v2" to true,
            "userId" to (userId ?: ""),
            "tag" to tag,
            "streamStatus" to statusMap
        ))
    }

    override fun onRemoteStreamsRemove(userId: String?, tag: String?) {
        // Removal carries only the user id and the tag, with no status map, unlike
        // onRemoteStreamsAdd.
        module.fireEvent("remoteStreamsRemove", mapOf(
            "v2" to true,
            "userId" to (userId ?: ""),
            "tag" to (tag ?: "")
        ))
    }

    override fun onFirstLocalVideoFrame(tag: String?, width: Int, height: Int, elapsed: Int) {
        // First-frame events carry the "2" suffix but no "v2" flag; only the tag is defaulted, and
        // the numeric arguments pass through unchanged.
        module.fireEvent("firstLocalVideoFrame2", mapOf(
            "tag" to (tag ?: ""),
            "width" to width,
            "height" to height,
            "elapsed" to elapsed
        ))
    }

    override fun onFirstRemoteVideoFrame(userId: String?, tag: String?, width: Int, height: Int, elapsed: Int) {
        module.fireEvent("firstRemoteVideoFrame2", mapOf(
            "userId" to (userId ?: ""),
            "tag" to (tag ?: ""),
            "width" to width,
            "height" to height,
            "elapsed" to elapsed
        ))
    }

    override fun onFirstRemoteAudioFrame(userId: String?, tag: String?, elapsed: Int) {
        // Unlike the video first-frame event, this payload has no width or height.
        module.fireEvent("firstRemoteAudioFrame2", mapOf(
            "userId" to (userId ?: ""),
            "tag" to (tag ?: ""),
            "elapsed" to elapsed
        ))
    }
}
