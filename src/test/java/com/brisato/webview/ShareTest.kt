/*
 * Checks that content shared into the app reaches the page as a nativeAndroidShare event, read
 * back by parsing the detail JSON out of the WebView's last evaluated script. One case launches
 * against a closed port, so the share is held and nothing is sent until the web app loads. The
 * other shares text into an already running activity.
 */
package com.brisato.webview

import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val server = serve()

    @After
    fun stop() = server.stop(0)

    private fun MainActivity.sharedToPage(): JSONObject {
        val js = web.lastEvaluatedJavascript
        assertEquals(true, js.contains("new CustomEvent('nativeAndroidShare'"))
        return JSONObject(Regex("detail: (\\{.*\\}),").find(js)!!.groupValues[1])
    }

    @Test
    fun sharedTextAndFileReachThePageOnceTheWebAppHasLoaded() {
        val context = RuntimeEnvironment.getApplication()
        // The FileProvider's cached roots are cleared, because this test creates new cache
        // folders.
        resetFileProviderRoots()
        val source = File(context.cacheDir, "outbox/note.txt").apply { parentFile!!.mkdirs(); writeText("hello") }
        val share = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, "see this")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.brisato.webview.provider", source))

        val activity = launchApp(closedUrl, share).get()
        // While the offline page is up, no script reaches the WebView.
        assertNull(activity.web.lastEvaluatedJavascript)
        loadWebAppPage(activity, server.url)
        shadowOf(Looper.getMainLooper()).idle()

        val shared = activity.sharedToPage()
        assertEquals("see this", shared.getString("text"))
        assertEquals("note.txt", shared.getString("filename"))
        assertEquals("text/plain", shared.getString("mime"))
        assertEquals("hello", String(Base64.decode(shared.getString("base64"), Base64.DEFAULT)))
        // The shared file was also copied into the cache under its display name.
        assertEquals("hello", File(context.cacheDir, "note.txt").readText())
    }

    @Test
    fun textSharedWhileRunningReachesThePageWithoutFileFields() {
        val app = launchApp(server.url)
        app.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "just text"))
        val shared = app.get().sharedToPage()
        assertEquals("just text", shared.getString("text"))
        // JSONObject drops keys put with null, so a text-only share has no file fields.
        assertFalse(shared.has("filename") || shared.has("mime") || shared.has("base64"))
    }
}
