// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import android.opengl.EGL14;

/** An EGL context holder; without GL the context is a plain token that is shared by reference. */
public interface EglBase {
    /** An EGL context others may share. */
    interface Context {
    }

    int[] CONFIG_RGBA = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
