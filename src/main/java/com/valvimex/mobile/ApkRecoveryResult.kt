/*
 * Recovery outcome: the phase name, an optional user-facing message and a recovery-required flag.
 */
package com.valvimex.mobile

internal data class ApkRecoveryResult(
    val phase: String,
    val message: String? = null,
    val recoveryRequired: Boolean = false,
)
