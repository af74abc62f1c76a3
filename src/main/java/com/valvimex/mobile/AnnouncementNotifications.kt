/*
 * Shows server-issued announcements as system notifications on a single channel and a single
 * notification id, keeping all of its state in one SharedPreferences file. configure validates and
 * stores the device id and token, applies the gate flags, and schedules or cancels a 15-minute
 * periodic worker. gate and foreground update the blocking flags and remove the visible
 * notification when blocked. check, run by that worker or by checkForQa, reports state,
 * revalidates the last shown announcement, claims a delivery, confirms it is still valid, and
 * rechecks every condition under LOCK before notifying and acknowledging the lease.
 */
package com.valvimex.mobile

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class AnnouncementNotifications(private val context: Context) {
  private val prefs = context.getSharedPreferences("announcements", Context.MODE_PRIVATE)
  private val manager = context.getSystemService(NotificationManager::class.java)

  /**
   * Runs on every construction, including each worker run; re-creating an existing channel only
   * refreshes its name and description and keeps any importance the user changed.
   */
  init {
    val channel = NotificationChannel(CHANNEL, "Annonces Check Games", NotificationManager.IMPORTANCE_DEFAULT)
    channel.description = "Annonces publiées par l’équipe, en dehors des parties."
    manager.createNotificationChannel(channel)
  }

  /**
   * Returns "granted", "denied" or "default"; on API 33+ without the runtime permission it is
   * "default" until asked() has been called. A missing channel counts as not blocked.
   */
  fun permission(): String {
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return if (prefs.getBoolean("permissionAsked", false)) "denied" else "default"
    }
    val enabled = manager.areNotificationsEnabled()
    val channel = manager.getNotificationChannel(CHANNEL)
    return if (!enabled || channel?.importance == NotificationManager.IMPORTANCE_NONE) "denied" else "granted"
  }

  /**
   * scheduled mirrors the stored flag rather than WorkManager's real state, and the interval of 15
   * matches the period configure requests.
   */
  fun status() = JSONObject()
    .put("permission", permission())
    .put("scheduled", prefs.getBoolean("enabled", false))
    .put("minimumIntervalMinutes", 15)
    .put("lastResult", prefs.getString("lastResult", ""))
    .put("activeCount", manager.activeNotifications.count { it.notification.channelId == CHANNEL })
    .put("lastShownId", prefs.getString("lastShownId", ""))
    .put("firebase", FirebasePush.status(context))

  fun asked() = prefs.edit().putBoolean("permissionAsked", true).apply()

  /**
   * blocked and popup default to true when absent, so an input without them blocks. Only clear or
   * an explicit system=false disables scheduling; an absent system leaves it unchanged.
   */
  fun gate(input: JSONObject) {
    synchronized(LOCK) {
      // commit() writes synchronously, so a check taking LOCK next already sees the new flags.
      prefs.edit().putBoolean("blocked", input.optBoolean("blocked", true)).putBoolean("popup", input.optBoolean("popup", true)).commit()
      if (input.optBoolean("clear") || (input.has("system") && !input.optBoolean("system"))) {
        prefs.edit().putBoolean("enabled", false).commit()
        WorkManager.getInstance(context).cancelUniqueWork("valvimex-announcements")
        manager.cancel(NOTIFICATION_ID)
      }
      if (input.optBoolean("blocked", true)) manager.cancel(NOTIFICATION_ID)
    }
    FirebasePush.safetyChanged(context)
  }

  fun foreground(value: Boolean) {
    synchronized(LOCK) {
      prefs.edit().putBoolean("foreground", value).commit()
      // Coming to the foreground while blocked removes a notification that is already visible.
      if (value && prefs.getBoolean("blocked", true)) manager.cancel(NOTIFICATION_ID)
    }
    FirebasePush.safetyChanged(context)
  }

  /**
   * Both require calls throw IllegalArgumentException before any state changes. The device id must
   * be exactly 32 lowercase hex characters, and the token must be 40 to 60 characters from
   * letters, digits, underscore and hyphen.
   */
  fun configure(input: JSONObject): JSONObject {
    val deviceId = input.optString("deviceId")
    val token = input.optString("token")
    require(Regex("[a-f0-9]{32}").matches(deviceId))
    require(Regex("[A-Za-z0-9_-]{40,60}").matches(token))
    synchronized(LOCK) {
      // A different device id removes the notification shown for the previous one.
      if (prefs.getString("deviceId", "") != deviceId) manager.cancel(NOTIFICATION_ID)
      prefs.edit()
        .putString("deviceId", deviceId)
        .putString("token", token)
        .putBoolean("enabled", input.optBoolean("system") && permission() == "granted")
        .commit()
      // gate takes LOCK again while it is already held; JVM monitors are reentrant, so this does
      // not deadlock. gate may turn enabled back off.
      gate(input)
    }
    val work = WorkManager.getInstance(context)
    // Read after gate so a clear or system=false from gate wins.
    if (prefs.getBoolean("enabled", false)) {
      val request = PeriodicWorkRequest.Builder(AnnouncementWorker::class.java, 15, TimeUnit.MINUTES)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .addTag("valvimex-announcements")
        .build()
      // KEEP leaves an existing schedule untouched, so repeated configure calls do not restart its
      // period.
      work.enqueueUniquePeriodicWork("valvimex-announcements", ExistingPeriodicWorkPolicy.KEEP, request)
    } else {
      work.cancelUniqueWork("valvimex-announcements")
      manager.cancel(NOTIFICATION_ID)
    }
    FirebasePush.refresh(context)
    FirebasePush.safetyChanged(context)
    return status()
  }

  /**
   * Any connect or read timeout after 12 s, any non-200 status, including a 3xx since redirects
   * are not followed, and any malformed JSON all throw out to the caller.
   */
  internal fun post(path: String, input: JSONObject): JSONObject {
    val origin = URL("https://announcements.example")
    require(origin.protocol == "https")
    val url = URL("${origin.toString().trimEnd('/')}/v1/notifications/$path")
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 12000
    connection.readTimeout = 12000
    connection.instanceFollowRedirects = false
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Cache-Control", "no-store")
    try {
      // Kotlin's toByteArray() encodes as UTF-8.
      connection.outputStream.use { it.write(input.toString().toByteArray()) }
      require(connection.responseCode == 200)
      val text = connection.inputStream.bufferedReader().use { it.readText() }
      // Responses of 32000 bytes or more are rejected
      require(text.toByteArray().size < 32000)
      return JSONObject(text)
    } finally {
      connection.disconnect()
    }
  }

  private fun inForeground(): Boolean {
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    // Both the flag set by foreground() and the process importance must agree; lower importance
    // values are more important, so <= accepts foreground or higher.
    return prefs.getBoolean("foreground", false) && info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /**
   * Example: enabled, unblocked and granted, but in the foreground with popup true, gives false
   * and check returns "deferred".
   */
  private fun allowed() = prefs.getBoolean("enabled", false)
    && !prefs.getBoolean("blocked", true)
    && (!inForeground() || !prefs.getBoolean("popup", true))
    && permission() == "granted"

  /**
   * Returns "deferred", "unconfigured", "idle" or "shown"; network and JSON failures propagate as
   * exceptions. The network calls run outside LOCK, so state may change between them.
   */
  fun check(): String {
    synchronized(LOCK) {
      if (!allowed()) return "deferred"
    }
    val deviceId = prefs.getString("deviceId", "") ?: ""
    val token = prefs.getString("token", "") ?: ""
    if (deviceId.isEmpty() || token.isEmpty()) return "unconfigured"
    // Only a failure of this call matters, since the response is ignored.
    post("state", JSONObject().put("deviceId", deviceId).put("token", token).put("blocked", prefs.getBoolean("blocked", true)).put("foreground", inForeground()))
    val active = prefs.getString("lastShownId", "") ?: ""
    if (active.isNotEmpty()) {
      val valid = post("validity", JSONObject().put("deviceId", deviceId).put("token", token).put("ids", JSONArray().put(active)))
      // The server no longer lists the last shown id as valid, so its notification is removed.
      if (valid.getJSONArray("valid").length() == 0) clear(active)
    }
    val claim = post("claim", JSONObject().put("deviceId", deviceId).put("token", token).put("channel", "system"))
    // Without a delivery no lease exists, so nothing is acknowledged.
    val delivery = claim.optJSONObject("delivery") ?: return "idle"
    val lease = delivery.getString("lease")
    val item = delivery.getJSONObject("announcement")
    var shown = false
    val valid = post("validity", JSONObject().put("deviceId", deviceId).put("token", token).put("ids", JSONArray().put(item.getString("id"))))
    val array = valid.getJSONArray("valid")
    // Only an exact id match in the returned list counts as valid.
    for (index in 0 until array.length()) {
      if (array.optString(index) == item.getString("id")) {
        // Re-check the state under the lock, since it may have changed during the network calls
        synchronized(LOCK) {
          // Also requires the same device and token as at the start, and an expiresAt in epoch
          // milliseconds that is still in the future.
          shown = allowed() &&
            prefs.getString("deviceId", "") == deviceId &&
            prefs.getString("token", "") == token &&
            item.getLong("expiresAt") > System.currentTimeMillis()
          if (shown) {
            val open = Intent(context, MainActivity::class.java)
              .putExtra("valvimexAnnouncement", item.getString("id"))
              .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Request codes 41 and 42 keep the tap and action PendingIntents distinct;
            // FLAG_UPDATE_CURRENT puts the newest extras into an existing one.
            val content = PendingIntent.getActivity(context, 41, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val builder = Notification.Builder(context, CHANNEL)
              .setSmallIcon(R.drawable.ic_notification)
              .setContentTitle(item.getString("title"))
              .setContentText(item.getString("body").take(250))
              .setStyle(Notification.BigTextStyle().bigText(item.getString("body").take(4000)))
              .setContentIntent(content)
              .setAutoCancel(true)
              .setTimeoutAfter((item.getLong("expiresAt") - System.currentTimeMillis()).coerceAtLeast(1))
            item.optJSONObject("action")?.let { action ->
              if (action.optString("label").isNotBlank() && action.optString("target").length in 1..2000) {
                val jump = Intent(context, MainActivity::class.java)
                  .putExtra("valvimexAnnouncement", item.getString("id"))
                  .putExtra("valvimexAnnouncementAction", action.toString())
                  .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val jumpIntent = PendingIntent.getActivity(context, 42, jump, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                builder.addAction(Notification.Action.Builder(null, action.optString("label").take(60), jumpIntent).build())
              }
            }
            // The fixed id makes a new announcement replace the previous one.
            manager.notify(NOTIFICATION_ID, builder.build())
            prefs.edit().putString("lastShownId", item.getString("id")).apply()
          }
        }
        val acknowledged = post("ack", JSONObject().put("lease", lease).put("outcome", if (shown) "shown" else "deferred")).optBoolean("accepted")
        // A shown notification whose lease the server did not accept is removed again.
        if (shown && !acknowledged) clear(item.getString("id"))
        return if (shown && acknowledged) "shown" else "deferred"
      }
    }
    // The claimed id was not confirmed valid, so the lease is released as deferred.
    post("ack", JSONObject().put("lease", lease).put("outcome", "deferred"))
    return "idle"
  }

  /**
   * Cancels only when id is the last shown one, so stale ids do nothing.
   */
  fun clear(id: String) {
    synchronized(LOCK) {
      if (prefs.getString("lastShownId", "") == id) {
        manager.cancel(NOTIFICATION_ID)
        prefs.edit().remove("lastShownId").apply()
      }
    }
  }

  fun record(value: String) = prefs.edit().putString("lastResult", value).putLong("lastCheck", System.currentTimeMillis()).apply()

  fun checkForQa(callback: (JSONObject) -> Unit) {
    QA_EXECUTOR.execute {
      // runCatching catches every Throwable and maps it to "network-error". The single-thread
      // executor runs QA checks one at a time, and the callback runs on that executor thread.
      val result = runCatching { check() }.getOrDefault("network-error")
      record(result)
      callback(status().put("result", result))
    }
  }

  companion object {
    private const val CHANNEL = "valvimex-announcements"
    private const val NOTIFICATION_ID = 8601
    /**
     * Shared by every instance in the process, including the one each worker run creates.
     */
    private val LOCK = Any()
    private val QA_EXECUTOR = Executors.newSingleThreadExecutor()
  }
}
