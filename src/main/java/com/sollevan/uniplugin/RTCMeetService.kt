/*
 * Runs an ongoing meeting as an Android foreground service, driven only by intent actions. The
 * start action creates a notification channel and a notification that reopens the app's entry
 * activity. The stop action removes the notification and ends the service. Title and content are
 * read from mutable companion fields when the notification is built, so they must be set before
 * the start intent is sent.
 */
package com.sollevan.uniplugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.dcloud.PandoraEntryActivity

class RTCMeetService : Service() {
    companion object {
        const val ACTION_START_FOREGROUND = "com.sollevan.uniplugin.meet.START_FOREGROUND"
        const val ACTION_STOP_FOREGROUND = "com.sollevan.uniplugin.meet.STOP_FOREGROUND"

        private const val ONGOING_NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "rtc_meet_channel"
        private const val CHANNEL_NAME = "会议服务"
        /**
         * Changing this after start does not update a notification already shown.
         */
        var title = "会议"
        var content = "会议中"
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntent(intent)
        // If the system kills the process, the service is not recreated, so the notification is
        // not restored until a new start intent arrives.
        return START_NOT_STICKY
    }

    private fun startForegroundService() {
        createNotificationChannel()
        val context: Context = this
        val notificationIntent = Intent(context, PandoraEntryActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification: Notification = Notification.Builder(context, CHANNEL_ID)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(getDrawableResId("icon"))
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pendingIntent)
            .build()

        startForeground(ONGOING_NOTIFICATION_ID, notification)
    }

    private fun getDrawableResId(name: String): Int {
        // This returns 0 when this package has no drawable named "icon".
        return resources.getIdentifier(name, "drawable", packageName)
    }

    private fun createNotificationChannel() {
        val channel =
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        val notificationManager = getSystemService(NotificationManager::class.java)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(1000, 500, 1000)
        // This runs on every start. Re-creating an existing channel ID keeps its current
        // importance and vibration settings.
        notificationManager.createNotificationChannel(channel)
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent or any other action does nothing.
        when (intent?.action) {
            ACTION_START_FOREGROUND -> startForegroundService()
            ACTION_STOP_FOREGROUND -> {
                // Passing true also removes the notification.
                stopForeground(true)
                stopSelf()
            }
        }
    }
}
