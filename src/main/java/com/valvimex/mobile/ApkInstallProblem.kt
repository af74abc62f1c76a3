/*
 * Carries an APK install problem as a code string paired with a message string.
 */
package com.valvimex.mobile

internal data class ApkInstallProblem(
    val code: String,
    val message: String,
)
