/*
 * Runs one announcement check per WorkManager period and records its result; any exception records
 * "network-error" and requests a retry.
 */
package com.valvimex.mobile

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AnnouncementWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  override fun doWork(): Result {
    val service = AnnouncementNotifications(applicationContext)
    // Read before check, so completed receives the device id in effect at the start.
    val deviceId = applicationContext.getSharedPreferences("announcements", Context.MODE_PRIVATE).getString("deviceId", "") ?: ""
    return try {
      val result = service.check()
      service.record(result)
      FirebasePush.completed(applicationContext, deviceId, result)
      FirebasePush.refresh(applicationContext)
      FirebasePush.safetyChanged(applicationContext)
      Result.success()
    } catch (e: Exception) {
      service.record("network-error")
      Result.retry()
    }
  }
}
