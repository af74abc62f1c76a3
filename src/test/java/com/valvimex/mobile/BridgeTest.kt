package com.valvimex.mobile

import android.content.Intent
import android.os.PowerManager
import android.os.Vibrator
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class BridgeTest {
    private val activity = launch().get()

    @Test
    fun startsAndServesThePageFromTheVirtualHost() {
        assertEquals(ValviMexApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
        assertEquals("https://valvimex.local/index.html", activity.page.lastLoadedUrl)
        val client = activity.page.webViewClient
        val page = client.shouldInterceptRequest(activity.web, request("https://valvimex.local/index.html"))!!
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertEquals(activity.assets.open("index.html").readBytes().toList(), page.data.readBytes().toList())
        assertEquals("application/javascript", client.shouldInterceptRequest(activity.web, request("https://valvimex.local/app.js"))!!.mimeType)
        assertEquals(403, client.shouldInterceptRequest(activity.web, request("https://valvimex.local/a/../index.html"))!!.statusCode)
        assertEquals(404, client.shouldInterceptRequest(activity.web, request("https://valvimex.local/missing.js"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(activity.web, request("https://www.arcade.example/index.html")))
    }

    @Test
    fun outsideLinksLeaveTheAppMarkedOnceTheServerMigrated() {
        val client = activity.page.webViewClient
        fun open(url: String, mainFrame: Boolean = true): Intent? {
            assertTrue(client.shouldOverrideUrlLoading(activity.web, request(url, mainFrame)))
            return shadowOf(activity).nextStartedActivity
        }
        val link = open("https://www.arcade.example/a#top")!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.arcade.example/a#top", link.dataString)
        assertNull(open("http://www.arcade.example/a"))
        assertNull(open("https://www.arcade.example/frame", mainFrame = false))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://valvimex.local/index.html")))

        activity.bridge("markServerMigrationComplete", "https://other.example")
        assertEquals(false, activity.bridge("serverMigrationCompleted", "https://game-server.example"))
        activity.bridge("markServerMigrationComplete", "https://game-server.example")
        assertEquals(true, activity.bridge("serverMigrationCompleted", "https://GAME-SERVER.example/"))
        assertEquals(false, activity.bridge("serverMigrationCompleted", "https://other.example"))
        assertEquals("https://www.arcade.example/a#migration-complete:top", open("https://www.arcade.example/a#top")!!.dataString)
    }

    @Test
    fun appFactsAndUnknownCalls() {
        assertEquals("2.12.3", activity.bridge("version"))
        assertEquals(false, activity.bridge("isDevelopment"))
        assertEquals("https://game-server.example", activity.bridge("serverUrl"))
        assertEquals("Cette fonction Android est indisponible.", activity.call("teleport").getString("error"))
    }

    @Test
    fun applicationLeaseNeedsAnAttestationThatVerifies() {
        val installation = activity.bridge("applicationInstallation") as String
        assertEquals(installation, activity.bridge("applicationInstallation"))
        assertEquals(false, activity.bridge("applicationLease", "not json"))
        val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
        val body = Base64.encodeToString("""{"installation":"$installation"}""".toByteArray(), Base64.NO_WRAP)
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private)
            update("another body".toByteArray())
            sign()
        }
        val envelope = JSONObject().put("publicKey", Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
            .put("body", body).put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
        assertEquals(false, activity.bridge("applicationLease", envelope.toString()))
        assertEquals(false, activity.bridge("applicationLeaseValid"))
        activity.bridge("clearApplicationLease")
        assertEquals(false, activity.bridge("applicationLeaseValid"))
    }

    @Test
    fun speechIsDisabled() {
        val spoken = activity.call("speak", JSONObject().put("text", "Bonjour"))
        assertFalse(spoken.getBoolean("accepted"))
        assertTrue(spoken.getBoolean("disabled"))
        assertFalse(activity.call("speechVoices").getBoolean("ready"))
        assertTrue(activity.page.scripts.any { it.contains("valvimex-speaking',{detail:false}") })
    }

    @Test
    fun shareOpensAChooserWithTheTextCut() {
        activity.call("share", JSONObject().put("text", "x".repeat(2500)))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("x".repeat(2000), shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun deviceVibratesReportsPowerAndKeepsAwake() {
        activity.call("vibrate")
        assertEquals(22, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        val power = shadowOf(activity.getSystemService(PowerManager::class.java))
        power.setIsPowerSaveMode(true)
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        val status = activity.call("deviceStatus")
        assertTrue(status.getBoolean("batterySaver"))
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, status.getInt("thermal"))
        activity.call("keepAwake", JSONObject().put("active", true))
        assertTrue(activity.web.keepScreenOn)
        activity.call("keepAwake", JSONObject().put("active", false))
        assertFalse(activity.web.keepScreenOn)
    }
}
