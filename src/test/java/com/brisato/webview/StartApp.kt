package com.brisato.webview

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's start command (not part of the test run): Robolectric hosts the app, which opens the
 * web app that stubs/webapp serves on this machine, or the one -Dwebapp.url names, and this prints
 * what the WebView shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val stub = serve(body = File("stubs/webapp/index.html").readBytes())
        val activity = launchApp(System.getProperty("webapp.url") ?: stub.url).get()
        if (activity.showingOffline) {
            val page = activity.web.lastLoadDataWithBaseURL.data
            println("WebView shows the offline page: " + Regex("<h2>(.*)</h2><p>(.*)</p>").find(page)!!.destructured.toList())
        } else {
            println("WebView shows: ${activity.web.lastLoadedUrl} (web app loaded: ${activity.isWebAppLoaded})")
        }
        stub.stop(0)
    }
}
