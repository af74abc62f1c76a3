/*
 * Pure checks for routing wake messages to this device, judging check results and gating checks.
 */
package com.valvimex.mobile

object FcmWakePolicy {
    const val TYPE = "valvimex-announcement-wake"

    fun belongs(type: String?, messageDevice: String?, currentDevice: String?): Boolean {
        // The device id must be exactly 32 lowercase hex characters and equal the stored id.
        return type == TYPE && !messageDevice.isNullOrBlank() && messageDevice.matches(Regex("[a-f0-9]{32}")) && messageDevice == currentDevice
    }

    fun completed(result: String): Boolean {
        return result == "shown" || result == "idle" || result == "unconfigured"
    }

    fun mayCheck(enabled: Boolean, blocked: Boolean, foreground: Boolean, popup: Boolean, permission: Boolean): Boolean {
        return enabled && !blocked && (!foreground || !popup) && permission
    }
}
