/*
 * Holds a stream's signaling and media states as two public mutable fields, both starting at IDLE,
 * read and written directly by HiCloudStreamParameters.
 */
package com.zalmevik.hirtc.android.kit;

class HiCloudStreamState {

    enum Sig {
        IDLE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    enum Media {
        IDLE,
        STREAMING,
        DISCONNECTED,
    }

    public HiCloudStreamState.Sig sigState;
    public HiCloudStreamState.Media mediaState;

    HiCloudStreamState() {
        sigState = Sig.IDLE;
        mediaState = Media.IDLE;
    }
}
