/*
 * Runs a foreground service that turns on screen capture in the RTC engine and passes projection
 * events to the JS side. onStartCommand first posts an ongoing notification through
 * startForegroundService. If the start intent carries a "data" extra, the service hands it,
 * together with the shared mediaCallback, to one of two interfaces. It uses the multi-stream
 * interface when RTCModule.v2Tag is set and the plain engine otherwise, then reports a "start"
 * event. Every event, including that start report, goes through RTCModule.mediaProjectionCallback,
 * so events reach JS only while that callback is set.
 */
package com.sollevan.uniplugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.IBinder
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2
import io.dcloud.PandoraEntryActivity

class ScreenCaptureService : Service() {

    companion object {
        private const val CHANNEL_ID = "screen_capture_channel"
        private const val CHANNEL_NAME = "Screen Capture"
        private const val ONGOING_NOTIFICATION_ID = 1
    }

    /**
     * Lazy, so one callback object is built and reused for every capture this service starts; each
     * event goes out as a map whose "type" key tells the JS side which case fired, and
     * invokeAndKeepAlive lets the same JS callback be fired repeatedly.
     */
    private val mediaCallback by lazy {
        object : MediaProjection.Callback() {
            override fun onStop() {
                RTCModule.mediaProjectionCallback?.invokeAndKeepAlive(mapOf("type" to "stop"))
            }

            override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
                RTCModule.mediaProjectionCallback?.invokeAndKeepAlive(
                    mapOf("type" to "visibilityChanged", "isVisible" to isVisible)
                )
            }

            override fun onCapturedContentResize(width: Int, height: Int) {
                RTCModule.mediaProjectionCallback?.invokeAndKeepAlive(
                    mapOf("type" to "contentResize", "width" to width, "height" to height)
                )
            }
        }
    }


    private fun getHiCloudService(): IHiCloudRTCEngine {
        //获取IHiCloudRTCEngine实例
        return IHiCloudRTCEngine.sharedInstance(this)
    }

    private fun getHiCloudServiceV2(): IHiCloudRTCEngineV2 {
        //获取IHiCloudRTCEngineV2实例
        return this.getHiCloudService().getMultiStreamControlInterface()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // 服务不支持绑定，返回null
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 在这里处理服务的启动逻辑
        startForegroundService()
        intent!!.extras?.let {
            if (it.containsKey("data")) {
                // A non-null v2Tag picks the multi-stream path, which files the capture under that
                // tag; otherwise the single-stream engine is used.
                if (RTCModule.v2Tag != null) {
                    getHiCloudServiceV2()
                        .enableMediaProjectionCapture(it.getParcelable("data"), 1, RTCModule.v2Tag!!, mediaCallback)
                }else{
                    getHiCloudService().enableMediaProjectionCapture(it.getParcelable("data"), 1, mediaCallback)
                }
                // Sent after whichever enable call was taken returns.
                RTCModule.mediaProjectionCallback?.invokeAndKeepAlive(
                    mapOf("type" to "start")
                )
            }
        }

        // START_NOT_STICKY 表示服务被系统杀死后不会自动重建
        return START_NOT_STICKY
    }

    private fun startForegroundService() {
        // 创建前台服务的通知
        createNotificationChannel()

        val notificationIntent = Intent(this, PandoraEntryActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification: Notification =
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("录制中")
                .setContentText("录制中")
                .setContentIntent(pendingIntent)
                .build()

        // 启动前台服务
        startForeground(ONGOING_NOTIFICATION_ID, notification)
    }

    /**
     * Creating a channel whose ID already exists does not fail, so this can run on every start
     * command.
     */
    private fun createNotificationChannel() {
        // 创建通知渠道
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        )

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }
}
