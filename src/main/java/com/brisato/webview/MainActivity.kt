/*
 * Hosts the web app in a single WebView. onCreate registers the JavaScript bridges and the
 * download listener, records what the launching intent carries, and starts the server check in a
 * coroutine. checkUrlStatus then either loads the web app or shows a local offline page, and the
 * primary client catches that page's retry link. A finished web-app page sets isWebAppLoaded and
 * calls notifyShareIfWebAppLoaded. The pending notification URL and the pending share are each
 * cleared before use, so each reaches the page at most once. A page download goes through the
 * system save picker, and pendingDownload carries its URL and type across the result.
 */
package com.brisato.webview

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * The app's start: one WebView around the web app, joined to the scanner, notification, update and
 * download helpers, and the target of notification taps and shares into the app.
 */
class MainActivity : AppCompatActivity() {

    /** A shared file copied into the cache, with the name and type it was shared under. */
    data class CopiedShare(val file: File, val filename: String, val mime: String?)

    companion object {
        /** The offline page's "try again" link; the primary client runs the server check again. */
        private const val RETRY_URL = "app://retry"
    }

    lateinit var webView: WebView
    /**
     * showingOffline is true while the offline page is up. isWebAppLoaded turns true on the first
     * finished web-app page, and nothing in this class sets it back.
     */
    var showingOffline = false
    var isWebAppLoaded = false

    private lateinit var scanner: ScannerWebView
    private lateinit var versionControl: VersionControl
    /**
     * These are held until the web app can receive them, and each is cleared when it is delivered.
     */
    private var pendingNotificationUrl: String? = null
    private var pendingShare: PendingShare? = null
    /** The URL and MIME type of the download waiting for the user to pick where it is saved. */
    private var pendingDownload: Pair<String, String>? = null

