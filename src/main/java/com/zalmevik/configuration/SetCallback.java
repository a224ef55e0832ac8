/*
 * Reports, for one configuration key, whether setting its value succeeded.
 */
package com.zalmevik.configuration;

public interface SetCallback {
    public void onSetResult(String key, boolean result);
}
