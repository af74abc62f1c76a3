/*
 * Robolectric tests of the jobs that talk to the server: announcement checks and push wakes run
 * through WorkManager, the web bundle update check, and the APK update download, permission
 * request, install and installer result. setUp runs WorkManager on a SynchronousExecutor. It also
 * starts a StandInServer over the announcements file and the temporary folder, and publishes a
 * version.json describing the built APK that the update signer signed. runWork marks a unique
 * work's constraints as met by hand, so work runs only when a test asks for it.
 */
package com.valvimex.mobile

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.util.Base64
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.valvimex.standin.StandInServer
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val prefs = app.getSharedPreferences("announcements", Context.MODE_PRIVATE)
    /**
     * A 32-character lowercase hex id; wakePolicyRules shows that an uppercased id is refused.
     */
    private val device = "0123456789abcdef0123456789abcdef"
    private val token = "T".repeat(48)
    private val id = "a".repeat(32)
    private val announcement = JSONObject().put("id", id).put("title", "Tournoi").put("body", "Inscriptions ouvertes")
        .put("expiresAt", System.currentTimeMillis() + 3_600_000)
    private lateinit var data: File
    private lateinit var server: StandInServer
    private lateinit var apk: ByteArray

    @Before
    fun setUp() {
        // SynchronousExecutor runs each job on the calling thread as soon as its constraints are
        // marked met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        data = folder.newFile().apply { writeText("[$announcement]") }
        server = StandInServer(data, folder.root)
        apk = signedByTheUpdateSigner()
        File(folder.root, "downloads").mkdirs()
        File(folder.root, "downloads/valvimex-latest.apk").writeBytes(apk)
        // Version code 53 makes the release newer than the installed build; downloadsAreChecked
        // shows that 52 reads as current.
        release(sha256(apk), 53)
    }

    @After
    fun tearDown() {
        server.close()
        // Closing the work database keeps work state from one test out of the next.
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /**
     * blocked and popup are both given, so the gate allows a check;
     * aMissingBlockedOrPopupSuppressesTheCheck shows what happens when one of them is missing.
     */
    private fun settings(system: Boolean = true) = JSONObject().put("deviceId", device).put("token", token)
        .put("system", system).put("blocked", false).put("popup", false)

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    private fun runWork(name: String) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The last WorkInfo belongs to the most recent enqueue under that name; periodic work also
        // needs its period marked as met before it runs.
        val info = work(name).last()
        driver.setAllConstraintsMet(info.id)
        if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
    }

    @Test
    fun configuringSchedulesTheCheckAndClearingCancelsIt() {
        val activity = launch().get()
        val status = activity.call("configureAnnouncements", settings())
        assertTrue(status.getBoolean("scheduled"))
        assertEquals(WorkInfo.State.ENQUEUED, work("valvimex-announcements").single().state)
        // A malformed device id is refused, and a manual check is unavailable afterwards.
        val refused = activity.call("configureAnnouncements", settings().put("deviceId", "not-a-device"))
        assertEquals(UNAVAILABLE, refused.getString("error"))
        assertEquals(UNAVAILABLE, activity.call("runAnnouncementCheck").getString("error"))
        // Clearing through notificationState cancels the scheduled unique work.
        activity.bridge("notificationState", """{"clear":true}""")
        assertEquals(WorkInfo.State.CANCELLED, work("valvimex-announcements").single().state)
        assertFalse(activity.call("announcementStatus").getBoolean("scheduled"))
    }

    @Test
    fun workerShowsAnAnnouncementOnceAndWithdrawsIt() {
        AnnouncementNotifications(app).configure(settings())
        // Nothing runs until the test driver releases the periodic check.
        runWork("valvimex-announcements")
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Tournoi", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Inscriptions ouvertes", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(id, tap.getStringExtra("valvimexAnnouncement"))
        // lastResult records each run: shown the first time, then idle when the same announcement
        // comes back, while the notification count stays at one.
        assertEquals("shown", prefs.getString("lastResult", ""))
        runWork("valvimex-announcements")
        assertEquals("idle", prefs.getString("lastResult", ""))
        assertEquals(1, shadowOf(manager).allNotifications.size)
        // Once the server no longer lists the announcement, the next run withdraws its
        // notification.
        data.writeText("[]")
        runWork("valvimex-announcements")
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        // Launches with the notification's tap intent; the page gets the announcement only after
        // it loads, with actionRequested false.
        val activity = launch(tap).get()
        assertFalse(activity.page.scripts.any { it.contains("valvimex-announcement-intent") })
        activity.loaded()
        assertTrue(activity.page.scripts.last().contains(""""id":"$id","actionRequested":false"""))
        assertTrue(activity.page.scripts.last().endsWith("window.dispatchEvent(new Event('valvimex-announcement-intent'))"))
    }

    @Test
    fun pushWakesRegisterTheInstallationAndRunOneCheckForThisDevice() {
        AnnouncementNotifications(app).configure(settings())
        val service = Robolectric.buildService(ValviMexMessagingService::class.java).create().get()
        // A new token registers the installation on the background executor, so the test polls
        // until the server has it and the registered flag is set.
        service.onNewToken("installation-1")
        waitFor { server.installation(device) == "installation-1" && FirebasePush.status(app).getBoolean("registered") }

        // A wrong type and a foreign device id are both ignored, so no wake work exists.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "other", "deviceId" to device)))
        service.onMessageReceived(RemoteMessage(mapOf("type" to FcmWakePolicy.TYPE, "deviceId" to "b".repeat(32))))
        assertTrue(work("valvimex-announcement-wake").isEmpty())
        service.onMessageReceived(RemoteMessage(mapOf("type" to FcmWakePolicy.TYPE, "deviceId" to device)))
        runWork("valvimex-announcement-wake")
        assertEquals("Tournoi", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // A finished check clears the pending wake.
        assertFalse(FirebasePush.status(app).getBoolean("pending"))

        val activity = launch().get()
        // Blocking the gate keeps the next wake pending, and no new wake work runs.
        activity.bridge("notificationState", """{"blocked":true,"popup":false}""")
        service.onMessageReceived(RemoteMessage(mapOf("type" to FcmWakePolicy.TYPE, "deviceId" to device)))
        assertTrue(FirebasePush.status(app).getBoolean("pending"))
        assertTrue(work("valvimex-announcement-wake").all { it.state.isFinished })
        // Reopening the gate lets the held wake run; the check finds nothing new and returns idle,
        // which still clears pending.
        activity.bridge("notificationState", """{"blocked":false,"popup":false}""")
        runWork("valvimex-announcement-wake")
        assertEquals("idle", prefs.getString("lastResult", ""))
        assertFalse(FirebasePush.status(app).getBoolean("pending"))
    }

    @Test
    fun wakePolicyRules() {
        // Ids must be lowercase and non-empty, even when they equal the configured one.
        assertFalse(FcmWakePolicy.belongs(FcmWakePolicy.TYPE, device.uppercase(), device.uppercase()))
        assertFalse(FcmWakePolicy.belongs(FcmWakePolicy.TYPE, "", ""))
        assertTrue(FcmWakePolicy.completed("unconfigured"))
        assertFalse(FcmWakePolicy.completed("deferred"))
        // The flags are enabled, blocked, foreground, popup and notification permission, in that
        // order; of these four cases only the first allows a check.
        assertTrue(FcmWakePolicy.mayCheck(true, false, false, true, true))
        assertFalse(FcmWakePolicy.mayCheck(true, false, true, true, true))
        assertFalse(FcmWakePolicy.mayCheck(true, true, false, false, true))
        assertFalse(FcmWakePolicy.mayCheck(true, false, false, false, false))
    }

    @Test
    fun aMissingBlockedOrPopupSuppressesTheCheck() {
        val notifications = AnnouncementNotifications(app)
        notifications.configure(settings())
        // The gate is changed one setting at a time: a gate holding only popup defers the check, a
        // check while the app is in the foreground also defers, and back in the background the
        // announcement is shown.
        notifications.gate(JSONObject().put("popup", false))
        assertEquals("deferred", notifications.check())
        notifications.foreground(true)
        notifications.gate(JSONObject().put("blocked", false))
        assertEquals("deferred", notifications.check())
        notifications.foreground(false)
        assertEquals("shown", notifications.check())
    }

    @Test
    fun anAcknowledgementTheServerRefusesWithdrawsTheNotification() {
        server.close()
        // With leaseMillis 0 the server refuses the acknowledgement, so the check defers, posts no
        // notification and keeps no announcement id as shown.
        server = StandInServer(data, folder.root, leaseMillis = 0)
        val notifications = AnnouncementNotifications(app)
        notifications.configure(settings())
        assertEquals("deferred", notifications.check())
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        assertEquals("", prefs.getString("lastShownId", ""))
    }

    private fun release(sha256: String, code: Int) = File(folder.root, "downloads/version.json").writeText(
        JSONObject().put("packageName", "com.valvimex.mobile").put("version", "2.12.4").put("versionCode", code)
            .put("bytes", apk.size).put("sha256", sha256).toString(),
    )

    private fun downloaded(updates: ApkUpdates): JSONObject {
        updates.download()
        // Polls until the download leaves its checking and downloading states.
        waitFor { updates.status().getString("state") !in setOf("checking", "downloading") }
        return updates.status()
    }

    @Test
    fun webBundleUpdatesStopAtTheSignatureAndServeTheBundle() {
        val activity = launch().get()
        val status = activity.call("updatesStatus")
        assertEquals("2.12.3", status.getString("version"))
        assertTrue(status.getBoolean("apkUpdates"))
        // Before mobile-release.json is served, the check reports the update service as
        // unavailable.
        assertEquals("Le service de mises à jour est indisponible.", activity.call("checkUpdates").getString("message"))
        val payload = """{"schema":1}""".toByteArray()
        // The bundle is signed with a freshly generated EC key over the prefix line followed by
        // the payload, and that key is not the one the app checks against, so the signature is
        // rejected.
        val other = KeyPairGenerator.getInstance("EC").genKeyPair()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(other.private)
            update("valvimex-interface-v1\n".toByteArray())
            update(payload)
            sign()
        }
        File(folder.root, "mobile-release.json").writeText(
            JSONObject().put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP)).toString(),
        )
        val checked = activity.call("checkUpdates")
        assertEquals("offline", checked.getString("state"))
        assertEquals("La signature de cette mise à jour est invalide.", checked.getString("message"))
        // Even when the page agrees to prepare, a rejected bundle leaves nothing to apply.
        activity.page.answers["cgPrepareUpdate"] = "true"
        assertEquals("Aucune mise à jour prête.", activity.call("applyUpdate").getString("error"))
        val confirmed = activity.call("confirmUpdateBoot")
        assertEquals("offline", confirmed.getString("state"))
        assertFalse(confirmed.getBoolean("canApply"))
    }

    @Test
    fun apkUpdateDownloadsIsRecoveredAsksPermissionInstallsAndTakesTheInstallerResult() {
        val activity = launch().get()
        activity.call("downloadApkUpdate")
        waitFor { activity.call("apkUpdateStatus").getString("state") == "ready" }
        assertEquals(100, activity.call("apkUpdateStatus").getInt("progress"))
        assertEquals(apk.toList(), File(app.filesDir, "apk-updates/valvimex-update.apk").readBytes().toList())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A second ApkUpdates built over the same files finds the finished download and reports it
        // as ready.
        val recovered = ApkUpdates(app, "https://game-server.example") {}
        waitFor { recovered.canInstall() }
        assertEquals("ready", recovered.status().getString("state"))

        activity.page.answers["cgPrepareNativeUpdate"] = "true"
        // Without the install permission, a user-initiated install asks for it through the
        // unknown-sources settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val asked = activity.call("installApkUpdate", JSONObject().put("userInitiated", true))
        assertEquals("permission", asked.getString("state"))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        waitFor { activity.call("apkUpdateStatus").getBoolean("canInstall") }

        activity.call("installApkUpdate", JSONObject().put("userInitiated", true))
        val preferences = app.getSharedPreferences(ApkUpdates.INSTALL_PREFERENCES, 0)
        val result = Intent(app, ApkInstallReceiver::class.java).setAction(app.packageName + ApkUpdates.INSTALL_RESULT)
        var committed: PendingIntent? = null
        // Polls for the PendingIntent that the install committed to; FLAG_NO_CREATE gives null
        // until one exists with the stored session id as request code and this intent.
        waitFor {
            val session = preferences.getInt("session", -1)
            committed = PendingIntent.getBroadcast(app, session, result, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            committed != null
        }
        val session = preferences.getInt("session", -1)
        // Sending success for the stored session makes the update current and deletes the
        // downloaded file.
        committed!!.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_SESSION_ID, session))
        waitFor { activity.call("apkUpdateStatus").getString("state") == "current" }
        assertFalse(File(app.filesDir, "apk-updates/valvimex-update.apk").exists())
    }

    @Test
    fun installerResultsReachTheReceiverForTheStoredSessionOnly() {
        val preferences = app.getSharedPreferences(ApkUpdates.INSTALL_PREFERENCES, 0)
        fun deliver(status: Int, session: Int = 7): JSONObject {
            // Each delivery first writes back token-1 and session 7, because a handled result
            // removes the token.
            preferences.edit().putString("token", "token-1").putInt("session", 7).commit()
            app.sendBroadcast(
                Intent(app, ApkInstallReceiver::class.java).setAction(app.packageName + ApkUpdates.INSTALL_RESULT).putExtra("token", "token-1")
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status),
            )
            idle()
            return JSONObject(preferences.getString("state", "{}")!!)
        }
        // A storage failure is saved as an error state with errorCode storage, and the token is
        // removed.
        assertEquals("storage", deliver(PackageInstaller.STATUS_FAILURE_STORAGE).getString("errorCode"))
        assertEquals("error", JSONObject(preferences.getString("state", "{}")!!).getString("state"))
        assertNull(preferences.getString("token", null))
        // A result for session 8 does not match the stored 7 and is ignored, so the earlier
        // storage error remains.
        assertEquals("storage", deliver(PackageInstaller.STATUS_SUCCESS, session = 8).getString("errorCode"))
    }

    @Test
    fun downloadsAreChecked() {
        // A hash that does not match the APK fails with integrity; with version code 52 the
        // release is not newer, so the state is current.
        release("0".repeat(64), 53)
        assertEquals("integrity", downloaded(ApkUpdates(app, "https://game-server.example") {}).getString("errorCode"))
        release(sha256(apk), 52)
        assertEquals("current", downloaded(ApkUpdates(app, "https://game-server.example") {}).getString("state"))
    }
}
