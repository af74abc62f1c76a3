/*
 * Keeps push-wake state in the "firebase-push" preferences: the installation id, whether the last
 * registration succeeded, and the device id of a wake that has not run yet. Registration reads the
 * device id, token and enabled flag from the "announcements" preferences and posts them on a
 * background thread, storing the outcome as a boolean. A received wake is saved as pending before
 * safetyChanged decides whether to enqueue the worker. completed clears it only for a finishing
 * result and a matching device, so a wake the gate refused stays stored for a later safetyChanged
 * call.
 */
package com.valvimex.mobile

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Push wakes for announcements. The installation id from the push service is registered with the
 * announcements server for the configured device; a wake for that device runs one
 * FcmAnnouncementWorker as soon as the announcement gate allows it, and stays pending until then.
 */
object FirebasePush {
    /**
     * A single thread runs the registration tasks one after another, so two refreshes never post
     * at the same time and the later result is written last.
     */
    private val NETWORK = Executors.newSingleThreadExecutor()

    private fun prefs(context: Context) = context.getSharedPreferences("firebase-push", Context.MODE_PRIVATE)

    private fun announcements(context: Context) = context.getSharedPreferences("announcements", Context.MODE_PRIVATE)

    fun start(context: Context) = refresh(context)

    fun registered(context: Context, installationId: String) {
        // Marks the new id as unregistered before refreshing, so status reports false until a post
        // succeeds; commit writes synchronously, so the background task reads the new id.
        prefs(context).edit().putString("installation", installationId).putBoolean("registered", false).commit()
        refresh(context)
    }

    /** Registers the kept installation again for the configured device, off the main thread. */
    fun refresh(context: Context) {
        // The task runs after this call returns, so it keeps the application context rather than
        // the caller's.
        val app = context.applicationContext
        NETWORK.execute {
            val settings = announcements(app)
            val installation = prefs(app).getString("installation", null)
            val deviceId = settings.getString("deviceId", "") ?: ""
            val token = settings.getString("token", "") ?: ""
            // Returns without posting when any input is missing or announcements are disabled, and
            // leaves the stored registered flag unchanged.
            if (installation == null || deviceId.isEmpty() || token.isEmpty() || !settings.getBoolean("enabled", false)) return@execute
            // Any exception from the post counts as a failed registration instead of escaping on
            // the executor thread.
            val registered = runCatching {
                AnnouncementNotifications(app).post(
                    "push",
                    JSONObject().put("deviceId", deviceId).put("token", token).put("installation", installation),
                )
            }.isSuccess
            prefs(app).edit().putBoolean("registered", registered).commit()
        }
    }

    fun receive(context: Context, type: String?, deviceId: String?) {
        // A wake of another type, or for a device other than the configured one, is dropped before
        // anything is stored.
        if (!FcmWakePolicy.belongs(type, deviceId, announcements(context).getString("deviceId", ""))) return
        // Overwrites any earlier pending wake, so only one device id is kept.
        prefs(context).edit().putString("pending", deviceId).commit()
        safetyChanged(context)
    }

    fun completed(context: Context, deviceId: String, result: String) {
        val prefs = prefs(context)
        // Keeps the pending wake when the result is not a completion, for example "deferred", or
        // when the stored wake names a different device.
        if (FcmWakePolicy.completed(result) && prefs.getString("pending", null) == deviceId) prefs.edit().remove("pending").commit()
    }

    /** Runs a pending wake once the gate that AnnouncementNotifications checks allows it. */
    fun safetyChanged(context: Context) {
        val pending = prefs(context).getString("pending", null) ?: return
        val settings = announcements(context)
        // Checks ownership again because the configured device may have changed since the wake was
        // stored.
        if (!FcmWakePolicy.belongs(FcmWakePolicy.TYPE, pending, settings.getString("deviceId", ""))) return
        // When the keys are missing, enabled reads as false and blocked as true, so an
        // unconfigured gate refuses the wake.
        val allowed = FcmWakePolicy.mayCheck(
            settings.getBoolean("enabled", false),
            settings.getBoolean("blocked", true),
            settings.getBoolean("foreground", false),
            settings.getBoolean("popup", true),
            AnnouncementNotifications(context).permission() == "granted",
        )
        if (!allowed) return
        val request = OneTimeWorkRequest.Builder(FcmAnnouncementWorker::class.java)
            .setInputData(Data.Builder().putString("deviceId", pending).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP means a wake that arrives while the same unique work is queued or running adds no
        // second job; pending stays set until completed clears it.
        WorkManager.getInstance(context).enqueueUniqueWork("valvimex-announcement-wake", ExistingWorkPolicy.KEEP, request)
    }

    /**
     * Reports only the two flags and leaves out the installation id.
     */
    fun status(context: Context): JSONObject = JSONObject()
        .put("registered", prefs(context).getBoolean("registered", false))
        .put("pending", prefs(context).contains("pending"))
}
