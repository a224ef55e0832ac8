/*
 * Implements uni-app application lifecycle hooks for the plugin; both callbacks have empty bodies.
 */
package com.sollevan.uniplugin

import android.app.Application

import io.dcloud.feature.uniapp.UniAppHookProxy

/**
 * RTC 模块钩子代理
 */
class RTCProxy : UniAppHookProxy {
    override fun onCreate(app: Application?) {
    }

    override fun onSubProcessCreate(app: Application?) {
    }
}
