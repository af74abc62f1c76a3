package com.valvimex.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the PackageInstaller session result that ApkUpdates.install commits to.
 */
class ApkInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ApkUpdates.installerResult(context, intent)
    }
}
