package com.zalmevik.hirtc.android.kit;

/**
 * Room and stream events. PUBLISH through UN_SUBSCRIBE follow actions toward publishFrom; the mute
 * events go to a device.
 */
public enum HiCloudEvent {
    /**
     * get token from upper
     */
    GET_TOKEN,
    /**
     * join room
     */
    JOIN_ROOM,
    /**
     * leave room
     */
    LEAVE_ROOM,
    /**
     * after publish from publishFrom
     */
    PUBLISH,
    /**
     * after unPublish from publishFrom
     */
    UN_PUBLISH,
    /**
     * after local subscribe remote,send subscribe to publishFrom
     */
    SUBSCRIBE,

    /**
     * after local un subscribe remote,send un subscribe to publishFrom
     */
    UN_SUBSCRIBE,
    /**
     * to device
     */
    MUTE_VIDEO,
    /**
     * to device
     */
    UN_MUTE_VIDEO,
    /**
     * to device
     */
    MUTE_AUDIO,
    /**
     * to device
     */
    UN_MUTE_AUDIO

}
