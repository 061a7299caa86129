/*
 * Posts a notification for a file the download flow has saved, on a channel of its own, and a tap
 * on it starts OpenDownloadActivity with the file's URI, its MIME type and read access to it.
 * notifySaved creates the channel itself, so callers need no setup step first.
 */
package com.brisato.webview

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat

/** The channel for saved downloads, and the notification that opens a saved file. */
object ErpFileDownloadNotifications {

    const val CHANNEL_ID = "pdf_download_channel"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "Изтегляния", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "Запазени файлове" }
        // Creating a channel whose id already exists does not add a second channel, so calling
        // this before every notification is harmless.
        manager.createNotificationChannel(channel)
    }

    /** Tapping the notification opens the saved file through OpenDownloadActivity. */
    fun notifySaved(context: Context, uri: Uri, mime: String) {
        ensureChannel(context)
        // The clock is truncated to an Int, so the value can be negative. It serves as both the
        // PendingIntent request code and the notification id, so a new save gets its own
        // notification and intent instead of replacing the last one.
        val notificationId = System.currentTimeMillis().toInt()
        val open = Intent(context, OpenDownloadActivity::class.java)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Файлът е запазен")
            .setContentText("Докоснете, за да го отворите.")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notification)
    }
}
