/*
 * When online, clears the WebView cache, restores the primary client and loads the URL; otherwise
 * shows the offline page.
 */
package com.brisato.webview

fun loadWebAppPage(activity: MainActivity, urlToLoad: String) {
    if (activity.isInternetAvailable()) {
        activity.webView.clearCache(true)
        activity.ensurePrimaryWebViewClient()
        activity.showingOffline = false
        activity.webView.loadUrl(urlToLoad)
    } else {
        activity.showOfflinePage("No internet connection available!", "You're Offline")
    }
}
