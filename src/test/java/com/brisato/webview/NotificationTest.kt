/*
 * Checks notifications from three sources: the page's AndroidNotifications bridge, pushes
 * delivered to the messaging service, and taps that come back into MainActivity. posted idles the
 * main looper before reading, then expects exactly one notification. push builds a RemoteMessage
 * from the given pairs. A shadow NotificationManager throws on any notification that carries a
 * content view, which drives the service onto its plain fallback.
 */
package com.brisato.webview

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val server = serve()
    private val app = launchApp(server.url)
    private val activity = app.get()
    private val manager = activity.getSystemService(NotificationManager::class.java)
    /**
     * The same object the page calls, taken from the WebView's registered interfaces.
     */
    private val page = activity.web.getJavascriptInterface("AndroidNotifications") as NotificationControl
    private val service = Robolectric.setupService(SlavyanFirebaseMessagingService::class.java)

    @After
    fun stop() = server.stop(0)

    private fun posted(): Notification {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(manager).allNotifications.single()
    }

    private val Notification.tap: Intent get() = shadowOf(contentIntent).savedIntent

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    @Test
    fun pageNotificationOpensItsUrl() {
        // The third argument is JSON. Its url and notificationId become extras on the tap intent,
        // and an Open action is added.
        page.showFCMNotification("Order", "Ready", """{"url":"https://erp.test/orders/7","notificationId":"7"}""")
        val notification = posted()
        assertEquals("Order", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("https://erp.test/orders/7", notification.tap.getStringExtra("notification_url"))
        assertEquals("7", notification.tap.getStringExtra("notification_id"))
        assertEquals("Open", notification.actions.single().title)
        assertEquals(SlavyanFirebaseMessagingService.CHANNEL_ID, notification.channelId)
    }

    @Test
    fun badDataStillNotifiesWithoutUrl() {
        // Malformed JSON still posts the notification, but with no URL extra and no actions.
        page.showFCMNotification("Order", "Ready", "{not json")
        val notification = posted()
        assertNull(notification.tap.getStringExtra("notification_url"))
        assertNull(notification.actions)
    }

    @Test
    fun pageReadsSettingsAndClearsNotifications() {
        assertTrue(JSONObject(page.getNotificationSettings()).getBoolean("permission"))
        assertNotNull(manager.getNotificationChannel(ErpFileDownloadNotifications.CHANNEL_ID))
        page.showFCMNotification("Order", "Ready")
        posted()
        page.clearAllNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun pushMessageIsShownWithItsUrl() {
        push("title" to "Invoice", "body" to "Paid", "notification_id" to "42", "url" to "https://erp.test/invoices/1")
        val notification = shadowOf(manager).getNotification(42)
        assertEquals("Invoice", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Paid", notification.extras.getString(Notification.EXTRA_TEXT))
        // A non-null contentView shows that the custom layout was applied.
        assertNotNull(notification.contentView)
        assertEquals("https://erp.test/invoices/1", notification.tap.getStringExtra("notification_url"))
    }

    @Test
    fun pushWithoutTitleOrBodyGetsTheDefaults() {
        // With no title or body in the data, the service's default strings are used.
        push()
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Contoso Suite", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Имате ново известие", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    /** Refuses a notification with a custom layout, as a device that cannot show it would. */
    @Implements(NotificationManager::class)
    class CustomLayoutRefused : ShadowNotificationManager() {
        @Implementation
        override fun notify(id: Int, notification: Notification) {
            // check throws for any notification carrying a custom content view, so only a post
            // without the layout gets through.
            check(notification.contentView == null)
            super.notify(id, notification)
        }
    }

    @Test
    @Config(shadows = [CustomLayoutRefused::class])
    fun pushFallsBackToThePlainLayout() {
        push("title" to "Invoice", "body" to "Paid", "notification_id" to "43")
        val notification = shadowOf(manager).getNotification(43)
        assertNull(notification.contentView)
        assertEquals("Paid", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun newPushTokenIsSavedForThePage() {
        service.onNewToken("token-1")
        assertEquals("token-1", page.getFCMToken())
    }

    @Test
    fun tappedNotificationUrlOpensOnceTheWebAppHasLoaded() {
        val tapped = Intent(activity, MainActivity::class.java).putExtra("notification_url", server.url + "orders/7")
        // A tap that starts the app opens its URL once the launch's page load has finished.
        val started = launchApp(server.url, tapped).get()
        waitFor { started.web.lastLoadedUrl == server.url + "orders/7" }

        // A tap delivered to the running activity opens at once. The later load then stays,
        // because the pending URL was cleared.
        app.newIntent(tapped)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(server.url + "orders/7", activity.web.lastLoadedUrl)
        activity.webView.loadUrl(server.url + "home")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(server.url + "home", activity.web.lastLoadedUrl)
    }
}
