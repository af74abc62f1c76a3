/*
 * Decides which phase the update flow resumes in after an interruption, reaching storage, sessions
 * and permissions only through ApkRecoveryPort. It first requires a cached release and validates
 * it, then inspects any installer session. A session the app does not own is discarded, and an
 * owned one is reported as awaiting confirmation or still installing, or else abandoned. Only
 * after that does it check install permission and choose ready or cancelled.
 */
package com.valvimex.mobile

import android.content.pm.PackageManager
import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

internal class ApkInstallRecovery(private val port: ApkRecoveryPort) {
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun recover(previousPhase: String): ApkRecoveryResult {
        val release = port.cachedRelease()
            ?: return ApkRecoveryResult("error", "Reprenez le téléchargement pour vérifier cette mise à jour.", true)
        port.validate(release)
        val session = port.session()
        if (session?.owned == false) port.clearSession()
        if (session?.owned == true && port.pendingActionAvailable()) {
            return ApkRecoveryResult("confirm-install", "Touchez Installer pour confirmer la mise à jour dans Android.")
        }
        if (session?.owned == true && session.active) {
            return ApkRecoveryResult("installing", "Android termine la préparation de la mise à jour.")
        }
        val ownedSession = session?.owned == true
        if (ownedSession) port.abandonOwnSession(session.id)
        port.clearSession()
        if (!port.permissionGranted()) {
            return ApkRecoveryResult(
                "permission-denied",
                "Touchez Installer pour autoriser Check Games à installer ses mises à jour.",
            )
        }
        // For example, with no owned session and previousPhase downloading the result is ready.
        // With previousPhase installing, or after abandoning its own session, the result is
        // cancelled.
        if (!ownedSession && previousPhase !in setOf("installing", "confirming", "confirm-install", "cancelled", "error")) {
            return ApkRecoveryResult("ready", "Téléchargement vérifié. La mise à jour est prête.")
        }
        return ApkRecoveryResult(
            "cancelled",
            "Téléchargement vérifié et conservé. Touchez Reprendre l’installation.",
        )
    }
}
