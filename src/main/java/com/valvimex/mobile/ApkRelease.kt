/*
 * Release descriptor: package name, dotted version, version code, byte size and lowercase SHA-256
 * hex.
 */
package com.valvimex.mobile

internal data class ApkRelease(
    val packageName: String,
    val version: String,
    val code: Long,
    val bytes: Long,
    val sha256: String,
)
