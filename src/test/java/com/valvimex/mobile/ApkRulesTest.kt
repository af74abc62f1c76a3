/*
 * Plain unit tests of the APK update rules. ApkUpdatePolicy checks are run through code, which
 * turns a thrown validation error into its error code. ApkInstallRecovery is driven through Port,
 * which returns fixed answers and records every call that recovery makes, in order.
 */
package com.valvimex.mobile

import org.junit.Assert.*
import org.junit.Test

class ApkRulesTest {
    private val sha = "a".repeat(64)
    private val release = ApkRelease("com.valvimex.mobile", "2.12.4", 53, 1000, sha)

    /**
     * Returns null when the check passes, or the error code of the ApkUpdateValidationException it
     * throws; any other exception propagates out of the test.
     */
    private fun code(check: () -> Unit) = try {
        check()
        null
    } catch (error: ApkUpdateValidationException) {
        error.errorCode
    }

    @Test
    fun policyRefusesWhatDoesNotMatch() {
        assertEquals(null, code { ApkUpdatePolicy.metadata(release, "com.valvimex.mobile") })
        // Each copy breaks exactly one field, so that field alone causes the metadata-invalid
        // result; even a hash that is only uppercased is refused.
        listOf(
            release.copy(packageName = "com.other"),
            release.copy(code = 0),
            release.copy(bytes = 167_772_161),
            release.copy(version = "2.12"),
            release.copy(sha256 = sha.uppercase()),
        ).forEach { assertEquals("metadata-invalid", code { ApkUpdatePolicy.metadata(it, "com.valvimex.mobile") }) }
        // The downloaded size and hash must both match the release.
        assertEquals("integrity", code { ApkUpdatePolicy.content(release, 999, sha) })
        assertEquals("integrity", code { ApkUpdatePolicy.content(release, 1000, "b".repeat(64)) })

        // The defaults describe an archive that matches the release, with installed version code
        // 52; each assertion overrides one argument.
        fun archive(name: String = "com.valvimex.mobile", version: String = "2.12.4", code: Long = 53, signers: Set<String> = setOf("s"), trusted: Set<String> = setOf("s")) =
            code { ApkUpdatePolicy.archive(release, "com.valvimex.mobile", 52, name, version, code, signers, trusted) }
        assertEquals(null, archive())
        assertEquals("package-version", archive(name = "com.other"))
        assertEquals("package-version", archive(version = "2.12.5"))
        assertEquals("package-version", archive(code = 52))
        assertEquals("signature", archive(signers = setOf("t")))
        // Empty signer sets are refused even when the trusted set is empty too.
        assertEquals("signature", archive(signers = emptySet(), trusted = emptySet()))

        // Of these four pairs, only (35, 33) allows automatic installation.
        assertFalse(ApkUpdatePolicy.automaticInstallation(30, 35))
        assertTrue(ApkUpdatePolicy.automaticInstallation(35, 33))
        assertFalse(ApkUpdatePolicy.automaticInstallation(35, 32))
        assertFalse(ApkUpdatePolicy.automaticInstallation(38, 40))
    }

    private class Port(
        val release: ApkRelease?,
        val session: ApkRecoverySession? = null,
        val action: Boolean = false,
        val permission: Boolean = true,
    ) : ApkRecoveryPort {
        /**
         * Records validate, abandon and clear in the order that recovery calls them.
         */
        val calls = mutableListOf<String>()
        override fun cachedRelease() = release
        override fun validate(release: ApkRelease) { calls += "validate" }
        override fun session() = session
        override fun pendingActionAvailable() = action
        override fun permissionGranted() = permission
        override fun abandonOwnSession(id: Int) { calls += "abandon $id" }
        override fun clearSession() { calls += "clear" }
    }

    @Test
    fun recoveryResumesFromWhereTheInstallationStood() {
        // Without a cached release, recovery ends in error and asks for recovery.
        val missing = ApkInstallRecovery(Port(null)).recover("ready")
        assertEquals("error", missing.phase)
        assertTrue(missing.recoveryRequired)
        val owned = ApkRecoverySession(4, owned = true, active = false)
        assertEquals("confirm-install", ApkInstallRecovery(Port(release, owned, action = true)).recover("ready").phase)
        assertEquals("installing", ApkInstallRecovery(Port(release, owned.copy(active = true))).recover("ready").phase)
        val idle = Port(release, owned)
        assertEquals("cancelled", ApkInstallRecovery(idle).recover("ready").phase)
        // An owned session that is neither active nor awaiting the user's action is abandoned and
        // cleared once the release validates, giving cancelled.
        assertEquals(listOf("validate", "abandon 4", "clear"), idle.calls)
        val foreign = Port(release, ApkRecoverySession(5, owned = false, active = true))
        assertEquals("ready", ApkInstallRecovery(foreign).recover("ready").phase)
        // A session the app does not own is only cleared, twice, never abandoned, and the phase
        // passed in is kept.
        assertEquals(listOf("validate", "clear", "clear"), foreign.calls)
        assertEquals("permission-denied", ApkInstallRecovery(Port(release, permission = false)).recover("ready").phase)
        // An installing phase with no session behind it is reported as cancelled.
        assertEquals("cancelled", ApkInstallRecovery(Port(release)).recover("installing").phase)
    }
}
