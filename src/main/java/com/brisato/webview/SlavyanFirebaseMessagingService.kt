/*
 * Handles push messaging. Each new token is saved to private preferences, where getSavedToken can
 * read it. Each incoming message becomes a high-priority notification on a channel that is created
 * on first use. Title and body come from the notification payload, then the data payload, then
 * fixed defaults. Tapping the notification reopens MainActivity with the url, the id and the full
 * data map as extras. If building the notification throws, it is tried once more with the fallback
 * layout.
 */
package com.brisato.webview

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.HashMap

class SlavyanFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "SlavyanFcmService"
        private const val PREFS_NAME = "SlavyanFcm"
        private const val TOKEN_KEY = "fcm_token"
        const val CHANNEL_ID = "fcm_notifications"

        fun saveToken(context: Context, token: String) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(TOKEN_KEY, token).apply()
        }

        fun getSavedToken(context: Context): String? {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(TOKEN_KEY, null)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        saveToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        try {
            showNotification(message)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show custom FCM notification", e)
            showNotification(message, useFallbackLayout = true)
        }
    }

    private fun showNotification(message: RemoteMessage, useFallbackLayout: Boolean = false) {
        ensureNotificationChannel()

        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Contoso Suite"

        val body = message.notification?.body
            ?: message.data["body"]
            ?: "Имате ново известие"

        // A numeric notification_id lets a later message with the same id replace the shown
        // notification. Without one, the low 32 bits of the current millisecond time are used,
        // which can be negative.
        val notifId = message.data["notification_id"]?.toIntOrNull()
            ?: System.currentTimeMillis().toInt()

        // Intent to open MainActivity when notification is tapped
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_url", message.data["url"])
            putExtra("notification_id", message.data["notification_id"])
            putExtra("notification_payload", HashMap(message.data))
        }

        // notifId doubles as the request code, so distinct ids get distinct PendingIntents. A
        // repeated id reuses one, and FLAG_UPDATE_CURRENT swaps in the newest extras.
        val pendingIntent = PendingIntent.getActivity(
            this, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        // Either helper fills in title and body and returns a builder, so the shared settings
        // chained below apply to both layouts.
        val notification = (if (useFallbackLayout) {
            ErpPushNotifications.applyFcmContentFallback(this, builder, title, body)
        } else {
            ErpPushNotifications.applyFcmContent(this, builder, title, body)
        })
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notifId, notification)
    }

    private fun ensureNotificationChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel persists once it is created, so later calls return here, and the importance
        // set below cannot change an existing channel.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Contoso Suite Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Push notifications from Contoso Suite"
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }
}