    private val primaryWebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.url.toString() != RETRY_URL) return false
            lifecycleScope.launch { checkDevServer(this@MainActivity) }
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // The offline page also fires onPageFinished, and this guard keeps it from counting as
            // the web app having loaded.
            if (showingOffline) return
            isWebAppLoaded = true
            notifyShareIfWebAppLoaded(this@MainActivity)
        }
    }

    /**
     * Created as a field initializer, because an activity-result launcher must be registered
     * before the activity is started.
     */
    private val saveDownload =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val (url, mime) = pendingDownload ?: return@registerForActivityResult
            pendingDownload = null
            val destUri = result.data?.data ?: return@registerForActivityResult
            lifecycleScope.launch {
                // downloadToUri gives null on success, or else a message for the user;
                // DownloadTest expects "HTTP 404" for a 404 response.
                val error = downloadToUri(url, this@MainActivity, destUri)
                if (error == null) {
                    ErpFileDownloadNotifications.notifySaved(this@MainActivity, destUri, mime)
                } else {
                    Toast.makeText(this@MainActivity, error, Toast.LENGTH_LONG).show()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        scanner = ScannerWebView(this, webView)
        versionControl = VersionControl(this, webView)
        webView.addJavascriptInterface(ScannerBridge(), "AndroidScanner")
        webView.addJavascriptInterface(NotificationControl(this), "AndroidNotifications")
        webView.addJavascriptInterface(versionControl, "AndroidUpdate")
        // Nothing is fetched here. The URL and type are kept, and the save picker opens with a
        // name guessed from the URL and Content-Disposition; for example, "attachment;
        // filename=report.pdf" suggests report.pdf. The user agent and content length are ignored.
        webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            pendingDownload = url to mimetype
            saveDownload.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimetype)
                    .putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, contentDisposition, mimetype))
            )
        }
        // POST_NOTIFICATIONS is a runtime permission from Android 13 on; on earlier versions no
        // request is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        // This runs before the server check is launched, so a URL or share carried by the launch
        // intent is already pending when the first page finishes.
        handleIntent(intent)
        lifecycleScope.launch { checkDevServer(this@MainActivity) }
    }

    /**
     * A new tap or share delivered to this running instance arrives here instead of through
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only between onResume and onPause, so ScannerTest expects
        // broadcasts sent while paused to be lost.
        scanner.registerScannerReceiver()
    }

    override fun onPause() {
        scanner.unregisterScannerReceiver()
        super.onPause()
    }

    override fun onDestroy() {
        versionControl.cleanup()
        super.onDestroy()
    }

    /**
     * The scanner sees each key event first, and normal dispatch runs only when it does not
     * consume the event.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        scanner.processKeyEvent(event) || super.dispatchKeyEvent(event)

    /** Keeps a tapped notification's URL and a share until the web app has loaded. */
    private fun handleIntent(intent: Intent) {
        // Only an intent that has the extra replaces the pending URL, so an intent without one
        // leaves an earlier tap still waiting.
        intent.getStringExtra("notification_url")?.let { pendingNotificationUrl = it }
        if (intent.action == Intent.ACTION_SEND) {
            @Suppress("DEPRECATION")
            val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            val copied = copySharedUriIfAny(stream, this)
            // A new share replaces any share still pending. Its text and file are both optional,
            // and a text-only share reaches the page without file fields.
            pendingShare = PendingShare(
                intent.getStringExtra(Intent.EXTRA_TEXT), copied?.filename, copied?.mime, copied?.file
            )
        }
        // onPageFinished makes this same call for items that arrived before loading, and this call
        // covers the ones that arrive after.
        notifyShareIfWebAppLoaded(this)
    }

    suspend fun checkUrlStatus(url: String) {
        if (isReachable(url)) {
            loadWebAppPage(this, url)
        } else {
            showOfflinePage("The server is not responding. Please try again later.", "Server Unavailable")
        }
    }

    fun isInternetAvailable(): Boolean {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Having no active network, or no capabilities for it, counts as no internet. The INTERNET
        // capability means the network claims internet access, not that the access has been
        // validated.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun ensurePrimaryWebViewClient() {
        webView.webViewClient = primaryWebViewClient
    }

    fun showOfflinePage(message: String, title: String) {
        // Set before the load, so that this page's onPageFinished is ignored.
        showingOffline = true
        ensurePrimaryWebViewClient()
        val html = """
            <html><head><meta name="viewport" content="width=device-width, initial-scale=1"></head>
            <body style="font-family: sans-serif; text-align: center; padding-top: 30%;">
            <h2>$title</h2><p>$message</p>
            <p><a href="$RETRY_URL" style="padding: 12px 24px; background: #1565C0; color: #FFFFFF;
            text-decoration: none; border-radius: 4px;">Try again</a></p>
            </body></html>
        """.trimIndent()
        // With a null base URL the HTML is loaded as about:blank content, encoded in UTF-8.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /** Opens a tapped notification's URL once. */
    fun applyPendingNotificationUrl() {
        // Cleared before the load, so later calls after further page loads do nothing;
        // NotificationTest checks that a later page is not replaced.
        val url = pendingNotificationUrl ?: return
        pendingNotificationUrl = null
        webView.loadUrl(url)
    }

    /** Hands the pending share to the page as a nativeAndroidShare event, once. */
    fun notifyAndroidShare() {
        val share = pendingShare ?: return
        pendingShare = null
        // JSONObject leaves out null values, so absent fields are missing from the event.
        val detail = JSONObject()
            .put("text", share.text)
            .put("filename", share.filename)
            .put("mime", share.mime)
            .put("base64", share.file?.let { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) })
        // $detail inserts the JSON text, which JavaScript reads as an object literal, so the page
        // gets it as event.detail.
        val js = """
            (function() {
                var event = new CustomEvent('nativeAndroidShare', {
                    detail: $detail,
                    bubbles: true,
                    cancelable: false
                });
                window.dispatchEvent(event);
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /** Copies a shared file into the cache under its display name; null when it cannot be read. */
    fun copySharedUri(uri: Uri): CopiedShare? = try {
        // The name comes from the provider's DISPLAY_NAME column, then the URI's last path
        // segment, and "shared" only when both are missing.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment ?: "shared"
        // File(name).name keeps only the last path element, so "../x" becomes cacheDir/x. A file
        // already there with that name is overwritten.
        val file = File(cacheDir, File(name).name)
        // A null stream fails at !!, and any exception in the copy makes the function return null.
        contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        CopiedShare(file, file.name, contentResolver.getType(uri))
    } catch (e: Exception) {
        null
    }

    /** The page's switches for ScannerWebView. JavaScript calls arrive off the UI thread. */
    inner class ScannerBridge {
        /**
         * These two only set scanner flags from the JavaScript thread. setScanMode changes the
         * window's soft-input mode, so it is posted to the UI thread.
         */
        @JavascriptInterface
        fun setDialogOpen(open: Boolean) {
            scanner.dialogOpen = open
        }

        @JavascriptInterface
        fun setManualInputMode(manual: Boolean) {
            scanner.manualInputMode = manual
        }

        @JavascriptInterface
        fun setScanMode(scanMode: Boolean) = runOnUiThread { scanner.setScanMode(scanMode) }

        @JavascriptInterface
        fun showKeyboard() = scanner.showKeyboard()

        @JavascriptInterface
        fun hideKeyboard() = scanner.hideKeyboard()
    }
}
