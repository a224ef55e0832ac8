/*
 * Callback that gets true or false after each attempt to start the effect handler.
 */
package com.zalmevik.hirtc.android.kit.effect;

public interface EffectCallback {
    void onStatus(boolean success);
}
