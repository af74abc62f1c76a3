/*
 * Downloads, verifies and installs an APK update of the running app through Android's
 * PackageInstaller, and reports each phase as a JSON state object to a callback. download() runs
 * on a single background thread: it fetches release metadata and the APK from the configured HTTPS
 * server, checks size, SHA-256, package, version and signers, then atomically moves the file into
 * place and journals the metadata in shared preferences. install() re-verifies that file, records
 * a random token and the session id, streams the APK into a session and commits it only after the
 * caller confirms; Android's result broadcast is handled by the static installerResult. Most
 * journal writes happen under one shared lock, so a new instance can resume through recoverCached.
 * After close(), state writes stop and background steps abort.
 */
package com.valvimex.mobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the server base URL and a callback; notify receives a fresh status() snapshot after each
 * state change, and may already be called during construction.
 */
class ApkUpdates(
  internal val context: Context,
  private val server: String,
  private val notify: (JSONObject) -> Unit,
) {
  companion object {
    /**
     * Preferences file shared by every instance and by the static result handler; it holds state,
     * token, session, targetCode, releaseMetadata and metadataServer.
     */
    const val INSTALL_PREFERENCES = "valvimex-apk-install"
    /**
     * Both suffixes are appended to the package name: INSTALL_RESULT is the action of the
     * installer callback, and INSTALL_PROGRESS is broadcast to this package after each result.
     */
    const val INSTALL_PROGRESS = ".APK_INSTALL_PROGRESS"
    const val INSTALL_RESULT = ".APK_INSTALL_RESULT"

    /**
     * Companion-level lock shared by all instances and installerResult. It serializes journal
     * edits, file moves and deletes, and the closed check that precedes them.
     */
    private val FILE_LOCK = Any()

    /**
     * Confirmation intent that Android returned with STATUS_PENDING_USER_ACTION, paired with the
     * token and session it belongs to. It is static so the receiver path and the instance see the
     * same value.
     */
    @Volatile
    private var pendingUserAction: PendingAction? = null

    private data class PendingAction(val token: String, val session: Int, val intent: Intent)

    /**
     * Handles the installer callback. The callback is ignored when the action differs, when no
     * token is journaled, or when the token and session in the intent do not match the journal.
     * The defaults -1 and -2 differ, so a missing extra never equals a missing preference.
     */
    fun installerResult(context: Context, intent: Intent) {
      synchronized(FILE_LOCK) {
      if (intent.action != context.packageName + INSTALL_RESULT) return
      val preferences = context.getSharedPreferences(INSTALL_PREFERENCES, Context.MODE_PRIVATE)
      val expected = preferences.getString("token", null) ?: return
      val expectedSession = preferences.getInt("session", -1)
      val actual = intent.getStringExtra("token")
      val actualSession = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2)
      if (!ApkInstallCallbacks.matches(expected, expectedSession, actual, actualSession)) return

      // A missing status defaults to STATUS_FAILURE, so it falls into the error branch.
      val status =
        intent.getIntExtra(
          PackageInstaller.EXTRA_STATUS,
          PackageInstaller.STATUS_FAILURE,
        )
      val state = JSONObject()
      when (status) {
        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
          // On API 33 and later the typed getter is used; older releases use the untyped
          // deprecated form.
          val action =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
              @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
          // A null confirmation intent is reported as cancelled. The token and session are kept,
          // because the status is still pending, so a later callback for the same session can
          // still match.
          pendingUserAction =
            if (action == null) null else PendingAction(expected, expectedSession, action)
          state
            .put("state", if (action == null) "cancelled" else "confirm-install")
            .put(
              "message",
              if (action == null) {
                "La confirmation Android a été interrompue. Touchez Reprendre l’installation."
              } else {
                "Touchez Installer pour confirmer la mise à jour dans Android."
              },
            )
        }
        PackageInstaller.STATUS_SUCCESS -> {
          pendingUserAction = null
          state.put("state", "current")
          // On success the cached APK is deleted and the token and session are forgotten; the
          // removal at the end repeats this harmlessly.
          File(context.filesDir, "apk-updates/valvimex-update.apk").delete()
          preferences.edit().remove("token").remove("session").apply()
        }
        else -> {
          pendingUserAction = null
          // ApkInstallProblems supplies the code and message. Only STATUS_FAILURE_ABORTED counts
          // as "cancelled"; every other failure counts as "error".
          val problem = ApkInstallProblems.status(status)
          state
            .put("state", if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "cancelled" else "error")
            .put("errorCode", problem.code)
            .put("androidStatus", status)
            .put("message", problem.message)
        }
      }
      // The instance reads this state back through savedState() when refreshInstallStatus runs, so
      // the progress broadcast only signals that the state changed.
      preferences.edit().putString("state", state.toString()).apply()
      // Token and session survive only while Android waits for the user, so the next callback for
      // that session still passes the match check.
      if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
        preferences.edit().remove("token").remove("session").apply()
      }
      context.sendBroadcast(
        Intent(context.packageName + INSTALL_PROGRESS).setPackage(context.packageName),
      )
      }
    }
  }

  /**
   * One thread runs downloads, recovery, installs and delayed polls in submission order, so they
   * never overlap.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor()
  /**
   * Set by download and recoverCached for the whole background job; while it is set, install,
   * refresh and canInstall are refused.
   */
  private val busy = AtomicBoolean(false)
  /**
   * Set by install until its background job finishes; it blocks a second install and any new
   * download or recovery.
   */
  private val installing = AtomicBoolean(false)
  /**
   * Once true, update, clearCompleted and clearSession do nothing, and background steps throw
   * InterruptedIOException.
   */
  internal val closed = AtomicBoolean(false)
  private val directory = File(context.filesDir, "apk-updates").apply { mkdirs() }
  private val preferences =
    context.getSharedPreferences(INSTALL_PREFERENCES, Context.MODE_PRIVATE)

  /**
   * Current state object, replaced as a whole rather than edited in place, so readers on other
   * threads see a complete value.
   */
  @Volatile private var state: JSONObject
  /**
   * File that passed verify in this process. Together with expectedBytes and expectedMetadata it
   * gates canInstall.
   */
  @Volatile private var verified: File? = null
  @Volatile internal var expectedBytes = 0L
  @Volatile internal var expectedMetadata: JSONObject? = null
  /**
   * Most recent HTTP connection, kept so close() can disconnect it and unblock a read in progress.
   */
  @Volatile private var activeConnection: HttpURLConnection? = null
  /**
   * Pending delayed refresh; only scheduleSessionCheck replaces it.
   */
  private var sessionPoll: ScheduledFuture<*>? = null

  init {
    // Initialized first so that mark and recoverCached can read state during construction.
    state =
      JSONObject().put("state", "idle")
    // If the installed version already reaches the journaled target, the update is done. Example:
    // targetCode 42 with VERSION_CODE 42 clears everything and sets "current".
    val completedTarget = preferences.getLong("targetCode", 0L)
    if (completedTarget > 0L && BuildConfig.VERSION_CODE >= completedTarget) {
      clearCompleted()
    } else if (
      preferences.contains("releaseMetadata") ||
        File(directory, "valvimex-update.apk").exists()
    ) {
      // Cached metadata or APK is re-verified in the background, resuming from the saved phase, or
      // from "ready" if none is saved.
      recoverCached(savedState().optString("state", "ready"))
    } else {
      state = savedState()
      if (setOf(
          "checking",
          "downloading",
          "ready",
          "waiting",
          "permission",
          "installing",
          "confirming",
          "confirm-install",
        ).contains(state.optString("state"))
      ) {
        // A saved mid-flow phase with nothing cached cannot resume, so the state becomes an error
        // that asks for a new download.
        mark(
          "error",
          "Reprenez le téléchargement pour vérifier cette mise à jour.",
          "download-required",
        )
      }
    }
  }

  /**
   * A missing or unparsable saved state falls back to idle.
   */
  private fun savedState(): JSONObject = try {
    JSONObject(preferences.getString("state", null) ?: """{"state":"idle"}""")
  } catch (_: Throwable) {
    JSONObject().put("state", "idle")
  }

  /**
   * Returns a copy, so callers cannot change the internal state; recoveryRequired is true only for
   * the download-required error code.
   */
  fun status(): JSONObject =
    JSONObject(state.toString())
      .put("supported", true)
      .put("nativeCode", BuildConfig.VERSION_CODE)
      .put("canInstall", canInstall())
      .put("recoveryRequired", state.optString("errorCode") == "download-required")

  /**
   * Stores a copy made by a string round trip, so later edits to value do not leak in. The write
   * uses apply, which is asynchronous. When closed, returns without notifying; notify runs outside
   * the lock.
   */
  private fun update(value: JSONObject) {
    synchronized(FILE_LOCK) {
    if (closed.get()) return
    state = JSONObject(value.toString())
    preferences.edit().putString("state", state.toString()).apply()
    }
    notify(status())
  }

  /**
   * Starts from the current state, so keys such as version and progress are kept. A null message
   * or errorCode removes that key, and androidStatus is always dropped.
   */
  fun mark(value: String, message: String? = null, errorCode: String? = null) {
    val updated = JSONObject(state.toString()).put("state", value)
    if (message == null) updated.remove("message") else updated.put("message", message)
    if (errorCode == null) updated.remove("errorCode") else updated.put("errorCode", errorCode)
    updated.remove("androidStatus")
    update(updated)
  }

  /**
   * Resets memory, file and journal to "current". commit is synchronous, so the journal is empty
   * before the next step. No notify happens here; callers notify.
   */
  private fun clearCompleted() {
    synchronized(FILE_LOCK) {
    if (closed.get()) return
    verified = null
    expectedMetadata = null
    pendingUserAction = null
    File(directory, "valvimex-update.apk").delete()
    preferences
      .edit()
      .remove("state")
      .remove("token")
      .remove("session")
      .remove("targetCode")
      .remove("releaseMetadata")
      .remove("metadataServer")
      .commit()
    state = JSONObject().put("state", "current")
    }
  }

  /**
   * Reloads the journaled metadata. It is rejected when absent, longer than 16×1024 characters,
   * saved for a different server (both compared without trailing slashes), unparsable, refused by
   * the policy, or when its versionCode differs from targetCode. Returns the stored object itself.
   */
  private fun metadata(): JSONObject {
    val raw =
      preferences.getString("releaseMetadata", null)
        ?: throw ApkUpdateValidationException(
          "download-required",
          "Reprenez le téléchargement pour vérifier cette mise à jour.",
        )
    if (raw.length > 16 * 1024 || preferences.getString("metadataServer", null) != server.trimEnd('/')) {
      throw ApkUpdateValidationException(
        "metadata-invalid",
        "Le descriptif conservé est invalide. Reprenez le téléchargement.",
      )
    }
    val stored =
      try {
        JSONObject(raw)
      } catch (_: Throwable) {
        throw ApkUpdateValidationException(
          "metadata-invalid",
          "Le descriptif conservé est invalide. Reprenez le téléchargement.",
        )
      }
    val release = release(stored)
    ApkUpdatePolicy.metadata(release, context.packageName)
    if (release.code != preferences.getLong("targetCode", 0L)) {
      throw ApkUpdateValidationException(
        "metadata-invalid",
        "Le descriptif conservé a changé. Reprenez le téléchargement.",
      )
    }
    return stored
  }

  /**
   * A negative journaled id means no session; an unknown id yields null. Owned means both the
   * installer package and the app package are this app.
   */
  internal fun ownSession(): ApkRecoverySession? {
    val id = preferences.getInt("session", -1)
    if (id < 0) return null
    val info =
      try {
        context.packageManager.packageInstaller.getSessionInfo(id)
      } catch (_: SecurityException) {
        // A session this app may not inspect is treated as neither owned nor active.
        return ApkRecoverySession(id, owned = false, active = false)
      } ?: return null
    return ApkRecoverySession(
      id,
      owned = (
        info.installerPackageName == context.packageName &&
          info.appPackageName == context.packageName
        ),
      active = info.isActive,
    )
  }

  /**
   * With an expectedId, nothing is cleared if the journal now names another session, so a failure
   * path cannot erase a newer session's token.
   */
  private fun clearSession(expectedId: Int? = null) {
    synchronized(FILE_LOCK) {
    if (closed.get()) return
    if (expectedId != null && preferences.getInt("session", -1) != expectedId) return
    pendingUserAction = null
    preferences.edit().remove("token").remove("session").commit()
    }
  }

  /**
   * Abandons only the journaled session with this id, and only if this app owns it. A session
   * Android is still processing is refused with session-busy.
   */
  internal fun abandonOwnSession(id: Int) {
    synchronized(FILE_LOCK) {
    if (closed.get()) throw InterruptedIOException("Updater closed")
    val owned = ownSession()
    if (owned == null || owned.id != id || !owned.owned) return
    if (owned.active) {
      throw ApkUpdateValidationException(
        "session-busy",
        "Android termine déjà cette installation. Attendez quelques instants.",
      )
    }
    context.packageManager.packageInstaller.abandonSession(id)
    }
  }

  /**
   * A stored confirmation intent counts only while its token and session still match the journal.
   */
  fun hasUserAction(): Boolean {
    val action = pendingUserAction ?: return false
    return ApkInstallCallbacks.matches(
      preferences.getString("token", null),
      preferences.getInt("session", -1),
      action.token,
      action.session,
    )
  }

  /**
   * Refuses to start when closed, installing or busy. The "checking" message is skipped when a
   * file is already verified in memory.
   */
  private fun recoverCached(previousState: String) {
    if (closed.get() || installing.get() || !busy.compareAndSet(false, true)) return
    if (verified == null) mark("checking", "Vérification du téléchargement conservé…")
    executor.execute {
      try {
        // Throws before any file work if the journaled metadata is invalid; the catch then reports
        // it as a non-download failure.
        val stored = metadata()
        val apk = File(directory, "valvimex-update.apk")
        val recovery =
          ApkInstallRecovery(
            object : ApkRecoveryPort {
              override fun cachedRelease(): ApkRelease = release(stored)
              // Runs the full verify first and sets the in-memory fields only after it succeeds;
              // verified is set before expectedBytes and expectedMetadata.
              override fun validate(release: ApkRelease) {
                verify(apk, stored)
                if (closed.get()) throw InterruptedIOException("Updater closed")
                verified = apk
                expectedBytes = release.bytes
                expectedMetadata = JSONObject(stored.toString())
              }
              override fun session(): ApkRecoverySession? {
                if (closed.get()) throw InterruptedIOException("Updater closed")
                return ownSession()
              }
              override fun pendingActionAvailable(): Boolean = hasUserAction()
              override fun permissionGranted(): Boolean =
                context.packageManager.canRequestPackageInstalls()
              override fun abandonOwnSession(id: Int) = this@ApkUpdates.abandonOwnSession(id)
              override fun clearSession() = this@ApkUpdates.clearSession()
            },
          )
        // ApkInstallRecovery picks the next phase through this port; an "installing" result starts
        // polling the session.
        val result = recovery.recover(previousState)
        mark(result.phase, result.message)
        if (result.phase == "installing") scheduleSessionCheck()
      } catch (error: Exception) {
        verified = null
        failure(error, download = false)
      } finally {
        busy.set(false)
        if (!closed.get()) notify(status())
      }
    }
  }

  /**
   * Skips while closed or busy. It reloads the state that installerResult may have saved, then
   * picks one path: keep polling an active owned session, resume recovery when metadata is
   * journaled but the file is unverified or a phase is mid-install, or just notify.
   */
  fun refreshInstallStatus() {
    if (closed.get() || busy.get()) return
    state = savedState()
    if (installing.get()) {
      notify(status())
      return
    }
    val activelyInstalling =
      verified != null && state.optString("state") == "installing" &&
        try {
          // Any failure to query the session counts as not active.
          ownSession().let { it != null && it.owned && it.active }
        } catch (_: Throwable) { false }
    if (activelyInstalling) {
      notify(status())
      scheduleSessionCheck()
    } else if (preferences.contains("releaseMetadata") &&
      (verified == null ||
        setOf("permission", "installing", "confirming", "confirm-install")
          .contains(state.optString("state")))
    ) {
      recoverCached(state.optString("state"))
    } else {
      notify(status())
    }
  }

  /**
   * A grant resumes recovery from the "permission" phase; a refusal records the permission error
   * code.
   */
  fun permissionResult(granted: Boolean) {
    if (granted) {
      recoverCached("permission")
    } else {
      mark(
        "permission-denied",
        "Autorisez Check Games à installer ses mises à jour, puis touchez Installer.",
        "permission",
      )
    }
  }

  /**
   * Synchronized on the instance, and the previous poll is cancelled, so at most one refresh is
   * pending. Because the refresh can call this again, polling repeats every 2 seconds while an
   * owned session stays active.
   */
  @Synchronized
  private fun scheduleSessionCheck() {
    if (closed.get()) return
    sessionPoll?.cancel(false)
    sessionPoll =
      executor.schedule(
        { refreshInstallStatus() },
        2,
        TimeUnit.SECONDS,
      )
  }

  /**
   * Maps an exception to an error code and message. Validation errors keep their own code and
   * text. SecurityException gives android-permission. IOException gives "connection" during
   * download and "storage-io" otherwise. Anything else gives "download" or "installer-session".
   * InterruptedIOException from close() is an IOException, so during a download it reports
   * "connection".
   */
  private fun failure(error: Exception, download: Boolean) {
    val validation = error is ApkUpdateValidationException
    val code =
      (error as? ApkUpdateValidationException)?.errorCode
        ?: when {
          error is SecurityException -> "android-permission"
          error is IOException -> if (download) "connection" else "storage-io"
          download -> "download"
          else -> "installer-session"
        }
    val message =
      when {
        validation -> error.message
        error is SecurityException ->
          "Android refuse cette installation. Vérifiez l’autorisation d’installer Check Games."
        error is IOException && download ->
          "Connexion interrompue. Vérifiez Internet et reprenez le téléchargement."
        error is IOException ->
          "Android n’a pas pu écrire la mise à jour. Vérifiez l’espace disponible, puis reprenez."
        else -> "La mise à jour n’a pas pu être préparée. Vous pouvez réessayer."
      }
    mark("error", message, code)
  }

  /**
   * Both the server and the final URL must use https and share host and port. Redirects are
   * disabled, so a response cannot move the request elsewhere. Identity encoding keeps
   * Content-Length equal to the raw byte count.
   */
  private fun get(relativePath: String): HttpURLConnection {
    val reference = URL(server)
    val url = URL(server.trimEnd('/') + relativePath)
    if (reference.protocol != "https" || url.protocol != "https" ||
      url.host != reference.host || url.port != reference.port) {
      throw ApkUpdateValidationException(
        "server-origin",
        "L’adresse de cette mise à jour n’est pas autorisée.",
      )
    }
    if (closed.get()) throw InterruptedIOException("Updater closed")
    return (url.openConnection() as HttpURLConnection).also {
      activeConnection = it
      it.connectTimeout = 12_000
      it.readTimeout = 20_000
      it.instanceFollowRedirects = false
      it.setRequestProperty("Cache-Control", "no-cache")
      it.setRequestProperty("Accept-Encoding", "identity")
    }
  }

  /**
   * Streams the file in 64 KiB blocks and returns the SHA-256 digest as lowercase hex.
   */
  private fun digest(file: File): String {
    val messageDigest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buffer = ByteArray(65536)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        messageDigest.update(buffer, 0, read)
      }
    }
    return messageDigest.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * API 28 and later read apkContentsSigners; older releases read signatures. Null yields an empty
   * set. Each certificate is reduced to a SHA-256 hex string, and a set is returned, so order and
   * duplicates do not matter.
   */
  private fun signers(info: PackageInfo): Set<String> {
    val signatures =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners ?: emptyArray()
      } else {
        @Suppress("DEPRECATION") info.signatures ?: emptyArray()
      }
    return signatures.map { signature ->
      MessageDigest.getInstance("SHA-256")
        .digest(signature.toByteArray())
        .joinToString("") { "%02x".format(it) }
    }.toSet()
  }

  /**
   * Throws ApkUpdateValidationException at the first failed check. The checks run in order:
   * metadata policy, then the file (a regular file, not a symlink, directly inside the update
   * directory after canonicalization), then size and hash, and only then parsing the archive and
   * comparing package, version and signers with the installed app.
   */
  internal fun verify(file: File, metadata: JSONObject) {
    val release = release(metadata)
    ApkUpdatePolicy.metadata(release, context.packageName)
    if (!file.isFile || Files.isSymbolicLink(file.toPath()) ||
      file.canonicalFile.parentFile != directory.canonicalFile) {
      throw ApkUpdateValidationException(
        "download-required",
        "Le téléchargement conservé est absent. Reprenez le téléchargement.",
      )
    }
    ApkUpdatePolicy.content(release, file.length(), digest(file))

    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
    val archive =
      context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
        ?: throw ApkUpdateValidationException(
          "invalid-package",
          "Ce fichier Android est invalide. Reprenez le téléchargement.",
        )
    val current = context.packageManager.getPackageInfo(context.packageName, flags)
    val candidateCode =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode
      else @Suppress("DEPRECATION") archive.versionCode.toLong()
    ApkUpdatePolicy.archive(release,
      context.packageName, BuildConfig.VERSION_CODE.toLong(), archive.packageName,
      archive.versionName, candidateCode, signers(archive), signers(current))
  }

  /**
   * A missing or wrongly typed field raises JSONException, which is reported as metadata-invalid.
   */
  internal fun release(metadata: JSONObject): ApkRelease {
    return try {
      ApkRelease(
        metadata.getString("packageName"),
        metadata.getString("version"),
        metadata.getLong("versionCode"),
        metadata.getLong("bytes"),
        metadata.getString("sha256"),
      )
    } catch (_: JSONException) {
      throw ApkUpdateValidationException(
        "metadata-invalid",
        "Le descriptif de cette mise à jour est invalide.",
      )
    }
  }

  /**
   * Returns the current status without starting when closed, installing or busy. Otherwise it
   * clears the in-memory verification and starts the job.
   */
  fun download(): JSONObject {
    if (closed.get() || installing.get() || !busy.compareAndSet(false, true)) return status()
    verified = null
    expectedMetadata = null
    update(JSONObject().put("state", "checking"))
    executor.execute {
      // A random name keeps this attempt apart from leftovers; the finally block always deletes
      // it.
      val pending = File(directory, "pending-download-${UUID.randomUUID()}.apk")
      try {
        val metadataConnection = get("/downloads/version.json")
        val metadata =
          try {
            if (metadataConnection.responseCode != HttpURLConnection.HTTP_OK) {
              throw ApkUpdateValidationException(
                "server-unavailable",
                "La version Android est momentanément indisponible.",
              )
            }
            metadataConnection.inputStream.use { input ->
              val buffer = ByteArrayOutputStream()
              val data = ByteArray(4096)
              while (true) {
                val read = input.read(data)
                if (read < 0) break
                // The size is checked before each write, so a body of exactly 16384 bytes is
                // accepted and 16385 is rejected.
                if (buffer.size() + read > 16 * 1024) {
                  throw ApkUpdateValidationException(
                    "metadata-invalid",
                    "Le descriptif de cette mise à jour est trop volumineux.",
                  )
                }
                buffer.write(data, 0, read)
              }
              try {
                JSONObject(buffer.toString("UTF-8"))
              } catch (_: JSONException) {
                throw ApkUpdateValidationException(
                  "metadata-invalid",
                  "Le descriptif de cette mise à jour est invalide.",
                )
              }
            }
          } finally {
            metadataConnection.disconnect()
          }
        val release = release(metadata)
        val expectedBytes = release.bytes
        val version = release.version
        ApkUpdatePolicy.metadata(release, context.packageName)
        // A release that is not newer ends the job as current. Example: remote 41 with installed
        // 41 clears the journal; the finally block still runs.
        if (metadata.getLong("versionCode") <= BuildConfig.VERSION_CODE) {
          clearCompleted()
          notify(status())
          return@execute
        }

        val downloaded = File(directory, "valvimex-update.apk")
        var reusedExisting = false
        // A cached APK with matching size and hash is copied and re-verified instead of being
        // downloaded again.
        if (downloaded.isFile && downloaded.length() == expectedBytes &&
          digest(downloaded) == metadata.getString("sha256")) {
          downloaded.copyTo(pending, overwrite = true)
          verify(pending, metadata)
          reusedExisting = true
        }
        if (!reusedExisting) {

        val available = directory.usableSpace
        // The free space must exceed the APK size plus 32 MiB; for example, a 50 MiB APK needs
        // more than 82 MiB free.
        if (available <= expectedBytes + 32 * 1024 * 1024) {
          throw ApkUpdateValidationException(
            "storage",
            "Libérez de l’espace sur votre téléphone, puis réessayez.",
          )
        }
        update(
          JSONObject()
            .put("state", "downloading")
            .put("version", version)
            .put("progress", 0),
        )

        val apkConnection = get("/downloads/valvimex-latest.apk")
        try {
          if (apkConnection.responseCode != HttpURLConnection.HTTP_OK) {
            throw ApkUpdateValidationException(
              "download-unavailable",
              "Le téléchargement est momentanément indisponible.",
            )
          }
          val remoteBytes = apkConnection.contentLengthLong
          // -1 means the length is unknown, so only a declared mismatch is rejected here; the loop
          // enforces the count anyway.
          if (remoteBytes >= 0 && remoteBytes != expectedBytes) {
            throw ApkUpdateValidationException(
              "download-changed",
              "Le fichier a changé. Relancez la mise à jour.",
            )
          }
          apkConnection.inputStream.use { input ->
            FileOutputStream(pending).use { output ->
              val buffer = ByteArray(65536)
              var written = 0L
              var lastAnnouncedProgress = -1
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                written += read
                // Extra bytes are rejected before they are written.
                if (written > expectedBytes) {
                  throw ApkUpdateValidationException(
                    "download-changed",
                    "Le fichier a changé. Relancez la mise à jour.",
                  )
                }
                output.write(buffer, 0, read)
                // Whole percent, published only when it changes. Example: 5,000,000 of 20,000,000
                // bytes gives 25.
                val progress = ((written * 100) / expectedBytes).toInt()
                if (progress != lastAnnouncedProgress) {
                  lastAnnouncedProgress = progress
                  update(
                    JSONObject()
                      .put("state", "downloading")
                      .put("version", version)
                      .put("progress", progress),
                  )
                }
              }
              if (written != expectedBytes) {
                throw ApkUpdateValidationException(
                  "download-incomplete",
                  "Le téléchargement a été interrompu. Réessayez.",
                )
              }
              // Flushed to disk before verify and the rename.
              output.fd.sync()
            }
          }
          verify(pending, metadata)
        } finally {
          apkConnection.disconnect()
        }
        }
        // Under the lock: abort if closed, atomically replace the cached APK, then commit the
        // journal synchronously. If the commit fails, the error is raised after the move. The
        // in-memory fields are set last, with verified last of all.
        synchronized(FILE_LOCK) {
          if (closed.get()) return@execute
          Files.move(
            pending.toPath(),
            downloaded.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
          )
          val ready = JSONObject().put("state", "ready").put("version", version)
            .put("progress", 100)
          val persisted = preferences.edit()
            .putLong("targetCode", metadata.getLong("versionCode"))
            .putString("releaseMetadata", metadata.toString())
            .putString("metadataServer", server.trimEnd('/'))
            .putString("state", ready.toString())
            .commit()
          if (!persisted) {
            throw ApkUpdateValidationException(
              "journal-storage",
              "Le téléchargement est terminé, mais sa sauvegarde a échoué. Vérifiez l’espace disponible.",
            )
          }
          this@ApkUpdates.expectedBytes = expectedBytes
          expectedMetadata = JSONObject(metadata.toString())
          verified = downloaded
          update(ready)
        }
      } catch (error: Exception) {
        verified = null
        failure(error, download = true)
      } finally {
        pending.delete()
        busy.set(false)
        if (!closed.get()) notify(status())
      }
    }
    return status()
  }

  /**
   * Checks only the file's presence and length; install re-runs the full hash and signature
   * checks.
   */
  fun canInstall(): Boolean {
    if (closed.get() || busy.get() || expectedMetadata == null) return false
    val file = verified ?: return false
    return file.isFile && file.length() == expectedBytes
  }

  /**
   * Hands out the confirmation intent once and then clears it, so repeated calls return null until
   * Android reports again.
   */
  fun takeUserAction(): Intent? {
    synchronized(FILE_LOCK) {
      if (!hasUserAction()) return null
      return pendingUserAction.also { pendingUserAction = null }?.intent
    }
  }

  /**
   * confirmSafe receives a callback that the caller must invoke with true or false. A concurrent
   * call, or a call while busy or closed, returns without changing state.
   */
  fun install(confirmSafe: ((Boolean) -> Unit) -> Unit) {
    if (closed.get() || busy.get() || !installing.compareAndSet(false, true)) return
    val file = verified
    if (file == null || !canInstall()) {
      installing.set(false)
      mark("error", "Téléchargez d’abord la mise à jour.")
      return
    }
    mark("installing")
    executor.execute {
      val installer = context.packageManager.packageInstaller
      var sessionId = -1
      try {
        // Re-verified against the journaled metadata right before staging, since the file may have
        // changed since download.
        verify(file, metadata())

        // An owned session that Android is still processing is left to finish;
        // an idle owned session is abandoned before a new one is created.
        ownSession()?.let { owned ->
          if (owned.owned && owned.active) {
            mark("installing", "Android termine déjà cette installation.")
            scheduleSessionCheck()
            return@execute
          }
          if (owned.owned) abandonOwnSession(owned.id)
        }
        // Drops any earlier token and session before a new session is created.
        clearSession()

        val params =
          PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(file.length())
        params.setInstallReason(PackageManager.INSTALL_REASON_USER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // The policy decides whether Android may skip the confirmation prompt.
          params.setRequireUserAction(
            if (
              ApkUpdatePolicy.automaticInstallation(
                Build.VERSION.SDK_INT,
                context.applicationInfo.targetSdkVersion,
              )
            ) {
              PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            } else {
              PackageInstaller.SessionParams.USER_ACTION_REQUIRED
            },
          )
        }
        sessionId = installer.createSession(params)
        // A fresh token per session is journaled with commit under the lock before any bytes are
        // staged, so the callback can be matched whenever it arrives.
        val token = UUID.randomUUID().toString()
        synchronized(FILE_LOCK) {
          if (closed.get()) throw InterruptedIOException("Updater closed")
          if (!preferences.edit()
              .putString("token", token)
              .putInt("session", sessionId)
              .commit()) {
            throw ApkUpdateValidationException(
              "journal-storage",
              "Android n’a pas pu enregistrer la demande d’installation. " +
                "Vérifiez l’espace disponible.",
            )
          }
        }
        // The APK is written as "base.apk" with its declared length and fsynced before
        // confirmation is requested.
        installer.openSession(sessionId).use { session ->
          session.openWrite("base.apk", 0, file.length()).use { destination ->
            FileInputStream(file).use { source -> source.copyTo(destination, 65536) }
            session.fsync(destination)
          }
          // Confirmation is asked once every byte is staged; without an answer
          // within ten seconds the session is abandoned.
          val allowed = CountDownLatch(1)
          val permitted = AtomicBoolean(false)
          confirmSafe {
            permitted.set(it)
            allowed.countDown()
          }
          // A refusal or timeout abandons the session and sets "waiting"; the verified file is
          // kept for a retry.
          if (!allowed.await(10, TimeUnit.SECONDS) || !permitted.get()) {
            session.abandon()
            clearSession(sessionId)
            mark("waiting")
          } else {
          val intent =
            Intent(context, ApkInstallReceiver::class.java)
              .setAction(context.packageName + INSTALL_RESULT)
              .putExtra("token", token)
          // FLAG_MUTABLE on API 31 and later lets the installer add its status and session extras.
          // Using the session id as request code keeps sessions apart, and FLAG_UPDATE_CURRENT
          // refreshes the token extra.
          val flags =
            PendingIntent.FLAG_UPDATE_CURRENT or
              (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
                else 0
              )
          session.commit(
            PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender,
          )
          }
        }
      } catch (error: Exception) {
        // A created session is abandoned, ignoring errors, and its journal entries are cleared
        // only if they still name it.
        if (sessionId >= 0) {
          runCatching { installer.abandonSession(sessionId) }
          clearSession(sessionId)
        }
        // Re-derive trust after a failed package contract before allowing a retry
        // to reuse the staged file. Transient storage or journal failures keep it.
        if (error is ApkUpdateValidationException &&
          error.errorCode in
            setOf(
              "integrity",
              "signature",
              "package-version",
              "invalid-package",
              "metadata-invalid",
              "download-required",
            )) {
          verified = null
        }
        failure(error, download = false)
      } finally {
        // Released in every outcome; the "installing" state itself changes only through later
        // callbacks or refreshes.
        installing.set(false)
      }
    }
  }

  /**
   * closed is set under the lock, so no locked section runs halfway across it. Then the poll is
   * cancelled, the open connection is dropped to end a blocking read, and the executor is
   * interrupted; the instance cannot be reused.
   */
  fun close() {
    synchronized(FILE_LOCK) {
      closed.set(true)
    }
    sessionPoll?.cancel(false)
    activeConnection?.disconnect()
    executor.shutdownNow()
  }
}
