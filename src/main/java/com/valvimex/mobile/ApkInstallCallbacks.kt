/*
 * Accepts an install callback only when its token and session match a non-blank expected token and
 * a non-negative expected session.
 */
package com.valvimex.mobile

internal object ApkInstallCallbacks {
  fun matches(expectedToken: String?, expectedSession: Int, token: String?, session: Int): Boolean =
    !expectedToken.isNullOrBlank() &&
      expectedSession >= 0 &&
      token == expectedToken &&
      session == expectedSession
}
