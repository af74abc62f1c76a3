/*
 * Robolectric tests that drive MainActivity against the recording WebView from Page.kt. Each test
 * calls the ValviMexNative bridge, either by reflection or through the id-based request and reply
 * protocol. It then checks the scripts the page received, the intents the activity started, or the
 * state of a system service shadow. Most tests use the lazily launched activity. Tests that need
 * their own controller, or activity results, launch one themselves. Replies come back
 * asynchronously, so call polls the main looper until the answer for its id has been evaluated.
 */
package com.valvimex.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.Vibrator
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import com.valvimex.store.BillingStore
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    /**
     * Launched on first use only; JUnit builds a new test instance for each test, so this activity
     * is never shared between tests.
     */
    private val activity by lazy { launch().get() }

    @Test
    fun startsAndServesThePageFromTheVirtualHost() {
        // Checks that Robolectric built the application class that the manifest declares.
        assertEquals(ValviMexApplication::class.java, app.javaClass)
        assertEquals("https://valvimex.local/index.html", activity.page.lastLoadedUrl)
        val client = activity.page.webViewClient
        // Requests on the local host are answered from the APK assets, with a status code and a
        // MIME type taken from the file extension.
        val page = client.shouldInterceptRequest(activity.web, request("https://valvimex.local/index.html"))!!
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertEquals(activity.assets.open("index.html").readBytes().toList(), page.data.readBytes().toList())
        assertEquals("application/javascript", client.shouldInterceptRequest(activity.web, request("https://valvimex.local/app.js"))!!.mimeType)
        // A path that climbs out with .. is refused with 403, while a missing asset gets 404.
        assertEquals(403, client.shouldInterceptRequest(activity.web, request("https://valvimex.local/a/../index.html"))!!.statusCode)
        assertEquals(404, client.shouldInterceptRequest(activity.web, request("https://valvimex.local/missing.js"))!!.statusCode)
        // A null answer for other hosts leaves the WebView to load them itself.
        assertNull(client.shouldInterceptRequest(activity.web, request("https://www.arcade.example/index.html")))
    }

    @Test
    fun outsideLinksLeaveTheAppMarkedOnceTheServerMigrated() {
        val client = activity.page.webViewClient
        // Expects every URL to be consumed by the client, and returns the intent that this
        // started, or null when the URL was swallowed without opening anything.
        fun open(url: String, mainFrame: Boolean = true): Intent? {
            assertTrue(client.shouldOverrideUrlLoading(activity.web, request(url, mainFrame)))
            return shadowOf(activity).nextStartedActivity
        }
        val link = open("https://www.arcade.example/a#top")!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.arcade.example/a#top", link.dataString)
        // Plain http links and subframe navigations are consumed without starting an activity.
        assertNull(open("http://www.arcade.example/a"))
        assertNull(open("https://www.arcade.example/frame", mainFrame = false))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://valvimex.local/index.html")))

        // A mark for a different server URL does not count as completion for the configured
        // server.
        activity.bridge("markServerMigrationComplete", "https://other.example")
        assertEquals(false, activity.bridge("serverMigrationCompleted", "https://game-server.example"))
        activity.bridge("markServerMigrationComplete", "https://game-server.example")
        // The comparison ignores the case of the host and a trailing slash.
        assertEquals(true, activity.bridge("serverMigrationCompleted", "https://GAME-SERVER.example/"))
        assertEquals(false, activity.bridge("serverMigrationCompleted", "https://other.example"))
        // After migration the outside link's fragment becomes "migration-complete:" followed by
        // the old fragment, so #top turns into #migration-complete:top.
        assertEquals("https://www.arcade.example/a#migration-complete:top", open("https://www.arcade.example/a#top")!!.dataString)
    }

    @Test
    fun appFactsAndUnknownCalls() {
        assertEquals("2.12.3", activity.bridge("version"))
        assertEquals(false, activity.bridge("isDevelopment"))
        assertEquals("https://game-server.example", activity.bridge("serverUrl"))
        // An unknown method name is answered with an error payload instead of throwing.
        assertEquals("Cette fonction Android est indisponible.", activity.call("teleport").getString("error"))
    }

    @Test
    fun applicationLeaseNeedsAnAttestationThatVerifies() {
        // The installation id stays the same across calls.
        val installation = activity.bridge("applicationInstallation") as String
        assertEquals(installation, activity.bridge("applicationInstallation"))
        assertEquals(false, activity.bridge("applicationLease", "not json"))
        // The envelope names this installation and carries a freshly generated public key, but its
        // signature bytes were not made with that key, so verification fails and no lease is kept.
        val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
        val body = Base64.encodeToString("""{"installation":"$installation"}""".toByteArray(), Base64.NO_WRAP)
        val envelope = JSONObject().put("publicKey", Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
            .put("body", body).put("signature", Base64.encodeToString(ByteArray(256), Base64.NO_WRAP))
        assertEquals(false, activity.bridge("applicationLease", envelope.toString()))
        // Clearing afterwards still leaves the lease reported as invalid.
        activity.bridge("clearApplicationLease")
        assertEquals(false, activity.bridge("applicationLeaseValid"))
    }

    @Test
    fun speechIsDisabled() {
        // Speech requests are answered but refused, and the page receives a speaking event with
        // detail false.
        val spoken = activity.call("speak", JSONObject().put("text", "Bonjour"))
        assertFalse(spoken.getBoolean("accepted"))
        assertTrue(spoken.getBoolean("disabled"))
        assertFalse(activity.call("speechVoices").getBoolean("ready"))
        assertTrue(activity.page.scripts.any { it.contains("valvimex-speaking',{detail:false}") })
    }

    @Test
    fun shareOpensAChooserWithTheTextCut() {
        // 2500 characters go in, and the shared text holds only the first 2000.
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
        // The shadow vibrator records the duration of the last vibration.
        assertEquals(22, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        val power = shadowOf(activity.getSystemService(PowerManager::class.java))
        // Power saver and thermal state are set on the shadow before deviceStatus reads them.
        power.setIsPowerSaveMode(true)
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        val status = activity.call("deviceStatus")
        assertTrue(status.getBoolean("batterySaver"))
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, status.getInt("thermal"))
        activity.call("keepAwake", JSONObject().put("active", true))
        // keepAwake is seen on the WebView's keepScreenOn flag.
        assertTrue(activity.web.keepScreenOn)
    }

    /**
     * Minimal permission request that asks only for audio capture from a given origin and records
     * whether it was granted or denied.
     */
    private class AudioRequest(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun exportWritesTheChosenDocumentOrAnswersCancelled() {
        val activity = launch().get()
        // send returns as soon as the request is made; idle lets the activity start the document
        // picker.
        val id = activity.send("exportLocal", JSONObject().put("text", """{"scores":[1]}"""))
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // While a picker is open, a second export is refused with the unavailable message.
        assertEquals(UNAVAILABLE, activity.call("exportLocal", JSONObject().put("text", "x")).getString("error"))
        val document = Uri.parse("content://documents/export.json")
        val written = ByteArrayOutputStream()
        // Registering an output stream for the document URI lets the activity's write land in
        // memory, where the test reads it back.
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        assertTrue(activity.answer(id).getBoolean("saved"))
        assertEquals("""{"scores":[1]}""", written.toString("UTF-8"))
        val again = activity.send("exportLocal", JSONObject().put("text", "x"))
        idle()
        // Cancelling the picker answers the pending request with cancelled, so the page is not
        // left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.answer(again).getBoolean("cancelled"))
    }

    @Test
    fun profilePhotoReachesTheLatestChooser() {
        val activity = launch().get()
        val chrome = activity.page.webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        // Opening a second chooser replaces the first one, whose callback is answered with null.
        assertTrue(chrome.onShowFileChooser(activity.web, ValueCallback { answers += it }, null))
        var picked: Array<Uri>? = null
        assertTrue(chrome.onShowFileChooser(activity.web, ValueCallback { picked = it }, null))
        assertEquals(listOf<Array<Uri>?>(null), answers)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        val photo = Uri.parse("content://media/photo/7")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The picked photo goes only to the latest callback.
        assertArrayEquals(arrayOf(photo), picked)
    }

    @Test
    fun microphoneIsGrantedOnceHeldAndResumedAndVoiceCaptureRunsTheService() {
        val controller = launch()
        val activity = controller.get()
        val chrome = activity.page.webChromeClient
        // A request from a foreign origin is denied at once.
        val other = AudioRequest("https://other.example")
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        // While the activity is paused, the request is held even though the permission has been
        // granted; resuming the activity delivers the grant.
        controller.pause()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val request = AudioRequest("https://valvimex.local")
        chrome.onPermissionRequest(request)
        assertNull(request.granted)
        controller.resume()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)

        // Turning voiceCapture on and off starts and then stops VoiceContinuityService; idle runs
        // the pending main-thread work before each check.
        activity.bridge("voiceCapture", true)
        idle()
        assertEquals(VoiceContinuityService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        activity.bridge("voiceCapture", false)
        idle()
        assertEquals(VoiceContinuityService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun voiceServiceNotificationMutesThePage() {
        val activity = launch().get()
        // The service is started on its own, and its notification action must reach the activity
        // that was already launched.
        val service = Robolectric.buildService(VoiceContinuityService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_voice, notification.smallIcon.resId)
        notification.actions.single().actionIntent.send()
        idle()
        // The mute broadcast makes the activity evaluate the page's mute hook.
        assertEquals("window.cgMuteMicrophone && window.cgMuteMicrophone()", activity.page.scripts.last())
    }

    @Test
    fun billingAnswersFromTheStoreAndSyncsOnEachPageLoad() {
        val activity = launch().get()
        // Of the two requested SKUs, the unknown one is dropped from the answer.
        val products = activity.call("products", JSONObject().put("skus", JSONArray(listOf("valvimex.premium", "unknown")))).getJSONArray("products")
        assertEquals(1, products.length())
        assertEquals("valvimex.premium", products.getJSONObject(0).getString("id"))
        val purchase = JSONObject().put("productId", "valvimex.premium").put("accountId", "player-1")
        // With BillingStore.paid false, the purchase reports purchased false.
        assertFalse(activity.call("purchase", purchase).getBoolean("purchased"))
        assertEquals(0, activity.call("restore").getJSONArray("purchases").length())
        // Counts the scripts that dispatch the purchases event, which each sync sends.
        fun syncs() = activity.page.scripts.filter { it.contains("'valvimex-purchases'") }
        val synced = syncs().size
        activity.loaded()
        // Each page load runs one background sync, so the count goes up by one.
        waitFor { syncs().size == synced + 1 }
        BillingStore.paid = true
        try {
            assertTrue(activity.call("purchase", purchase).getBoolean("purchased"))
            assertEquals("player-1", activity.call("restore").getJSONArray("purchases").getJSONObject(0).getString("accountId"))
            activity.loaded()
            // Three more than the baseline: one from the first load, one from the successful
            // purchase, which also pushes a purchase update, and one from the second load.
            waitFor { syncs().size == synced + 3 }
            assertTrue(syncs().last().contains(""""productId":"valvimex.premium""""))
        } finally {
            BillingStore.paid = false
        }
    }

    @Test
    fun invitationsReachThePageOnceItHasLoaded() {
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("valvimex://join/abc")))
        val activity = controller.get()
        fun invitations() = activity.page.scripts.filter { it.contains("'valvimex-invitation'") }
        // The invitation from the launch intent waits until the page has finished loading.
        assertTrue(invitations().isEmpty())
        activity.loaded()
        // A second load does not deliver the same invitation again.
        activity.loaded()
        assertEquals(1, invitations().size)
        // JSONObject escapes the slash, so the script contains join\/abc.
        assertTrue(invitations().single().contains("join\\/abc"))
        // A new intent that arrives while the page is loaded is delivered at once, without waiting
        // for another load.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("valvimex://join/def")))
        assertTrue(invitations().last().contains("join\\/def"))
    }

    @Test
    fun backAsksThePageThenHistoryThenFinishes() {
        val activity = launch().get()
        // The recording WebView answers cgBack with true, so the page handles back and history is
        // left untouched.
        activity.page.answers["cgBack"] = "true"
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(0, activity.page.goBackInvocations)
        activity.page.answers["cgBack"] = "false"
        activity.page.setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, activity.page.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.page.setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        // With no history left and the page not handling back, the activity finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseAndResumeReachThePageAndStayPaired() {
        val controller = launch()
        val page = controller.get().page
        controller.pause()
        // pause and stop each send cgPause to the page, but WebView.onPause runs only once, so it
        // stays paired with the single onResume after the restart.
        assertEquals(1, page.scripts.count { it == "window.cgPause && window.cgPause()" })
        controller.stop()
        assertEquals(2, page.scripts.count { it == "window.cgPause && window.cgPause()" })
        assertEquals(1, page.pauses)
        controller.restart().start().resume()
        assertEquals("window.cgResume && window.cgResume()", page.scripts.last { it.contains("cg") })
        assertEquals(1, page.resumes)
    }
}
