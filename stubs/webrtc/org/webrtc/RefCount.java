// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/** Reference count of a frame buffer; the release callback runs when it reaches zero. */
class RefCount {
    private final AtomicInteger count = new AtomicInteger(1);
    private final Runnable onRelease;

    RefCount(Runnable onRelease) {
        this.onRelease = onRelease;
    }

    void retain() {
        if (count.getAndIncrement() < 1) {
            throw new IllegalStateException("retain() on a released buffer");
        }
    }

    void release() {
        int left = count.decrementAndGet();
        if (left < 0) {
            throw new IllegalStateException("release() on a released buffer");
        }
        if (left == 0 && onRelease != null) {
            onRelease.run();
        }
    }
}
