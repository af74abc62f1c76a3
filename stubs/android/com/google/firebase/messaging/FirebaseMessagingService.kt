/*
 * Stand-in for Firebase Cloud Messaging's service base class, which no served package provides
 * here. Only the members the app overrides: the push host calls them, as a test does here.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
