/*
 * Hosts a single-page game in a full-screen WebView and serves the page's files from a virtual
 * https host, reading each file from downloaded updates first and from bundled assets otherwise.
 * The page reaches Android through a JavaScript bridge whose calls carry an id. Results return on
 * the UI thread through reply, which either calls the page's reply function or dispatches a DOM
 * event. Lifecycle callbacks keep the page, microphone grants, the voice capture service, billing
 * and APK update state in step with whether the activity is resumed. Several flows span two calls:
 * a request code opens an external screen or a permission prompt, and onActivityResult or
 * onRequestPermissionsResult finishes the flow using fields saved beforehand.
 */
package com.valvimex.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher

import androidx.core.content.ContextCompat

import java.io.ByteArrayInputStream
import java.io.IOException

import kotlin.math.max

import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var updates: AppUpdates
    private lateinit var apkUpdates: ApkUpdates
    /**
     * Lazy, so the guard is built on first use from the bridge, after the activity has its
     * context.
     */
    private val applicationAccess: ApplicationAccessGuard by lazy { ApplicationAccessGuard(this) }
    private lateinit var billing: StoreBilling
    private lateinit var speech: SpeechGuide
    private lateinit var announcements: AnnouncementNotifications
    /**
     * The page's open file chooser callback. A new chooser answers the old one with null, so at
     * most one is ever held.
     */
    private var photoCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The one WebView audio request waiting for a grant. Together with microphoneAllowed it lets
     * the grant wait until the activity is resumed and the runtime permission is held.
     */
    private var microphoneRequest: PermissionRequest? = null
    private var microphoneAllowed = false
    /**
     * Gates microphone grants, APK installs, starting the voice service and the delayed
     * audio-route event.
     */
    private var activityResumed = false
    /**
     * Set only after the foreground voice service has started. While it is set, pauseWeb leaves
     * the WebView running.
     */
    private var voiceCaptureActive = false
    /**
     * Text to write, paired with pendingExportReply, the bridge id to answer once the document
     * picker returns. While it is set, a second export is rejected.
     */
    private var pendingExport: String? = null
    private var pendingExportReply: String? = null
    /**
     * Values from the launching or new intent, held until the page has finished loading and then
     * sent once by deliverInvitation.
     */
    private var pendingInvitation: String? = null
    private var pendingAnnouncement: String? = null
    private var pendingAnnouncementAction: String? = null
    /**
     * Bridge id waiting for the notification permission prompt. While it is set, another request
     * fails.
     */
    private var pendingNotificationPermission: String? = null
    /**
     * Set by the first onPageFinished and never cleared, so intents arriving later are delivered
     * at once.
     */
    private var pageReady = false
    /**
     * Records whether web.onPause was called, so the WebView's pause and resume stay paired and
     * are never repeated.
     */
    private var webPaused = false
    /**
     * True for debuggable builds. It allows mixed content, enables remote WebView debugging and is
     * reported by isDevelopment.
     */
    private val development get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    /**
     * A package name ending in ".qa" keeps the screen on and permits runAnnouncementCheck.
     */
    private val qa get() = packageName.endsWith(".qa")
    /**
     * Install progress broadcasts only re-read install status. The isInitialized check covers a
     * broadcast that arrives before apkUpdates exists.
     */
    private val installEvents = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent) {
            if (::apkUpdates.isInitialized) apkUpdates.refreshInstallStatus()
        }
    }
    /**
     * Lets onDestroy unregister installEvents only if onCreate got far enough to register it.
     */
    private var installReceiverRegistered = false
    private val voicePlaybackHandler = Handler(Looper.getMainLooper())
    /**
     * Tells the page to re-route its audio. The event is skipped if the activity paused or was
     * destroyed during the delay.
     */
    private val resumeVoicePlayback = Runnable {
        if (activityResumed && !isDestroyed && ::web.isInitialized) {
            web.evaluateJavascript("window.dispatchEvent(new Event('valvimex-audio-route'))", null)
        }
    }

    /**
     * Debounces the event: each call removes the queued runnable and posts a new one 350 ms later,
     * so a burst of focus and capture changes yields one event. Nothing is posted while the
     * activity is not resumed.
     */
    private fun scheduleVoicePlayback() {
        voicePlaybackHandler.removeCallbacks(resumeVoicePlayback)
        if (activityResumed) voicePlaybackHandler.postDelayed(resumeVoicePlayback, 350)
    }
    /**
     * A MUTE_VOICE broadcast, which this non-exported receiver can only get from inside the app,
     * asks the page to mute its microphone.
     */
    private val voiceEvents = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent) {
            if (::web.isInitialized) web.evaluateJavascript("window.cgMuteMicrophone && window.cgMuteMicrophone()", null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the WebView exists. The receiver's isInitialized check skips early
        // broadcasts.
        ContextCompat.registerReceiver(
            this,
            voiceEvents,
            IntentFilter("$packageName.MUTE_VOICE"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Draws edge to edge on API 30 and later. The insets listener below then keeps the WebView
        // clear of the bars.
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        // Captured before the page loads. deliverInvitation sends these values after
        // onPageFinished.
        captureInvitation(intent)
        window.statusBarColor = Color.rgb(16, 30, 65)
        window.navigationBarColor = Color.rgb(16, 30, 65)
        window.decorView.setBackgroundColor(Color.rgb(16, 30, 65))
        web = WebView(this).apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(Color.rgb(16, 30, 65))
            // Consume long presses everywhere except in text fields.
            setOnLongClickListener { hitTestResult.type != WebView.HitTestResult.EDIT_TEXT_TYPE }
            // Only qa builds start with the screen kept on. keepAwake later ORs the page's request
            // with qa, so a qa build is never switched off.
            keepScreenOn = qa
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Page content comes only from the intercepted virtual host, so file and content
                // URLs are turned off.
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = if (development) WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE else WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = false
                // No cache, together with the no-store header, makes every load re-read from
                // updates or assets, so an activated update shows after a reload.
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
        }
        setContentView(web)
        // This setting is static and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(development)
        if (Build.VERSION.SDK_INT >= 30) web.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            // The keyboard inset is 0 while the keyboard is hidden.
            val keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom
            // System bars and the keyboard are applied as margins rather than padding.
            val bottom = max(bars.bottom, keyboard)
            view.setPadding(0, 0, 0, 0)
            val layoutParams = view.layoutParams
            // If the current params are not margin params, fresh match-parent FrameLayout params
            // are used instead.
            val margins = layoutParams as? ViewGroup.MarginLayoutParams ?: FrameLayout.LayoutParams(-1, -1)
            // Params are reassigned only when a margin changed, which avoids a new layout pass on
            // every insets dispatch.
            if (
                margins.leftMargin != bars.left ||
                margins.topMargin != bars.top ||
                margins.rightMargin != bars.right ||
                margins.bottomMargin != bottom
            ) {
                margins.setMargins(bars.left, bars.top, bars.right, bottom)
                view.layoutParams = margins
            }
            // Insets are returned unconsumed.
            insets
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val uri = request.url
                if (uri.host != LOCAL_HOST || uri.scheme != "https") return null
                // Example: "/" or a missing path maps to "/index.html", and "/js/app.js" becomes
                // the asset name "js/app.js".
                val path = uri.path?.takeIf { it != "/" } ?: "/index.html"
                // Any path containing ".." is refused before it reaches either file lookup.
                if (path.contains("..")) return emptyResponse(403, "Forbidden")
                return try {
                    val name = path.removePrefix("/")
                    val type = mimeType(name)
                    val headers = mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store")
                    // A null from updates.open falls back to the bundled asset. A missing asset
                    // throws IOException, which becomes a 404.
                    val stream = updates.open(name) ?: assets.open(name)
                    WebResourceResponse(type, "UTF-8", 200, "OK", headers, stream)
                } catch (_: IOException) {
                    emptyResponse(404, "Not found")
                }
            }

            // Navigation never leaves the virtual host inside the WebView. Main-frame https links
            // open in another app, and all other links are simply dropped.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                if (url.host == LOCAL_HOST && url.scheme == "https") return false
                // runCatching swallows launch failures, such as no app being able to open the
                // link.
                if (request.isForMainFrame && url.scheme == "https") runCatching {
                    // The migration flag is read on each navigation, so websiteUrl sees what
                    // markServerMigrationComplete last stored.
                    val migrated = getSharedPreferences("server-migration-v1", MODE_PRIVATE)
                        .getBoolean("https://game-server.example", false)
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(ServerMigrationPolicy.websiteUrl(url.toString(), migrated)))
                    )
                }
                return true
            }

            // Runs on every load, including reloads after an update, so billing sync and pending
            // intent delivery repeat each time.
            override fun onPageFinished(view: WebView, url: String) {
                billing.sync()
                pageReady = true
                deliverInvitation()
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Only audio capture requested by the virtual host is considered. An older pending
            // request is denied, so just one is ever outstanding.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    val allowed = request.origin.scheme == "https" &&
                        request.origin.host == LOCAL_HOST &&
                        request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    if (!allowed) return@runOnUiThread request.deny()
                    microphoneRequest?.deny()
                    microphoneRequest = request
                    // Cleared so that only a fresh permission check or result can allow the new
                    // request.
                    microphoneAllowed = false
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        microphoneAllowed = true
                        grantMicrophoneWhenReady()
                    } else {
                        // The answer arrives in onRequestPermissionsResult under
                        // MICROPHONE_PERMISSION.
                        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_PERMISSION)
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // The request is forgotten only if it is the same object being held, not one that
                // replaced it.
                if (microphoneRequest === request) {
                    microphoneRequest = null
                    microphoneAllowed = false
                }
            }

            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?,
            ): Boolean {
                // A chooser still waiting is answered with null before the new callback is kept.
                photoCallback?.onReceiveValue(null)
                photoCallback = callback
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                // When no picker can start, the callback is answered and cleared, and false tells
                // the WebView no chooser is shown.
                return try {
                    startActivityForResult(intent, PROFILE_PHOTO)
                    true
                } catch (_: Exception) {
                    photoCallback?.onReceiveValue(null)
                    photoCallback = null
                    false
                }
            }
        }
        // The speaking callback hops to the UI thread before calling evaluateJavascript, and does
        // nothing once the activity is destroyed.
        speech = SpeechGuide(this) { speaking ->
            runOnUiThread {
                if (!isDestroyed) web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('valvimex-speaking',{detail:$speaking}))",
                    null,
                )
            }
        }
        // Billing answers go through reply, including the reserved ids that reply handles
        // specially.
        billing = StoreBilling(this, ::reply)
        // Status objects are placed as raw JSON in the event detail, so the page receives an
        // object rather than a string.
        updates = AppUpdates(this, "https://game-server.example") { status ->
            runOnUiThread {
                if (!isDestroyed) web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('valvimex-update-state',{detail:$status}))",
                    null,
                )
            }
        }
        apkUpdates = ApkUpdates(this, "https://game-server.example") { status ->
            runOnUiThread {
                if (!isDestroyed) web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('valvimex-apk-update-state',{detail:$status}))",
                    null,
                )
            }
        }
        // Registered only after apkUpdates exists, and the registration is recorded in the flag on
        // the next line.
        ContextCompat.registerReceiver(
            this,
            installEvents,
            IntentFilter("$packageName.APK_INSTALL_PROGRESS"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        installReceiverRegistered = true
        announcements = AnnouncementNotifications(this)
        // The bridge is added before loadUrl, so ValviMexNative exists when the page's scripts
        // first run.
        web.addJavascriptInterface(Bridge(), "ValviMexNative")
        web.loadUrl("https://valvimex.local/index.html")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later back goes through the dispatcher. Earlier versions reach
            // handleBack through onBackPressed.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { handleBack() }
        }
    }

    /**
     * Chooses the type from the text after the last dot. A name with no dot or an unknown
     * extension is served as text/html. For example, "scene.glb" becomes "model/gltf-binary".
     */
    private fun mimeType(path: String): String = when (path.substringAfterLast('.')) {
        "js" -> "application/javascript"
        "css" -> "text/css"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "svg" -> "image/svg+xml"
        "woff2" -> "font/woff2"
        "ttf" -> "font/ttf"
        "json", "webmanifest" -> "application/json"
        "glb" -> "model/gltf-binary"
        "gltf" -> "model/gltf+json"
        "hdr", "bin" -> "application/octet-stream"
        "wav" -> "audio/wav"
        "ogg" -> "audio/ogg"
        "mp3" -> "audio/mpeg"
        else -> "text/html"
    }

    /**
     * An empty body for the 403 and 404 answers in shouldInterceptRequest.
     */
    private fun emptyResponse(status: Int, reason: String) = WebResourceResponse(
        "text/plain",
        "UTF-8",
        status,
        reason,
        emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )

    private fun captureInvitation(intent: Intent?) {
        intent?.getStringExtra("valvimexAnnouncement")?.let {
            if (it.matches(Regex("[a-f0-9]{32}"))) pendingAnnouncement = it
        }
        pendingAnnouncementAction = intent?.getStringExtra("valvimexAnnouncementAction")
            ?.takeIf { it.length <= 2400 }
        intent?.data?.let { uri ->
            if (uri.scheme == "valvimex" && uri.host == "join") pendingInvitation = uri.toString()
        }
    }

    /**
     * Each pending value is cleared before it is sent, so the page gets it once, and nothing is
     * sent before pageReady. For the action, only whether one was present is passed on, never its
     * text.
     */
    private fun deliverInvitation() {
        if (pageReady) pendingAnnouncement?.let { id ->
            pendingAnnouncement = null
            val actionPending = pendingAnnouncementAction != null
            pendingAnnouncementAction = null
            // Produces, for example, {"id":"<32 hex>","actionRequested":true}, which is inlined as
            // a JavaScript object.
            val encoded = JSONObject()
                .put("id", id)
                .put("actionRequested", actionPending)
                .toString()
            web.evaluateJavascript(
                "window.__valviMexPendingAnnouncementIntent=$encoded;" +
                    "window.dispatchEvent(new Event('valvimex-announcement-intent'))",
                null,
            )
        }
        // Invitations are handled separately from announcements, so one can wait while the other
        // is delivered.
        val value = pendingInvitation
        if (value == null || !pageReady) return
        pendingInvitation = null
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('valvimex-invitation',{detail:${JSONObject.quote(value)}}))",
            null,
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so getIntent returns the newest one.
        setIntent(intent)
        captureInvitation(intent)
        deliverInvitation()
    }

    /**
     * The order of steps is: close the keyboard, then let the page's cgBack handle it, then go
     * back in WebView history, and finally finish the activity.
     */
    private fun handleBack() {
        if (
            Build.VERSION.SDK_INT >= 30 &&
            web.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
        ) {
            // Back first closes an open keyboard.
            val inputMethod = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethod.hideSoftInputFromWindow(web.windowToken, 0)
            web.clearFocus()
            return
        }
        // The result is JSON text. It is "true" only when cgBack returned true, and a missing
        // cgBack yields "false", so native back handling runs.
        web.evaluateJavascript("window.cgBack ? window.cgBack() : false") { result ->
            if (result != "true") {
                if (web.canGoBack()) web.goBack() else finish()
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() = handleBack()

    /**
     * Two ids are reserved: __billing_background__ is dropped, and __purchase_update__ becomes a
     * valvimex-purchases event. Every other id goes to cgNativeReply with the quoted id and the
     * payload inlined as a JSON object.
     */
    private fun reply(id: String, payload: JSONObject) {
        runOnUiThread {
            if (isDestroyed || id == "__billing_background__") return@runOnUiThread
            if (id == "__purchase_update__") {
                web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('valvimex-purchases',{detail:$payload}))",
                    null,
                )
            } else {
                web.evaluateJavascript(
                    "window.cgNativeReply && window.cgNativeReply(${JSONObject.quote(id)},$payload)",
                    null,
                )
            }
        }
    }

    /**
     * Needs both a resumed activity and a granted permission. It is called from
     * onPermissionRequest, onRequestPermissionsResult and onResume, so whichever comes last grants
     * the request. State is cleared first, so a request is granted only once.
     */
    private fun grantMicrophoneWhenReady() {
        if (!activityResumed || !microphoneAllowed) return
        val request = microphoneRequest ?: return
        microphoneRequest = null
        microphoneAllowed = false
        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    }

    /**
     * First the page must agree through cgPrepareNativeUpdate. Then one of four branches runs: ask
     * for the unknown-sources permission, ask the user to confirm, launch the pending system
     * action, or start the install. Each path ends by answering replyId with the current status.
     */
    private fun installApk(replyId: String? = null, userInitiated: Boolean = false) {
        // When paused or unable to install, the status is only refreshed, and the caller gets it
        // right away.
        if (!activityResumed || !apkUpdates.canInstall()) {
            apkUpdates.refreshInstallStatus()
            replyId?.let { reply(it, apkUpdates.status()) }
            return
        }
        web.evaluateJavascript("window.cgPrepareNativeUpdate ? window.cgPrepareNativeUpdate() : false") { request ->
            if (request != "true" || !activityResumed) {
                apkUpdates.mark("waiting")
                replyId?.let { reply(it, apkUpdates.status()) }
                return@evaluateJavascript
            }
            runCatching {
                // Without permission to install packages, a user tap opens the system settings
                // page, whose result returns under APK_SOURCE_PERMISSION. An automatic attempt
                // only records the state with a message.
                if (!packageManager.canRequestPackageInstalls()) {
                    if (userInitiated) {
                        apkUpdates.mark("permission")
                        val settings = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName"),
                        )
                        startActivityForResult(settings, APK_SOURCE_PERMISSION)
                    } else {
                        apkUpdates.mark(
                            "permission-denied",
                            "Touchez Installer pour autoriser Check Games à installer ses mises à jour.",
                            "permission",
                        )
                    }
                } else if (apkUpdates.hasUserAction() && !userInitiated) {
                    // Without an explicit tap, only ask for confirmation through the Install button.
                    apkUpdates.mark(
                        "confirm-install",
                        "Touchez Installer pour confirmer la mise à jour dans Android.",
                    )
                } else if (apkUpdates.hasUserAction()) {
                    // takeUserAction can return null, for example if the action was already taken;
                    // then the status is refreshed instead.
                    val action = apkUpdates.takeUserAction()
                    if (action != null) {
                        apkUpdates.mark("confirming")
                        // Launch in this task so the result comes back to this Activity.
                        action.flags = action.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
                        // The result comes back in onActivityResult under APK_INSTALLATION.
                        startActivityForResult(action, APK_INSTALLATION)
                    } else {
                        apkUpdates.refreshInstallStatus()
                    }
                } else {
                    // Before confirming, the install asks the page again. confirmed(false) is
                    // given if the activity was destroyed, is paused, or the page declines.
                    apkUpdates.install { confirmed ->
                        runOnUiThread {
                            if (isDestroyed || !activityResumed) return@runOnUiThread confirmed(false)
                            web.evaluateJavascript(
                                "window.cgPrepareNativeUpdate ? window.cgPrepareNativeUpdate() : false",
                            ) { prepared ->
                                confirmed(prepared == "true" && activityResumed)
                            }
                        }
                    }
                }
            }.onFailure {
                // Any exception while launching records an error state, which the reply below
                // reports.
                apkUpdates.mark(
                    "error",
                    "Android n’a pas pu ouvrir l’installation. Vérifiez son autorisation, puis réessayez.",
                    "android-launch",
                )
            }
            // For the asynchronous install branch, this reports the status at the moment of
            // launch, not the final outcome.
            replyId?.let { reply(it, apkUpdates.status()) }
        }
    }

    /**
     * cgPause is always sent, but web.onPause runs at most once per pause. pauseWeb is called from
     * both onPause and onStop.
     */
    private fun pauseWeb() {
        web.evaluateJavascript("window.cgPause && window.cgPause()", null)
        // The WebView keeps running while voice capture is active.
        if (!webPaused && !voiceCaptureActive) {
            webPaused = true
            web.onPause()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == ANNOUNCEMENT_PERMISSION) {
            // The notification prompt is answered with the current status, whatever the user
            // chose.
            pendingNotificationPermission?.let { reply(it, announcements.status()) }
            pendingNotificationPermission = null
            return
        }
        // Results are ignored when no microphone request is waiting, for example after it was
        // canceled.
        if (requestCode != MICROPHONE_PERMISSION || microphoneRequest == null) return
        // An empty result array, as after an interrupted prompt, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            microphoneAllowed = true
            grantMicrophoneWhenReady()
        } else {
            microphoneRequest?.deny()
            microphoneRequest = null
            microphoneAllowed = false
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == APK_SOURCE_PERMISSION) {
            // The permission is re-read from the package manager rather than taken from the result
            // code.
            apkUpdates.permissionResult(packageManager.canRequestPackageInstalls())
            return
        }
        if (requestCode == APK_INSTALLATION) {
            // A status already marked current is left alone. Otherwise RESULT_OK means installing,
            // and anything else means cancelled.
            if (apkUpdates.status().optString("state") != "current") {
                if (resultCode == RESULT_OK) apkUpdates.mark("installing")
                else apkUpdates.mark("cancelled", "Installation fermée. Touchez Reprendre l’installation.", "cancelled")
            }
            return
        }
        if (requestCode == PROFILE_PHOTO) {
            // A cancelled pick or one with no data gives null, which tells the page nothing was
            // chosen.
            photoCallback?.onReceiveValue(
                if (resultCode == RESULT_OK) data?.data?.let { arrayOf(it) } else null,
            )
            photoCallback = null
            return
        }
        if (requestCode != EXPORT_DOCUMENT) return
        val text = pendingExport
        val callback = pendingExportReply
        // Both fields are cleared before writing, so a new export can start even if this write
        // fails.
        pendingExport = null
        pendingExportReply = null
        if (callback == null) return
        val uri = data?.data
        // A dismissed picker or a missing URI counts as cancelled.
        if (resultCode != RESULT_OK || uri == null || text == null) {
            reply(callback, JSONObject().put("cancelled", true))
            return
        }
        runCatching {
            // A null stream is turned into a failure by error(). The text is written as UTF-8, and
            // use closes the stream.
            contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(text.toByteArray(Charsets.UTF_8))
            } ?: error("Document unavailable")
        }.onSuccess {
            reply(callback, JSONObject().put("saved", true))
        }.onFailure {
            reply(callback, JSONObject().put("error", "Le fichier n’a pas pu être enregistré."))
        }
    }

    /**
     * Announcements are told the app is in the background. While a microphone request waits, the
     * WebView keeps running so it can take the grant after resume. Speech is always stopped.
     */
    override fun onPause() {
        if (::announcements.isInitialized) announcements.foreground(false)
        activityResumed = false
        // A pending microphone request keeps the page running.
        if (microphoneRequest == null) pauseWeb()
        speech.stop()
        super.onPause()
    }

    override fun onStop() {
        // Catches the case where onPause skipped pausing because a microphone request was waiting,
        // unless voice capture is active.
        pauseWeb()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Set before grantMicrophoneWhenReady and scheduleVoicePlayback below, since both require
        // it.
        activityResumed = true
        if (::announcements.isInitialized) announcements.foreground(true)
        if (::web.isInitialized) {
            if (webPaused) {
                web.onResume()
                webPaused = false
            }
            // cgResume is sent on every resume, even if the WebView itself was never paused.
            web.evaluateJavascript("window.cgResume && window.cgResume()", null)
        }
        scheduleVoicePlayback()
        grantMicrophoneWhenReady()
        if (::billing.isInitialized) billing.sync()
        if (::apkUpdates.isInitialized) apkUpdates.refreshInstallStatus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus also schedules the audio-route event, since focus can return without a
        // resume.
        if (hasFocus) scheduleVoicePlayback()
    }

    /**
     * voiceEvents was registered first in onCreate, so it is unregistered without a check. The
     * pending chooser and microphone request are answered before the helpers are closed and the
     * WebView destroyed.
     */
    override fun onDestroy() {
        voicePlaybackHandler.removeCallbacks(resumeVoicePlayback)
        unregisterReceiver(voiceEvents)
        stopService(Intent(this, VoiceContinuityService::class.java))
        if (installReceiverRegistered) unregisterReceiver(installEvents)
        photoCallback?.onReceiveValue(null)
        photoCallback = null
        microphoneRequest?.deny()
        speech.close()
        billing.close()
        updates.close()
        apkUpdates.close()
        web.destroy()
        super.onDestroy()
    }

    /**
     * Exposed to the page as ValviMexNative. Methods that touch views or activity state move to
     * the UI thread with runOnUiThread.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun version(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun isDevelopment(): Boolean = development

        @JavascriptInterface
        fun serverUrl(): String {
            val value = "https://game-server.example"
            return value.takeIf { it.startsWith("https://") } ?: "https://game-server.example"
        }

        @JavascriptInterface
        fun applicationInstallation(): String = applicationAccess.installation()

        @JavascriptInterface
        fun applicationLeaseValid(): Boolean = applicationAccess.allowed()

        /**
         * Returns whatever the access guard's accept decides for the given input.
         */
        @JavascriptInterface
        fun applicationLease(input: String): Boolean = applicationAccess.accept(input)

        @JavascriptInterface
        fun clearApplicationLease() {
            applicationAccess.clear()
        }

        @JavascriptInterface
        fun serverMigrationCompleted(server: String): Boolean {
            if (!ServerMigrationPolicy.sameServer(server, "https://game-server.example")) return false
            return getSharedPreferences("server-migration-v1", MODE_PRIVATE)
                .getBoolean("https://game-server.example", false)
        }

        @JavascriptInterface
        fun markServerMigrationComplete(server: String) {
            // Only the configured server can be recorded as migrated.
            if (!ServerMigrationPolicy.sameServer(server, "https://game-server.example")) return
            // The flag is stored in the same server-migration-v1 preferences that
            // shouldOverrideUrlLoading reads.
            getSharedPreferences("server-migration-v1", MODE_PRIVATE)
                .edit()
                .putBoolean("https://game-server.example", true)
                .apply()
        }

        @JavascriptInterface
        fun notificationState(input: String) {
            // Invalid JSON and failures in gate are silently ignored.
            runCatching { announcements.gate(JSONObject(input)) }
        }

        @JavascriptInterface
        fun voiceCapture(active: Boolean) {
            runOnUiThread {
                if (active == voiceCaptureActive) {
                    scheduleVoicePlayback()
                    return@runOnUiThread
                }
                if (
                    active &&
                    activityResumed &&
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                ) {
                    runCatching {
                        ContextCompat.startForegroundService(
                            this@MainActivity,
                            Intent(this@MainActivity, VoiceContinuityService::class.java),
                        )
                        // Set only after the service start succeeded, so a failure leaves capture
                        // marked inactive.
                        voiceCaptureActive = true
                    }.onFailure {
                        // Mute the page microphone when the service cannot start.
                        web.evaluateJavascript("window.cgMuteMicrophone && window.cgMuteMicrophone()", null)
                    }
                } else if (!active) {
                    voiceCaptureActive = false
                    stopService(Intent(this@MainActivity, VoiceContinuityService::class.java))
                    // Completes the pause that pauseWeb skipped while capture was active.
                    if (!activityResumed && !webPaused) {
                        webPaused = true
                        web.onPause()
                    }
                }
                scheduleVoicePlayback()
            }
        }

        @JavascriptInterface
        fun call(input: String) {
            val request = runCatching { JSONObject(input) }.getOrElse { return }
            val id = request.optString("id")
            runOnUiThread {
                try {
                    when (request.optString("method")) {
                        "exportLocal" -> {
                            val text = request.getString("text")
                            // The limit is 4 MiB of UTF-8 bytes. For example, 2 million three-byte
                            // characters make 6 MB and are rejected.
                            require(text.toByteArray(Charsets.UTF_8).size <= 4 * 1024 * 1024)
                            require(pendingExport == null)
                            // The reply comes later from onActivityResult under EXPORT_DOCUMENT.
                            startActivityForResult(
                                Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/json")
                                    .putExtra(Intent.EXTRA_TITLE, "check-games-donnees-locales.json"),
                                EXPORT_DOCUMENT,
                            )
                            pendingExport = text
                            pendingExportReply = id
                        }
                        "configureAnnouncements" -> reply(id, announcements.configure(request))
                        "keepAwake" -> {
                            web.keepScreenOn = request.optBoolean("active") || qa
                            reply(id, JSONObject())
                        }
                        "updatesStatus" -> reply(id, updates.status().put("apkUpdates", true))
                        "confirmUpdateBoot" -> {
                            updates.confirmBoot()
                            reply(id, updates.status())
                        }
                        "clearAnnouncement" -> {
                            announcements.clear(request.optString("announcementId"))
                            reply(id, announcements.status())
                        }
                        "announcementStatus" -> reply(id, announcements.status())
                        "runAnnouncementCheck" -> {
                            require(qa)
                            // Allowed only in qa builds. The reply is sent when the check calls
                            // back.
                            announcements.checkForQa { reply(id, it) }
                        }
                        "share" -> {
                            startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, request.optString("text").take(2000)),
                                    "Inviter à Check-Games",
                                ),
                            )
                            reply(id, JSONObject())
                        }
                        "speak" -> reply(id, speech.speak(request.optString("text"), request.optString("voiceId")))
                        "stopSpeech" -> {
                            speech.stop()
                            reply(id, JSONObject())
                        }
                        "speechVoices" -> reply(id, speech.voices())
                        "vibrate" -> {
                            @Suppress("DEPRECATION")
                            val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
                            // A 22 ms one-shot at default amplitude. With no vibrator the call is
                            // skipped, and the reply is still sent.
                            vibrator?.vibrate(VibrationEffect.createOneShot(22, VibrationEffect.DEFAULT_AMPLITUDE))
                            reply(id, JSONObject())
                        }
                        "deviceStatus" -> {
                            val power = getSystemService(POWER_SERVICE) as? PowerManager
                            reply(
                                id,
                                JSONObject()
                                    .put("batterySaver", power?.isPowerSaveMode == true)
                                    .put(
                                        "thermal",
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            // Reports 0, PowerManager's no-throttling value, below
                                            // API 29 or when the service is missing.
                                            power?.currentThermalStatus ?: 0
                                        } else {
                                            0
                                        },
                                    ),
                            )
                        }
                        "checkUpdates" -> updates.check { reply(id, it) }
                        "applyUpdate" -> web.evaluateJavascript(
                            "window.cgPrepareUpdate ? window.cgPrepareUpdate() : false",
                        ) { prepared ->
                            if (prepared != "true") {
                                reply(id, JSONObject().put("error", "La mise à jour sera appliquée après votre partie."))
                                return@evaluateJavascript
                            }
                            updates.activate { activated, problem ->
                                runOnUiThread {
                                    if (activated) {
                                        reply(id, JSONObject().put("applied", true))
                                        // After a reload, the page is expected to call
                                        // confirmUpdateBoot. If bootPending still reports true
                                        // after 45000 ms, the update is rolled back and the page
                                        // reloaded.
                                        web.reload()
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            if (!isDestroyed && updates.bootPending()) {
                                                updates.rollback()
                                                web.reload()
                                            }
                                        }, 45_000)
                                    } else {
                                        reply(id, JSONObject().put("error", problem ?: "Aucune mise à jour prête."))
                                    }
                                }
                            }
                        }
                        "apkUpdateStatus" -> reply(id, apkUpdates.status())
                        "requestAnnouncementPermission" -> {
                            // Only one permission prompt can be pending at a time.
                            require(pendingNotificationPermission == null)
                            // Once permission is denied, the app's notification settings page is
                            // opened instead of a prompt.
                            if (announcements.permission() == "denied") {
                                startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                                )
                                reply(id, announcements.status())
                            } else if (
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                            ) {
                                if (announcements.permission() == "denied") {
                                    startActivity(
                                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                                    )
                                }
                                reply(id, announcements.status())
                            } else {
                                // Otherwise the prompt is shown, and the answer is sent from
                                // onRequestPermissionsResult under ANNOUNCEMENT_PERMISSION.
                                pendingNotificationPermission = id
                                announcements.asked()
                                requestPermissions(
                                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                    ANNOUNCEMENT_PERMISSION,
                                )
                            }
                        }
                        "installApkUpdate" -> installApk(id, request.optBoolean("userInitiated", false))
                        "downloadApkUpdate" -> reply(id, apkUpdates.download())
                        "products" -> billing.products(id, request.getJSONArray("skus"))
                        "purchase" -> billing.purchase(
                            id,
                            request.getString("productId"),
                            request.getString("accountId"),
                        )
                        "restore" -> billing.restore(id)
                        else -> reply(id, JSONObject().put("error", "Cette fonction Android est indisponible."))
                    }
                } catch (_: Throwable) {
                    reply(id, JSONObject().put("error", "Cette action est indisponible sur cet appareil."))
                }
            }
        }
    }

    /**
     * Request codes that link each started flow to its handling in onActivityResult or
     * onRequestPermissionsResult.
     */
    companion object {
        private const val EXPORT_DOCUMENT = 422
        private const val MICROPHONE_PERMISSION = 421
        private const val PROFILE_PHOTO = 423
        private const val ANNOUNCEMENT_PERMISSION = 424
        private const val APK_SOURCE_PERMISSION = 425
        private const val APK_INSTALLATION = 426
        private const val LOCAL_HOST = "valvimex.local"
    }
}
