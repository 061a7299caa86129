package com.brisato.webview

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress

/** FileProvider keeps each authority's roots in a static cache, but every test has new folders. */
fun resetFileProviderRoots() =
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }

/** Starts the app as Android does, against a web app at [url], and waits for the server check. */
fun launchApp(url: String, intent: Intent? = null): ActivityController<MainActivity> {
    System.setProperty("webapp.url", url)
    resetFileProviderRoots()
    // Robolectric's default network lacks the internet capability that isInternetAvailable reads.
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
    val activity = controller.get()
    // From here on each page the WebView is asked to load finishes, and its client hears of it.
    val web = shadowOf(activity.webView)
    web.performSuccessfulPageLoadClientCallbacks()
    controller.start().postCreate(null).resume().visible()
    waitFor { web.lastLoadedUrl != null || web.lastLoadDataWithBaseURL != null }
    // create() runs the main looper, so a quick server may have answered before that: finish its page too.
    if (!activity.isWebAppLoaded) web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(activity).clearNextStartedActivities() // the notification permission request
    return controller
}

val MainActivity.web: ShadowWebView get() = shadowOf(webView)

/** Runs the main looper until [done] holds; work on other threads posts back to it. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** An HTTP server on 127.0.0.1 that answers every request with [status] and [body]. */
fun serve(status: Int = 200, body: ByteArray = "<html></html>".toByteArray(), seen: (HttpExchange) -> Unit = {}): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            seen(exchange)
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

val HttpServer.url get() = "http://127.0.0.1:${address.port}/"

/** A port on 127.0.0.1 where nothing listens. */
val closedUrl: String get() = serve().run { stop(0); url }
