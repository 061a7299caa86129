/*
 * Returns true when an HTTP GET to the URL finishes with a status from 200 to 499, so a 404 still
 * counts as reachable. A 5xx status, a timeout after 6 seconds or any exception gives false.
 */
package com.brisato.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

suspend fun isReachable(url: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            connection.requestMethod = "GET"
            connection.connect()
            val code = connection.responseCode
            connection.disconnect()
            code in 200..499
        } catch (e: Exception) {
            false
        }
    }
}
