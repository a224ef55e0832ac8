/*
 * Holds four mutable long fields of local audio speaking and mute timing, with no behavior.
 */
package com.zalmevik.hirtc.android.kit;

class LocalAudioInfo {

    public long audioSpeakStartTime;
    public long audioMuteStartTime;
    public long audioSpeakingTime;
    public long audioUpdateTime;

}
