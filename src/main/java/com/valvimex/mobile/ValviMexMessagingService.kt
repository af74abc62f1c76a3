/*
 * Forwards new FCM tokens and data-only messages to FirebasePush, passing along the type and
 * deviceId entries.
 */
package com.valvimex.mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ValviMexMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { FirebasePush.registered(this, token) }
    override fun onMessageReceived(message: RemoteMessage) {
        // Messages that carry a notification payload are ignored.
        if (message.notification != null) return
        FirebasePush.receive(this, message.data["type"], message.data["deviceId"])
    }
}
