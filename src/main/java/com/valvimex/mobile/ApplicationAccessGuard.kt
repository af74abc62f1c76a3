/*
 * Holds an access decision taken from signed server attestations in private SharedPreferences.
 * accept verifies an envelope's RSA signature and the attestation fields, then stores the decision
 * together with an expiry on the elapsed-time clock and the boot count. allowed honours that
 * decision only within the same boot and before the expiry. Every public method is synchronized on
 * the instance.
 */
package com.valvimex.mobile

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

import org.json.JSONObject

internal class ApplicationAccessGuard(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("application-access-v1", Context.MODE_PRIVATE)

    /**
     * The ID is created once and committed synchronously, so every later attestation is compared
     * with the same identifier.
     */
    @Synchronized fun installation(): String {
        var value = prefs.getString("installation", null)
        if (value == null) {
            value = UUID.randomUUID().toString()
            prefs.edit().putString("installation", value).commit()
        }
        return value
    }

    private fun boot() = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * Any exception, including a failed require, yields false. Otherwise the result is the commit
     * outcome or allowed().
     */
    @Synchronized fun accept(text: String) = runCatching {
        val envelope = JSONObject(text)
        val publicKey = envelope.getString("publicKey")
        // A stored key must equal the envelope's key. When no key is stored, any key passes this
        // step.
        require(prefs.getString("key", null)?.let { it == publicKey } != false)
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
        val body = envelope.getString("body")
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            update(body.toByteArray())
        }
        require(verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT)))
        val attestation = JSONObject(String(Base64.decode(body, Base64.DEFAULT)))
        require(attestation.getInt("schema") == 1 && attestation.getString("audience") == "valvimex-application")
        require(attestation.getString("installation") == installation() && attestation.getString("platform") == "android")
        require(attestation.getString("version") == "2.12.3")
        val lifetime = attestation.getLong("expiresAt") - attestation.getLong("issuedAt")
        // The lifetime is added to elapsedRealtime, so it is in milliseconds and can be at most
        // one day.
        require(lifetime in 1L..86_400_000L)
        val issuedAt = attestation.getLong("issuedAt")
        // An attestation that is not newer than the last stored one changes nothing and only
        // reports the current decision.
        if (issuedAt <= prefs.getLong("lastIssuedAt", 0L)) {
            allowed()
        } else {
            prefs.edit()
                .putString("key", publicKey)
                .putLong("expiresElapsed", SystemClock.elapsedRealtime() + lifetime)
                .putInt("boot", boot())
                .putBoolean("allowed", attestation.getBoolean("allowed"))
                .putLong("lastIssuedAt", issuedAt)
                .putString("session", attestation.getString("session"))
                .commit()
        }
    }.getOrDefault(false)

    /**
     * elapsedRealtime restarts at each boot, so the stored boot count must match the current one.
     * An unreadable count of -1 always denies.
     */
    @Synchronized fun allowed() = prefs.getBoolean("allowed", false) &&
        boot() >= 0 && prefs.getInt("boot", -2) == boot() &&
        SystemClock.elapsedRealtime() < prefs.getLong("expiresElapsed", 0L)

    @Synchronized fun clear() {
        prefs.edit().remove("expiresElapsed").remove("allowed").remove("session").commit()
    }
}
