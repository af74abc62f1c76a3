/*
 * Snapshot of an installer session: its id, whether this app owns it, and whether it is active.
 */
package com.valvimex.mobile

internal data class ApkRecoverySession(
    val id: Int,
    val owned: Boolean,
    val active: Boolean,
)
