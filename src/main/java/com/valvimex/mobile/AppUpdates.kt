/*
 * Downloads, verifies, stages and switches between signed releases of the app's interface files,
 * and falls back to copies bundled in the APK assets. A check on the single background thread
 * fetches a signed envelope, verifies and parses it, then downloads only the files that neither
 * match the bundle nor already exist as verified objects named by their SHA-256. The result is
 * recorded as pending. apply promotes the pending release to current, keeps the old current as
 * previous and marks the boot as unconfirmed. confirmBoot clears that mark, and otherwise the next
 * construction rolls back. State is shared through JSON files under filesDir, shared preferences
 * and volatile fields.
 */
package com.valvimex.mobile

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class AppUpdates(
    private val context: Context,
    private val server: String,
    private val notify: (JSONObject) -> Unit,
) {
    /**
     * hash is the lowercase hex SHA-256 of the file, and it also names the object file under
     * objects.
     */
    private data class Entry(val path: String, val hash: String, val size: Long)
    /**
     * envelope keeps the raw signed text so it can be written to disk and verified again each time
     * it is loaded.
     */
    private data class Release(
        val envelope: String,
        val sequence: Long,
        val version: String,
        val minimum: Int,
        val files: Map<String, Entry>,
    )

    /**
     * root holds current.json, previous.json, pending.json and their temporary files, while
     * objects holds files named by hash plus ".part" files during a download.
     */
    private val root = File(context.filesDir, "signed-updates").apply { mkdirs() }
    private val objects = File(root, "objects").apply { mkdirs() }
    private val preferences = context.getSharedPreferences("signed-updates", Context.MODE_PRIVATE)
    /**
     * The single thread runs checks, activations and cleanups one at a time, so a cleanup never
     * overlaps a download.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val checking = AtomicBoolean(false)
    /**
     * Read once at construction: "version" is the floor that every release must reach, and "files"
     * maps each bundled path to its hash.
     */
    private val base = JSONObject(context.assets.open("native-bundle.json").bufferedReader().use { it.readText() })
    private val bundled = base.getJSONObject("files")
    /**
     * active is what open serves, pending is downloaded but not yet applied, and waitingForBoot
     * mirrors the awaitingBoot preference for this process.
     */
    @Volatile private var active: Release? = null
    @Volatile private var pending: Release? = null
    @Volatile private var waitingForBoot = false
    @Volatile private var state = JSONObject().put("state", "current").put("version", base.getString("version"))

    init {
        // A release whose boot was never confirmed is rolled back on the next start.
        if (preferences.getBoolean("awaitingBoot", false)) rollback()
        // load yields null when current.json is missing, fails verification, needs newer native
        // code, is older than the bundle or has missing objects.
        active = load("current.json")
        active?.let { state.put("version", it.version).put("sequence", it.sequence) }
    }

    /**
     * Reads the whole stream in 64 KiB chunks, closes it and returns 64 lowercase hex characters,
     * the same form the manifest requires.
     */
    private fun hash(stream: java.io.InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        stream.use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val length = input.read(buffer)
                if (length < 0) break
                digest.update(buffer, 0, length)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Accepts relative slash-separated paths only: "js/app.js" passes, while "js//app.js", "../x",
     * "/x" and "c:x" fail, as do the reserved prefixes and the bundle descriptor name.
     */
    private fun validPath(path: String) = path.length in 1..220 &&
        !path.startsWith("/") && !path.contains('\\') && !path.contains(':') &&
        path.split('/').all { it.isNotEmpty() && it != "." && it != ".." } &&
        !path.startsWith("admin/") && !path.startsWith("app-updates/") &&
        path != "native-bundle.json"

    private fun parse(envelope: String): Release {
        // The size cap applies to the UTF-8 bytes before any JSON parsing.
        require(envelope.toByteArray(Charsets.UTF_8).size <= 512 * 1024) { "Descriptif de mise à jour trop volumineux." }
        val root = JSONObject(envelope)
        val payload = Base64.decode(root.getString("payload"), Base64.DEFAULT)
        // The signature covers a fixed domain prefix followed by the payload bytes.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            val key = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(
                    Base64.decode(
                        BuildConfig.UPDATE_PUBLIC_KEY,
                        Base64.DEFAULT,
                    ),
                ),
            )
            initVerify(key)
            // Because the prefix is part of the signed data, a signature made over the bare
            // payload does not verify here.
            update("valvimex-interface-v1\n".toByteArray(Charsets.UTF_8))
            update(payload)
        }
        // Verification happens before the payload is parsed, so no manifest field is read from
        // unverified bytes.
        require(signature.verify(Base64.decode(root.getString("signature"), Base64.DEFAULT))) {
            "La signature de cette mise à jour est invalide."
        }
        val manifest = JSONObject(payload.toString(Charsets.UTF_8))
        require(manifest.getInt("schema") == 1)
        val version = manifest.getString("version")
        // Exactly three numeric components are required, which currentEnough relies on when it
        // indexes 0..2.
        require(version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")))
        val sequence = manifest.getLong("sequence")
        require(sequence > 0)
        val files = manifest.getJSONArray("files")
        require(files.length() in 10..2000)
        var total = 0L
        val entries = buildMap {
            for (index in 0 until files.length()) {
                val item = files.getJSONObject(index)
                val path = item.getString("path")
                val digest = item.getString("sha256")
                val size = item.getLong("size")
                // Each entry needs a valid path, a 64-character lowercase hex digest and a size
                // from 0 to 64 MiB, and a repeated path rejects the whole manifest.
                require(validPath(path) && digest.matches(Regex("[a-f0-9]{64}")) && size in 0..64 * 1024 * 1024L && !containsKey(path)) {
                    "Fichier de mise à jour invalide."
                }
                put(path, Entry(path, digest, size))
                total += size
            }
        }
        // The total across entries must stay within 256 MiB, and index.html and app.js must both
        // be listed.
        require(total <= 256 * 1024 * 1024L && entries.containsKey("index.html") && entries.containsKey("app.js"))
        // minimumNativeCode is not range-checked here; callers compare it with VERSION_CODE.
        return Release(envelope, sequence, version, manifest.getInt("minimumNativeCode"), entries)
    }

    /**
     * Compares components numerically against the bundled version: remote 1.10.0 against local
     * 1.9.3 differs at index 1, and 10 > 9 gives true. Equal versions also give true.
     */
    private fun currentEnough(version: String): Boolean {
        val remote = version.split('.').map { it.toInt() }
        val local = base.getString("version").split('.').map { it.toInt() }
        for (index in 0..2) if (remote[index] != local[index]) return remote[index] > local[index]
        return true
    }

    /**
     * optString returns an empty string for unbundled paths, which never equals a 64-character
     * hash.
     */
    private fun usesBundle(entry: Entry) = bundled.optString(entry.path) == entry.hash

    /**
     * Every object is rehashed in full, so the cost grows with the release's total downloaded
     * size.
     */
    private fun available(release: Release) = release.files.values.all { entry ->
        usesBundle(entry) || File(objects, entry.hash).let { file ->
            file.isFile && file.length() == entry.size && hash(file.inputStream()) == entry.hash
        }
    }

    /**
     * Any failure, including a bad signature or unreadable file, becomes null rather than an
     * exception.
     */
    private fun load(name: String): Release? = runCatching {
        parse(File(root, name).readText()).takeIf { it.minimum <= BuildConfig.VERSION_CODE && currentEnough(it.version) && available(it) }
    }.getOrNull()

    // Writes a synced temporary file, then renames it over the target.
    private fun atomic(file: File, text: String) {
        // The temporary file sits in root beside every target this is used for, so the move is a
        // rename within one directory.
        val temporary = File(root, "${file.name}.tmp")
        FileOutputStream(temporary).use { stream -> stream.write(text.toByteArray(Charsets.UTF_8)); stream.fd.sync() }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Replaces the state and hands the listener a copy, so the listener cannot change the stored
     * object.
     */
    @Synchronized
    private fun status(value: JSONObject) {
        state = value
        notify(JSONObject(value.toString()))
    }

    /**
     * canApply reflects whether a downloaded release is waiting for apply.
     */
    fun status(): JSONObject = JSONObject(state.toString())
        .put("nativeVersion", BuildConfig.VERSION_NAME)
        .put("nativeCode", BuildConfig.VERSION_CODE)
        .put("canApply", pending != null)

    private fun get(path: String): HttpURLConnection {
        val target = URL(server.trimEnd('/') + path)
        // Only HTTPS on the configured server's host is allowed, and with redirects disabled a
        // redirect shows up as a non-200 code that callers reject.
        require(target.protocol == "https" && target.host == URL(server).host)
        return (target.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 15_000
            instanceFollowRedirects = false
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    fun check(reply: (JSONObject) -> Unit) {
        // A call made while a check is running gets the current status at once instead of starting
        // a second check.
        if (!checking.compareAndSet(false, true)) return reply(status())
        executor.execute {
            try {
                // In org.json, putting null removes the key, which clears any earlier message.
                status(status().put("state", "checking").put("message", null))
                val descriptorPath = if (context.packageName.endsWith(".qa")) {
                    "/mobile-release-qa.json"
                } else {
                    "/mobile-release.json"
                }
                val connection = get(descriptorPath)
                // The body is capped at the same 512 KiB that parse enforces, and the connection
                // is disconnected on both the error and success paths.
                val envelope = try {
                    if (connection.responseCode != 200) throw IllegalArgumentException("Le service de mises à jour est indisponible.")
                    connection.inputStream.use { input ->
                        val output = java.io.ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            require(output.size() + count <= 512 * 1024)
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray().toString(Charsets.UTF_8)
                    }
                } catch (error: Throwable) {
                    connection.disconnect()
                    throw error
                }
                connection.disconnect()
                val release = parse(envelope)
                // The baseline is the active release's sequence, otherwise the bundle's, otherwise
                // 0.
                val currentSequence = active?.sequence ?: base.optLong("sequence", 0)
                if (release.minimum > BuildConfig.VERSION_CODE) {
                    status(status().put("state", "native-required").put("version", release.version))
                    return@execute reply(status())
                }
                if (!currentEnough(release.version) || release.sequence <= currentSequence) {
                    status(status().put("state", "current"))
                    return@execute reply(status())
                }
                // With every file matching the bundle there is nothing to download, so the release
                // becomes current at once, without apply or boot confirmation.
                if (release.files.values.all(::usesBundle)) {
                    atomic(File(root, "current.json"), envelope)
                    active = release
                    status(status().put("state", "current").put("version", release.version).put("sequence", release.sequence))
                    return@execute reply(status())
                }
                // A sequence that was rolled back is refused, so only a higher sequence can be
                // installed after a failed boot.
                require(release.sequence != preferences.getLong("failedSequence", -1)) { "La version précédente a été restaurée. Une nouvelle version est attendue." }
                val needed = release.files.values.filter { entry ->
                    !usesBundle(entry) && !File(objects, entry.hash).let { file -> file.isFile && file.length() == entry.size && hash(file.inputStream()) == entry.hash }
                }
                val required = needed.sumOf { it.size }
                // The free space must exceed the download plus a 32 MiB margin: a 100 MiB download
                // needs more than 132 MiB usable.
                require(root.usableSpace > required + 32L * 1024 * 1024) { "Libérez de l’espace pour télécharger la mise à jour." }
                var downloaded = 0L
                var completed = 0
                for (entry in needed) {
                    // Writing to ".part" and renaming after verification means a file under its
                    // hash name is always complete.
                    val target = File(objects, entry.hash); val temporary = File(objects, "${entry.hash}.part")
                    val download = get("/app-updates/files/${entry.hash}")
                    try {
                        if (download.responseCode != 200) throw IllegalArgumentException("Un fichier de mise à jour est indisponible.")
                        download.inputStream.use { input -> FileOutputStream(temporary).use { output ->
                            var copied = 0L
                            val buffer = ByteArray(65_536)
                            while (true) {
                                val count = input.read(buffer); if (count < 0) break
                                // The loop aborts as soon as more bytes arrive than declared, and
                                // after it the count must match exactly.
                                copied += count; require(copied <= entry.size); output.write(buffer, 0, count)
                            }
                            require(copied == entry.size); output.fd.sync()
                        } }
                        require(hash(temporary.inputStream()) == entry.hash) { "Le contrôle d’intégrité a échoué." }
                        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                    } finally { download.disconnect(); temporary.delete() }
                    completed += 1; downloaded += entry.size
                    // Progress is measured in bytes: 30 of 120 MiB gives 25. The zero check
                    // matters when every needed file has size 0.
                    status(status().put("state", "downloading").put("progress", if (required == 0L) 100L else (downloaded * 100 / required)).put("version", release.version))
                }
                require(available(release))
                atomic(File(root, "pending.json"), envelope)
                pending = release
                status(status().put("state", "ready").put("version", release.version).put("sequence", release.sequence).put("downloadedFiles", completed))
                reply(status())
            } catch (error: Exception) {
                // A failure reports "offline" unless an earlier pending release exists, and that
                // release stays applicable.
                status(status().put("state", if (pending == null) "offline" else "ready").put("message", error.message ?: "Vérification momentanément indisponible."))
                reply(status())
            } finally { checking.set(false) }
        }
    }

    /**
     * Shares a lock with rollback, so the two never interleave their file and preference writes.
     */
    @Synchronized
    fun apply(): Boolean {
        val update = pending ?: return false
        require(available(update))
        val currentFile = File(root, "current.json")
        if (currentFile.isFile) atomic(File(root, "previous.json"), currentFile.readText()) else File(root, "previous.json").delete()
        // commit writes synchronously before current.json is replaced, so a crash after the
        // replacement still triggers rollback on the next start.
        preferences.edit().putBoolean("awaitingBoot", true).putLong("pendingSequence", update.sequence).commit()
        atomic(currentFile, update.envelope)
        active = update; pending = null; waitingForBoot = true; File(root, "pending.json").delete()
        return true
    }

    fun activate(reply: (Boolean, String?) -> Unit) {
        // Runs on the background thread, so it waits behind any running check, and an error
        // becomes false with a message.
        executor.execute { try { reply(apply(), null) } catch (error: Exception) { reply(false, error.message ?: "Installation impossible.") } }
    }

    fun confirmBoot() {
        // Does nothing unless a boot is awaited, either in memory or in preferences left by an
        // earlier run.
        if (!waitingForBoot && !preferences.getBoolean("awaitingBoot", false)) return
        waitingForBoot = false
        preferences.edit().putBoolean("awaitingBoot", false).remove("pendingSequence").apply()
        status(status().put("state", "current")); cleanup()
    }

    @Synchronized
    fun rollback(): Boolean {
        // The release being abandoned is stored as failedSequence so that check refuses it later.
        val failed = preferences.getLong("pendingSequence", -1)
        val previous = File(root, "previous.json"); val current = File(root, "current.json")
        // Without a previous release, deleting current.json makes the active release null.
        if (previous.isFile) atomic(current, previous.readText()) else current.delete()
        preferences.edit().putBoolean("awaitingBoot", false).putLong("failedSequence", failed).remove("pendingSequence").commit()
        active = load("current.json"); pending = null; waitingForBoot = false
        // The state is replaced directly without notifying, and a null sequence leaves the key
        // out.
        state = JSONObject().put("state", "current").put("version", active?.version ?: base.getString("version")).put("sequence", active?.sequence)
        return true
    }

    /**
     * Reflects only apply calls made in this process, not the stored preference.
     */
    fun bootPending() = waitingForBoot

    // Deletes downloaded objects no longer referenced by the current, previous or pending release.
    private fun cleanup() {
        executor.execute {
            // A missing or invalid descriptor adds no files, and bundled entries are excluded
            // because they have no objects.
            val needed = listOf("current.json", "previous.json", "pending.json").flatMap { name ->
                runCatching { parse(File(root, name).readText()).files.values }.getOrDefault(emptyList())
            }.filter { !usesBundle(it) }.map { it.hash }.toSet()
            objects.listFiles()?.forEach { if (it.name !in needed && !it.name.endsWith(".part")) it.delete() }
        }
    }

    /**
     * Returns null when no release is active, throws for paths absent from the active manifest and
     * reads bundled entries from assets under the same path.
     */
    fun open(path: String): java.io.InputStream? {
        val release = active ?: return null
        val entry = release.files[path] ?: throw FileNotFoundException(path)
        return if (usesBundle(entry)) context.assets.open(path) else File(objects, entry.hash).inputStream()
    }

    /**
     * Queued tasks still finish, but the executor accepts no new ones.
     */
    fun close() { executor.shutdown() }
}
