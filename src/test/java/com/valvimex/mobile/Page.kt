/*
 * Shared Robolectric helpers. A shadow WebView records each evaluated script and each pause and
 * resume, and answers script callbacks from a table. Extension functions reach MainActivity's
 * WebView, call its ValviMexNative bridge and wait for replies. The replies are read back from the
 * recorded cgNativeReply scripts, so send, answer and call only work while this shadow is in place
 * for WebView.
 */
package com.valvimex.mobile

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The page's side of the WebView: records each script the app evaluates and answers the page's callbacks. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    val answers = mutableMapOf<String, String>()
    var pauses = 0
    var resumes = 0

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Answers with the value of the first entry whose key appears in the script, or "false"
        // when none matches; if several keys match, map order decides.
        callback?.onReceiveValue(answers.entries.firstOrNull { script.contains(it.key) }?.value ?: "false")
    }

    @Implementation
    override fun onPause() {
        pauses++
    }

    @Implementation
    override fun onResume() {
        resumes++
    }
}

val app get() = RuntimeEnvironment.getApplication()

fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * Assumes the WebView is the first child of the content view.
 */
val MainActivity.web get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

val MainActivity.page get() = Shadow.extract<PageWebView>(web)

fun MainActivity.loaded() = page.webViewClient.onPageFinished(web, "https://valvimex.local/index.html")

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets background work and the main looper run until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // Gives up after 20 seconds; each round sleeps 10 ms so background threads can progress, then
    // drains the main looper again.
    val end = System.currentTimeMillis() + 20_000
    idle()
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
        idle()
    }
}

/**
 * Counter behind the request ids r1, r2 and so on.
 */
private var requests = 0

const val UNAVAILABLE = "Cette action est indisponible sur cet appareil."

/** Calls the bridge as the page does and returns the request's id. */
fun MainActivity.send(method: String, input: JSONObject = JSONObject()): String {
    val id = "r${++requests}"
    // As the page does, the id and the method travel inside the JSON passed to the bridge's call
    // method.
    bridge("call", input.put("id", id).put("method", method).toString())
    return id
}

/** Waits for the payload that cgNativeReply gets for that id. */
fun MainActivity.answer(id: String): JSONObject {
    val prefix = "window.cgNativeReply(${JSONObject.quote(id)},"
    waitFor { page.scripts.any { it.contains(prefix) } }
    // Takes the latest reply for the id and cuts the prefix and the closing parenthesis, which
    // leaves the JSON payload.
    return JSONObject(page.scripts.last { it.contains(prefix) }.substringAfter(prefix).removeSuffix(")"))
}

fun MainActivity.call(method: String, input: JSONObject = JSONObject()) = answer(send(method, input))

fun MainActivity.bridge(method: String, vararg args: Any): Any? {
    val bridge = page.getJavascriptInterface("ValviMexNative")
    // Finds the bridge method by name through reflection; the first match wins, so overloads are
    // not told apart.
    return bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
