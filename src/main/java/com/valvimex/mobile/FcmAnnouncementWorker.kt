/*
 * Runs a background announcement check only when the input device id matches the one stored in
 * private preferences. It records the outcome, reports it through FirebasePush, and on any
 * exception records "network-error" and asks for a retry.
 */
package com.valvimex.mobile

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class FcmAnnouncementWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val requestedDevice = inputData.getString("deviceId") ?: return Result.success()
        val currentDevice = applicationContext.getSharedPreferences("announcements", Context.MODE_PRIVATE).getString("deviceId", "")
        // Because the type argument is the constant itself, only the id format and its match
        // decide; a mismatch ends as success, so it is not retried.
        if (!FcmWakePolicy.belongs(FcmWakePolicy.TYPE, requestedDevice, currentDevice)) return Result.success()
        val service = AnnouncementNotifications(applicationContext)
        return try {
            val result = service.check()
            service.record(result)
            FirebasePush.completed(applicationContext, requestedDevice, result)
            Result.success()
        } catch (e: Exception) {
            service.record("network-error")
            Result.retry()
        }
    }
}
