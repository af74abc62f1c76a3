/*
 * Stand-in for Firebase Cloud Messaging's message (not served here): a data map and, for a
 * message that carries one, a notification part.
 */
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    class Notification
}
