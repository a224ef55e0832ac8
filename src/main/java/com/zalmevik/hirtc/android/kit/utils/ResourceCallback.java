package com.zalmevik.hirtc.android.kit.utils;

/**
 * false is reported both when the asset is missing and when extraction fails.
 */
public interface ResourceCallback {

    /**
     * 资源是否准备好
     * @param isReady 是否准备好
     */
    void onResourceReady(boolean isReady);
}
