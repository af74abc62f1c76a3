package com.valvimex.mobile

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.util.Base64
import com.valvimex.standin.StandInServer
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class, SignedArchives::class])
class UpdatesTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private lateinit var apk: ByteArray

    @Before
    fun setUp() {
        server = StandInServer(folder.newFile(), folder.root)
        apk = signedByTheUpdateSigner()
        File(folder.root, "downloads").mkdirs()
        File(folder.root, "downloads/valvimex-latest.apk").writeBytes(apk)
        release(sha256(apk), 53)
    }

    @After
    fun tearDown() = server.close()

    private fun release(sha256: String, code: Int) = File(folder.root, "downloads/version.json").writeText(
        JSONObject().put("packageName", "com.valvimex.mobile").put("version", "2.12.4").put("versionCode", code)
            .put("bytes", apk.size).put("sha256", sha256).toString(),
    )

    private fun downloaded(updates: ApkUpdates): JSONObject {
        updates.download()
        waitFor { updates.status().getString("state") !in setOf("checking", "downloading") }
        return updates.status()
    }

    @Test
    fun webBundleUpdatesStopAtTheSignatureAndServeTheBundle() {
        val activity = launch().get()
        val status = activity.call("updatesStatus")
        assertEquals("2.12.3", status.getString("version"))
        assertTrue(status.getBoolean("apkUpdates"))
        assertEquals("Le service de mises à jour est indisponible.", activity.call("checkUpdates").getString("message"))
        val payload = """{"schema":1}""".toByteArray()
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
        assertEquals("La mise à jour sera appliquée après votre partie.", activity.call("applyUpdate").getString("error"))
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
        val recovered = ApkUpdates(app, "https://game-server.example") {}
        waitFor { recovered.canInstall() }
        assertEquals("ready", recovered.status().getString("state"))

        activity.page.answers["cgPrepareNativeUpdate"] = "true"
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
        waitFor {
            val session = preferences.getInt("session", -1)
            committed = PendingIntent.getBroadcast(app, session, result, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            committed != null
        }
        val session = preferences.getInt("session", -1)
        assertTrue(app.packageManager.packageInstaller.getSessionInfo(session) != null)
        committed!!.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_SESSION_ID, session))
        waitFor { activity.call("apkUpdateStatus").getString("state") == "current" }
        assertFalse(File(app.filesDir, "apk-updates/valvimex-update.apk").exists())
    }

    @Test
    fun installerResultsReachTheReceiverForTheStoredSessionOnly() {
        val preferences = app.getSharedPreferences(ApkUpdates.INSTALL_PREFERENCES, 0)
        fun deliver(status: Int, session: Int = 7): JSONObject {
            preferences.edit().putString("token", "token-1").putInt("session", 7).commit()
            app.sendBroadcast(
                Intent(app, ApkInstallReceiver::class.java).setAction(app.packageName + ApkUpdates.INSTALL_RESULT).putExtra("token", "token-1")
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status),
            )
            idle()
            return JSONObject(preferences.getString("state", "{}")!!)
        }
        assertEquals("storage", deliver(PackageInstaller.STATUS_FAILURE_STORAGE).getString("errorCode"))
        assertEquals("error", JSONObject(preferences.getString("state", "{}")!!).getString("state"))
        assertNull(preferences.getString("token", null))
        assertEquals("storage", deliver(PackageInstaller.STATUS_SUCCESS, session = 8).getString("errorCode"))
    }

    @Test
    fun downloadsAreChecked() {
        release("0".repeat(64), 53)
        assertEquals("integrity", downloaded(ApkUpdates(app, "https://game-server.example") {}).getString("errorCode"))
        release(sha256(apk), 52)
        assertEquals("current", downloaded(ApkUpdates(app, "https://game-server.example") {}).getString("state"))
    }
}
