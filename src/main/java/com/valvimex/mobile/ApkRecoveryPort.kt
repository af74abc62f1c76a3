/*
 * Lists the platform operations ApkInstallRecovery relies on: reading and validating the cached
 * release, querying or abandoning the installer session, and checking pending confirmation and
 * install permission. Exceptions from these calls pass straight through recover.
 */
package com.valvimex.mobile

import android.content.pm.PackageManager
import java.io.IOException
import java.io.InterruptedIOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

internal interface ApkRecoveryPort {
    fun cachedRelease(): ApkRelease?
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun validate(release: ApkRelease)
    @Throws(InterruptedIOException::class)
    fun session(): ApkRecoverySession?
    fun pendingActionAvailable(): Boolean
    fun permissionGranted(): Boolean
    @Throws(InterruptedIOException::class)
    fun abandonOwnSession(id: Int)
    fun clearSession()
}
