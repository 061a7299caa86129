package com.brisato.webview

import android.content.Context
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

/**
 * Fills a push notification's builder: the custom layout with title and body, or, when that fails,
 * the plain title and text.
 */
object ErpPushNotifications {

    fun applyFcmContent(
        context: Context,
        builder: NotificationCompat.Builder,
        title: String,
        body: String
    ): NotificationCompat.Builder {
        val views = RemoteViews(context.packageName, R.layout.notification_fcm).apply {
            setTextViewText(R.id.fcm_title, title)
            setTextViewText(R.id.fcm_body, body)
        }
        // Title and text stay set for the places that do not show the custom layout.
        return applyFcmContentFallback(context, builder, title, body)
            .setCustomContentView(views)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
    }

    fun applyFcmContentFallback(
        context: Context,
        builder: NotificationCompat.Builder,
        title: String,
        body: String
    ): NotificationCompat.Builder = builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
}
