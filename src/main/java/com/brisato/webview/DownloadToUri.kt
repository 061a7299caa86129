/*
 * Downloads a URL with HTTP GET on the IO dispatcher and writes the body into a content Uri. The
 * result is null on success and a short error message otherwise. The WebView's cookies for that
 * URL are attached, so the request carries the same session as the loaded pages.
 */
package com.brisato.webview

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

suspend fun downloadToUri(
    url: String,
    context: MainActivity,
    destUri: Uri
): String? {
    return withContext(Dispatchers.IO) {
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "*/*")
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36")
                connectTimeout = 60_000
                readTimeout = 120_000
                instanceFollowRedirects = true
            }
            try {
                // If the cookie lookup fails, the error is swallowed and the download goes ahead
                // without a Cookie header.
                val cookie = CookieManager.getInstance().getCookie(url)
                if (!cookie.isNullOrEmpty()) {
                    conn.setRequestProperty("Cookie", cookie)
                }
            } catch (e: Exception) {
            }
            // Any non-2xx status ends the call early with a message such as "HTTP 404", and the
            // body is never read.
            if (conn.responseCode !in 200..299) {
                return@withContext "HTTP ${conn.responseCode}".also { conn.disconnect() }
            }
            conn.inputStream.use { input ->
                val out = context.contentResolver.openOutputStream(destUri)
                    ?: return@withContext "No output stream"
                out.use { output -> input.copyTo(output) }
                // Taking a persistable grant fails for Uris that don't offer one; that failure is
                // ignored, because the file is already written by now.
                try {
                    context.contentResolver.takePersistableUriPermission(
                        destUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: Exception) {
                }
                null
            }
        } catch (e: Exception) {
            e.message ?: "Unknown error"
        }
    }
}
