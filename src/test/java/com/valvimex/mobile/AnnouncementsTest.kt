package com.valvimex.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.valvimex.standin.StandInServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AnnouncementsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val prefs = app.getSharedPreferences("announcements", Context.MODE_PRIVATE)
    private val device = "0123456789abcdef0123456789abcdef"
    private val token = "T".repeat(48)
    private val id = "a".repeat(32)
    private val announcement = JSONObject().put("id", id).put("title", "Tournoi").put("body", "Inscriptions ouvertes")
        .put("expiresAt", System.currentTimeMillis() + 3_600_000)
    private lateinit var data: File
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        data = folder.newFile().apply { writeText("[$announcement]") }
        server = StandInServer(data, folder.root)
    }

    @After
    fun tearDown() {
        server.close()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    private fun settings(system: Boolean = true) = JSONObject().put("deviceId", device).put("token", token)
        .put("system", system).put("blocked", false).put("popup", false)

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    private fun runWork(name: String) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val info = work(name).last()
        driver.setAllConstraintsMet(info.id)
        if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
    }

    @Test
    fun configuringSchedulesTheCheckAndClearingCancelsIt() {
        val activity = launch().get()
        val status = activity.call("configureAnnouncements", settings())
        assertTrue(status.getBoolean("scheduled"))
        assertEquals("granted", status.getString("permission"))
        assertEquals(WorkInfo.State.ENQUEUED, work("valvimex-announcements").single().state)
        val refused = activity.call("configureAnnouncements", settings().put("deviceId", "not-a-device"))
        assertEquals(UNAVAILABLE, refused.getString("error"))
        assertEquals(UNAVAILABLE, activity.call("runAnnouncementCheck").getString("error"))
        activity.bridge("notificationState", """{"clear":true}""")
        assertEquals(WorkInfo.State.CANCELLED, work("valvimex-announcements").single().state)
        assertFalse(activity.call("announcementStatus").getBoolean("scheduled"))

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val asking = activity.send("requestAnnouncementPermission")
        idle()
        assertEquals(UNAVAILABLE, activity.call("requestAnnouncementPermission").getString("error"))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(424, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("denied", activity.answer(asking).getString("permission"))
    }

    @Test
    fun workerShowsAnAnnouncementOnceAndWithdrawsIt() {
        AnnouncementNotifications(app).configure(settings())
        runWork("valvimex-announcements")
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Tournoi", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Inscriptions ouvertes", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(id, tap.getStringExtra("valvimexAnnouncement"))
        assertEquals("shown", prefs.getString("lastResult", ""))
        runWork("valvimex-announcements")
        assertEquals("idle", prefs.getString("lastResult", ""))
        assertEquals(1, shadowOf(manager).allNotifications.size)
        data.writeText("[]")
        runWork("valvimex-announcements")
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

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
        service.onRegistered("installation-1")
        waitFor { server.installation(device) == "installation-1" && FirebasePush.status(app).getBoolean("registered") }

        service.onMessageReceived(RemoteMessage(mapOf("type" to "other", "deviceId" to device)))
        service.onMessageReceived(RemoteMessage(mapOf("type" to FcmWakePolicy.TYPE, "deviceId" to "b".repeat(32))))
        assertTrue(work("valvimex-announcement-wake").isEmpty())
        service.onMessageReceived(RemoteMessage(mapOf("type" to FcmWakePolicy.TYPE, "deviceId" to device)))
        runWork("valvimex-announcement-wake")
        assertEquals("Tournoi", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertFalse(FirebasePush.status(app).getBoolean("pending"))

        val activity = launch().get()
        activity.bridge("notificationState", """{"blocked":true,"popup":false}""")
        service.onMessageReceived(RemoteMessage(mapOf("type" to FcmWakePolicy.TYPE, "deviceId" to device)))
        assertTrue(FirebasePush.status(app).getBoolean("pending"))
        assertTrue(work("valvimex-announcement-wake").all { it.state.isFinished })
        activity.bridge("notificationState", """{"blocked":false,"popup":false}""")
        runWork("valvimex-announcement-wake")
        assertEquals("idle", prefs.getString("lastResult", ""))
        assertFalse(FirebasePush.status(app).getBoolean("pending"))
    }

    @Test
    fun wakePolicyRules() {
        assertFalse(FcmWakePolicy.belongs(FcmWakePolicy.TYPE, device.uppercase(), device.uppercase()))
        assertFalse(FcmWakePolicy.belongs(FcmWakePolicy.TYPE, "", ""))
        assertTrue(FcmWakePolicy.completed("unconfigured"))
        assertFalse(FcmWakePolicy.completed("deferred"))
        assertTrue(FcmWakePolicy.mayCheck(true, false, false, true, true))
        assertFalse(FcmWakePolicy.mayCheck(true, false, true, true, true))
        assertFalse(FcmWakePolicy.mayCheck(true, true, false, false, true))
        assertFalse(FcmWakePolicy.mayCheck(true, false, false, false, false))
    }

    @Test
    fun aMissingBlockedOrPopupSuppressesTheCheck() {
        val notifications = AnnouncementNotifications(app)
        notifications.configure(settings())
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
        server = StandInServer(data, folder.root, leaseMillis = 0)
        val notifications = AnnouncementNotifications(app)
        notifications.configure(settings())
        assertEquals("deferred", notifications.check())
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        assertEquals("", prefs.getString("lastShownId", ""))
    }
}
