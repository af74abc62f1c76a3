/*
 * Each start creates the low-importance channel and builds an ongoing notification with one mute
 * action, then promotes the service to the foreground under a fixed notification id, so a repeated
 * start replaces that same notification. The action is a broadcast limited to this package. The
 * service keeps no state of its own and refuses binding.
 */
package com.valvimex.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps the page's voice capture alive as a foreground microphone service while MainActivity
 * reports capture. Its notification's action sends MUTE_VOICE inside the app, which MainActivity
 * turns into the page's mute.
 */
class VoiceContinuityService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does no harm, so this runs on every start.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Micro pendant la partie", NotificationManager.IMPORTANCE_LOW))
        // The fixed request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent
        // across starts; it is immutable because nothing adds extras to it.
        val mute = PendingIntent.getBroadcast(
            this,
            0,
            Intent("$packageName.MUTE_VOICE").setPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_voice)
            .setContentTitle("Micro actif")
            .setContentText("Le micro reste ouvert pour la partie en cours.")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Couper le micro", mute).build())
            .build()
        // From Android 10 the service is started with the microphone foreground type; earlier
        // releases use the overload without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "valvimex-voice"
        private const val NOTIFICATION_ID = 8602
    }
}
