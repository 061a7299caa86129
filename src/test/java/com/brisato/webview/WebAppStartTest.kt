/*
 * Checks how the activity starts the web app. A reachable server loads its URL with the cache
 * cleared. An unreachable one shows an offline page that retries, and having no network shows a
 * different message. The reachability check counts any answer below a server error as reachable.
 */
package com.brisato.webview

import android.net.ConnectivityManager
import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAppStartTest {
    private val server = serve()

    @After
    fun stop() = server.stop(0)

    @Test
    fun reachableServerLoadsTheWebApp() {
        val activity = launchApp(server.url).get()
        assertEquals(server.url, activity.web.lastLoadedUrl)
        // The test expects the disk cache to be cleared as well, so a new server version is loaded
        // fresh.
        assertTrue(activity.web.didClearCacheIncludeDiskFiles())
        assertTrue(activity.isWebAppLoaded)
    }

    @Test
    fun unreachableServerShowsTheOfflinePageThatRetries() {
        val activity = launchApp(closedUrl).get()
        assertTrue(activity.web.lastLoadDataWithBaseURL.data.contains("Server Unavailable"))
        // The offline page is passed in as inline data, so no URL is recorded as loaded.
        assertEquals(null, activity.web.lastLoadedUrl)
        assertFalse(activity.isWebAppLoaded)
    }

    @Test
    fun noNetworkShowsYoureOffline() {
        val activity = launchApp(closedUrl).get()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null capabilities make the active network look unusable, which should select the "You're
        // Offline" text instead of "Server Unavailable".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        loadWebAppPage(activity, server.url)
        assertTrue(activity.web.lastLoadDataWithBaseURL.data.contains("You're Offline"))
    }

    @Test
    fun onlyServerErrorsAndNoAnswerAreUnreachable() = runBlocking {
        val missing = serve(404)
        val failing = serve(500)
        // A 404 still shows that the server answered, so it counts as reachable; a 500 or no
        // answer does not.
        assertTrue(isReachable(missing.url))
        assertFalse(isReachable(failing.url))
        assertFalse(isReachable(closedUrl))
        missing.stop(0)
        failing.stop(0)
    }
}
