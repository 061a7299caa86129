/*
 * Drives the download flow under Robolectric against a local HTTP server. It calls the WebView's
 * download listener directly, feeds the save picker a result, and then loops the main looper until
 * the background copy posts a notification or shows an error toast. OpenDownloadActivity is then
 * started with the tap intent or with hand-built intents, to check the chooser it launches. The
 * server's callback records the Cookie header so that the session cookie on the download request
 * can be checked.
 */
package com.brisato.webview

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private var cookie: String? = null
    private val files = serve(body = "report".toByteArray()) { cookie = it.requestHeaders.getFirst("Cookie") }
    private val activity = launchApp(files.url).get()
    private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))

    @After
    fun stop() = files.stop(0)

    /** The page offers [url] for download, and the user picks where it is saved. */
    private fun download(url: String): File {
        // The picker result is a file: URI in the cache, so the download is written to a real file
        // the test can read back.
        val picked = File(activity.cacheDir, "picked.pdf")
        // The last argument is the content length, the 6 bytes of "report"; MainActivity ignores
        // it.
        activity.web.downloadListener.onDownloadStart(url, "", "attachment; filename=report.pdf", "application/pdf", 6)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
        // The callback reads the data URI from this result intent; without it, the download would
        // be dropped.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        return picked
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(OpenDownloadActivity::class.java, intent).setup().get()

    /**
     * Asserts that a chooser was started, and returns the VIEW intent wrapped inside it.
     */
    private val OpenDownloadActivity.chosen: Intent
        @Suppress("DEPRECATION")
        get() = shadowOf(this).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
            .getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    fun offeredFileIsSavedWithCookiesAndOpensFromItsNotification() {
        CookieManager.getInstance().setCookie(files.url, "session=abc")
        val saved = download(files.url + "report.pdf")
        // The copy finishes off the main thread, so the test keeps idling the looper until the
        // notification is posted.
        waitFor { notifications.allNotifications.isNotEmpty() }
        assertEquals("report", saved.readText())
        assertEquals("session=abc", cookie)

        val notification = notifications.allNotifications.single()
        assertEquals(ErpFileDownloadNotifications.CHANNEL_ID, notification.channelId)
        // savedIntent is the Intent held inside the notification's PendingIntent.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(OpenDownloadActivity::class.java.name, tap.component!!.className)
        assertEquals(Uri.fromFile(saved), tap.data)
        assertEquals("application/pdf", open(tap).chosen.type)
    }

    @Test
    fun httpErrorIsShownAndNothingIsPosted() {
        val failing = serve(404)
        download(failing.url + "gone.pdf")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("HTTP 404", ShadowToast.getTextOfLatestToast())
        assertTrue(notifications.allNotifications.isEmpty())
        failing.stop(0)
    }

    @Test
    fun contentUriOpensInAChooser() {
        val uri = Uri.parse("content://com.example.documents/report.pdf")
        val opener = open(Intent().setDataAndType(uri, "application/pdf"))
        val view = opener.chosen
        assertEquals(uri, view.data)
        // The mask isolates the read-grant bit among the other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(opener.isFinishing)
    }

    @Test
    fun filePathOpensThroughTheFileProvider() {
        val file = File(activity.cacheDir, "report.pdf").apply { writeText("report") }
        val view = open(Intent().putExtra(OpenDownloadActivity.EXTRA_FILE_PATH, file.path)).chosen
        // A file-path extra is served through the FileProvider's cache root, and with no type
        // given the MIME type is application/octet-stream.
        assertEquals(Uri.parse("content://com.brisato.webview.provider/cache/report.pdf"), view.data)
        assertEquals("application/octet-stream", view.type)
    }

    @Test
    fun nothingOrAMissingFileShowsAToast() {
        assertTrue(open(Intent()).isFinishing)
        assertEquals("Файлът не е намерен.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // A missing path shows the same toast and starts nothing.
        val opener = open(Intent().putExtra(OpenDownloadActivity.EXTRA_FILE_PATH, "/no/such/report.pdf"))
        assertEquals("Файлът не е намерен.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(opener).nextStartedActivity)
    }
}
