/*
 * Exposes notification controls to the page's JavaScript through @JavascriptInterface methods.
 * Building the class creates the notification channels before anything is posted on them.
 * showFCMNotification reads an optional JSON payload and posts a high-priority notification that
 * reopens the app with the payload's url and id as extras. It then plays the default sound. The
 * other methods read or clear notification state, and any method that touches the UI switches to
 * the main thread through runOnUiThread.
 */
package com.brisato.webview

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationCompat

class NotificationControl(private val context: MainActivity) {

    private var downloadId: Long = -1

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "pdf_download_channel"
        private const val NOTIFICATION_ID = 1001

        // FCM Notification channel
        private const val FCM_NOTIFICATION_CHANNEL_ID = "fcm_notifications"
        /**
         * Every push notification is posted under this one id, so a new one replaces the one still
         * on screen. This id and id + 1 also serve as the PendingIntent request codes.
         */
        private const val FCM_NOTIFICATION_ID = 2001
    }

    init {
        createNotificationChannel()
    }

    /**
     * Recreating a channel whose id already exists keeps the settings the user has changed, so
     * this can run on every construction.
     */
    private fun createNotificationChannel() {
        ErpFileDownloadNotifications.ensureChannel(context)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // FCM notification channel
        val fcmChannel = NotificationChannel(
            FCM_NOTIFICATION_CHANNEL_ID,
            "Slavyan ERP Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Push notifications from Slavyan ERP"
            enableLights(true)
            lightColor = Color.GREEN
            enableVibration(true)
            // The durations are in milliseconds: vibrate 500 ms at once, pause 200 ms, then
            // vibrate 500 ms again.
            vibrationPattern = longArrayOf(0, 500, 200, 500)
        }
        notificationManager.createNotificationChannel(fcmChannel)
    }

    @JavascriptInterface
    fun showFCMNotification(title: String, body: String, data: String? = null) {
        // JavaScript calls arrive off the main thread, and the Toast in the error path needs the
        // UI thread. So the whole body is posted there, and the JavaScript caller returns before
        // the notification appears.
        context.runOnUiThread {
            try {
                // Parse optional URL and notification ID from the data JSON
                var url = ""
                var notificationId = ""
                if (!data.isNullOrEmpty()) {
                    try {
                        val jsonData = org.json.JSONObject(data)
                        url = jsonData.optString("url", "")
                        notificationId = jsonData.optString("notificationId", "")
                    } catch (e: Exception) {
                        android.util.Log.e("WebAppInterface", "Error parsing notification data", e)
                    }
                }

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Build the notification
                val builder = ErpPushNotifications.applyFcmContent(
                    context,
                    NotificationCompat.Builder(context, FCM_NOTIFICATION_CHANNEL_ID),
                    title,
                    body
                )
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)

                // Create intent to open the app's main activity
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Add the URL and notification ID to the intent
                    if (url.isNotEmpty()) {
                        putExtra("notification_url", url)
                    }
                    if (notificationId.isNotEmpty()) {
                        putExtra("notification_id", notificationId)
                    }
                }

                // A fixed request code with FLAG_UPDATE_CURRENT makes each new notification
                // overwrite the extras of the previous PendingIntent, so a tap carries the latest
                // url and id.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    FCM_NOTIFICATION_ID,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                builder.setContentIntent(pendingIntent)

                // Only add an "Open" action if there's a URL
                if (url.isNotEmpty()) {
                    // Create intent to open the URL
                    val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    val urlPendingIntent = PendingIntent.getActivity(
                        context,
                        FCM_NOTIFICATION_ID + 1,  // Different request code
                        urlIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    builder.addAction(
                        android.R.drawable.ic_menu_view,
                        "Open",
                        urlPendingIntent
                    )
                }

                // Show the notification
                notificationManager.notify(FCM_NOTIFICATION_ID, builder.build())

                // Play notification sound
                try {
                    // Plays the sound after the notification is already posted; a failure here is
                    // only logged.
                    val uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
                    val ringtone = android.media.RingtoneManager.getRingtone(context, uri)
                    ringtone.play()
                } catch (e: Exception) {
                    android.util.Log.e("WebAppInterface", "Error playing notification sound", e)
                }
            } catch (e: Exception) {
                // Any failure while building or posting is logged and shown to the user as a short
                // Toast.
                android.util.Log.e("WebAppInterface", "Error showing FCM notification", e)
                android.widget.Toast.makeText(context, "Error showing notification", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun requestNotificationPermission(): Boolean {
        // Check if notifications are enabled
        return try {
            // Gives true when the push channel is missing, since a null importance differs from
            // IMPORTANCE_NONE, and when its importance is anything except NONE. It only reads
            // state and never prompts the user.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = notificationManager.getNotificationChannel(FCM_NOTIFICATION_CHANNEL_ID)
            channel?.importance != NotificationManager.IMPORTANCE_NONE
        } catch (e: Exception) {
            android.util.Log.e("WebAppInterface", "Error checking notification permission", e)
            false
        }
    }

    @JavascriptInterface
    fun getNotificationSettings(): String {
        return try {
            val json = org.json.JSONObject()
            // Only "permission" is computed, and the other three fields are constant true. On a
            // failure the method returns the empty object "{}".
            json.put("permission", requestNotificationPermission())
            json.put("channelEnabled", true)
            json.put("soundEnabled", true)
            json.put("vibrationEnabled", true)
            json.toString()
        } catch (e: Exception) {
            android.util.Log.e("WebAppInterface", "Error getting notification settings", e)
            "{}"
        }
    }

    /** The push token that SlavyanFirebaseMessagingService saved, or "" before the first one. */
    @JavascriptInterface
    fun getFCMToken(): String = SlavyanFirebaseMessagingService.getSavedToken(context) ?: ""

    @JavascriptInterface
    fun clearAllNotifications() {
        context.runOnUiThread {
            try {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // cancelAll removes every notification this app has posted, not only those from
                // showFCMNotification.
                notificationManager.cancelAll()
                android.widget.Toast.makeText(context, "All notifications cleared", android.widget.Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                android.util.Log.e("WebAppInterface", "Error clearing notifications", e)
            }
        }
    }

}
