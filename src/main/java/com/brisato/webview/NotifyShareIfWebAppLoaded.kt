/*
 * Does nothing until the web app is loaded; then applies the pending notification URL before
 * notifying the share.
 */
package com.brisato.webview

fun notifyShareIfWebAppLoaded(activity: MainActivity) {
    if (activity.isWebAppLoaded) {
        activity.applyPendingNotificationUrl()
        activity.notifyAndroidShare()
    }
}
