package com.valvimex.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import com.valvimex.store.BillingStore
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class ActivityTest {
    private val app = RuntimeEnvironment.getApplication()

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
        val id = activity.send("exportLocal", JSONObject().put("text", """{"scores":[1]}"""))
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals(UNAVAILABLE, activity.call("exportLocal", JSONObject().put("text", "x")).getString("error"))
        val document = Uri.parse("content://documents/export.json")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        assertTrue(activity.answer(id).getBoolean("saved"))
        assertEquals("""{"scores":[1]}""", written.toString("UTF-8"))
        val again = activity.send("exportLocal", JSONObject().put("text", "x"))
        idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.answer(again).getBoolean("cancelled"))
    }

    @Test
    fun profilePhotoReachesTheLatestChooser() {
        val activity = launch().get()
        val chrome = activity.page.webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        assertTrue(chrome.onShowFileChooser(activity.web, ValueCallback { answers += it }, null))
        var picked: Array<Uri>? = null
        assertTrue(chrome.onShowFileChooser(activity.web, ValueCallback { picked = it }, null))
        assertEquals(listOf<Array<Uri>?>(null), answers)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        val photo = Uri.parse("content://media/photo/7")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked)
    }

    @Test
    fun microphoneIsGrantedOnceHeldAndResumedAndVoiceCaptureRunsTheService() {
        val controller = launch()
        val activity = controller.get()
        val chrome = activity.page.webChromeClient
        val other = AudioRequest("https://other.example")
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        controller.pause()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val request = AudioRequest("https://valvimex.local")
        chrome.onPermissionRequest(request)
        assertNull(request.granted)
        controller.resume()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)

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
        val service = Robolectric.buildService(VoiceContinuityService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_voice, notification.smallIcon.resId)
        notification.actions.single().actionIntent.send()
        idle()
        assertEquals("window.cgMuteMicrophone && window.cgMuteMicrophone()", activity.page.scripts.last())
    }

    @Test
    fun billingAnswersFromTheStoreAndSyncsOnEachPageLoad() {
        val activity = launch().get()
        val products = activity.call("products", JSONObject().put("skus", JSONArray(listOf("valvimex.premium", "unknown")))).getJSONArray("products")
        assertEquals(1, products.length())
        assertEquals("valvimex.premium", products.getJSONObject(0).getString("id"))
        val purchase = JSONObject().put("productId", "valvimex.premium").put("accountId", "player-1")
        assertFalse(activity.call("purchase", purchase).getBoolean("purchased"))
        assertEquals(0, activity.call("restore").getJSONArray("purchases").length())
        fun syncs() = activity.page.scripts.filter { it.contains("'valvimex-purchases'") }
        val synced = syncs().size
        activity.loaded()
        waitFor { syncs().size == synced + 1 }
        BillingStore.paid = true
        try {
            assertTrue(activity.call("purchase", purchase).getBoolean("purchased"))
            assertEquals("player-1", activity.call("restore").getJSONArray("purchases").getJSONObject(0).getString("accountId"))
            activity.loaded()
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
        assertTrue(invitations().isEmpty())
        activity.loaded()
        activity.loaded()
        assertEquals(1, invitations().size)
        assertTrue(invitations().single().contains("join\\/abc"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("valvimex://join/def")))
        assertTrue(invitations().last().contains("join\\/def"))
    }

    @Test
    fun backAsksThePageThenHistoryThenFinishes() {
        val activity = launch().get()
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
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseAndResumeReachThePageAndStayPaired() {
        val controller = launch()
        val page = controller.get().page
        controller.pause()
        assertEquals(1, page.scripts.count { it == "window.cgPause && window.cgPause()" })
        controller.stop()
        assertEquals(2, page.scripts.count { it == "window.cgPause && window.cgPause()" })
        assertEquals(1, page.pauses)
        controller.restart().start().resume()
        assertEquals("window.cgResume && window.cgResume()", page.scripts.last { it.contains("cg") })
        assertEquals(1, page.resumes)
    }
}
