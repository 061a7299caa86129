/*
 * Hands a shared Uri to the activity for copying; returns null when none.
 */
package com.brisato.webview

import android.net.Uri

fun copySharedUriIfAny(uri: Uri?, activity: MainActivity): MainActivity.CopiedShare? =
    uri?.let { activity.copySharedUri(it) }
