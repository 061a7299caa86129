/*
 * Drives the WebView's "AndroidUpdate" bridge through Robolectric against a local test server and
 * checks what the page sees via its AndroidUpdateStatus('…') callbacks. Each test builds a fresh
 * server, activity and shadowed package and download managers, then either calls the bridge
 * directly or runs the helper that fakes a finished DownloadManager download. The init block must
 * run before any test: it places Downloads inside external storage and uses up download id 0, so
 * the first real request gets id 1. Tests cover install permission, signature matching, size
 * checks, duplicate calls, closing the app and receiver cleanup.
 */
package com.brisato.webview

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = serve()
    private val app = launchApp(server.url)
    private val activity = app.get()
    /**
     * The bridge object the page calls, looked up by the name it is registered under in the
     * WebView.
     */
    private val update = activity.web.getJavascriptInterface("AndroidUpdate") as VersionControl
    private val packages = shadowOf(activity.packageManager)
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
    /**
     * A signing identity that the signed-update tests give to both the installed app and the
     * downloaded archive so the two match.
     */
    private val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }

    init {
        // On a device the public Downloads folder lies inside external storage; Robolectric keeps them apart.
        val downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(downloadFolder.parentFile!!.toPath())
        // Robolectric numbers downloads from 0, which DownloadManager never gives: take that one.
        activity.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse(server.url)))
    }

    @After
    fun stop() = server.stop(0)

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns the status word from the last AndroidUpdateStatus('…') call, and fails the test if
     * no such call was evaluated.
     */
    private fun lastStatus() = Regex("AndroidUpdateStatus\\('(\\w+)'\\)").find(activity.web.lastEvaluatedJavascript)!!.groupValues[1]

    /** Starts a tracked update, lets DownloadManager write [bytes] and finish, and returns the page's last status. */
    private fun autoUpdate(bytes: Int, archive: PackageInfo? = null): String {
        packages.setCanRequestPackageInstalls(true)
        update.autoDownloadAndInstall(server.url + "app.apk")
        assertEquals("download_progress", lastStatus())
        // The newest request has the highest id, because ids count from 0 and the init block took
        // id 0; after one update the count is 2, so the id is 1.
        val id = downloads.requestCount - 1L
        val request = shadowOf(downloads.getRequest(id))
        val apk = File(request.destination.path!!)
        apk.parentFile!!.mkdirs()
        // Only the size of the file matters here: the tests expect 1000 bytes to fail as a
        // download error and 2000 bytes to reach the install checks.
        apk.writeBytes(ByteArray(bytes))
        // When archive info is registered for this path, the package manager reports that package
        // and signer for the file.
        archive?.let { packages.setPackageArchiveInfo(apk.path, it) }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Stands in for DownloadManager announcing that download id is complete.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        return lastStatus()
    }

    @Test
    fun pageReadsTheManifestVersion() {
        assertEquals("1.0.0", update.getAppVersion())
    }

    @Test
    fun plainDownloadAsksForTheInstallPermissionFirst() {
        packages.setCanRequestPackageInstalls(false)
        update.downloadApkUpdate(server.url + "app.apk")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // Id 1 stays empty: without the permission no download is queued, because id 0 belongs to
        // the init block.
        assertNull(downloads.getRequest(1))

        packages.setCanRequestPackageInstalls(true)
        update.downloadApkUpdate(server.url + "app.apk")
        // Once the permission is granted, the same call queues id 1 under a fixed file name.
        assertEquals("BrisaTo-app.apk", shadowOf(downloads.getRequest(1)).destination.lastPathSegment)
    }

    @Test
    fun signedUpdateReachesTheInstaller() {
        val installer = ComponentName("com.android.packageinstaller", "InstallActivity")
        packages.addActivityIfNotPresent(installer)
        packages.addIntentFilterForActivity(installer, 
            IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        packages.getInternalMutablePackageInfo(activity.packageName).signingInfo = signer
        val archive = PackageInfo().apply { packageName = activity.packageName; signingInfo = signer }

        assertEquals("install_started", autoUpdate(2000, archive))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets the APK as a content URI from the app's own provider, not as a file
        // path.
        assertEquals("com.brisato.webview.provider", install.data!!.authority)
        // The monitor thread sees the same success after the broadcast: the installer still opens once.
        Thread.sleep(1000)
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updateSignedByAnotherKeyIsRefused() {
        packages.getInternalMutablePackageInfo(activity.packageName).signingInfo = signer
        val other = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0d0e0f"))) }
        // Same package but a different signer, so the test expects the update to be refused before
        // the installer opens.
        assertEquals("install_error", autoUpdate(2000, PackageInfo().apply { packageName = activity.packageName; signingInfo = other }))
    }

    @Test
    fun unreadableOrTooSmallUpdateIsRefused() {
        // 2000 bytes pass the size check, but with no archive info registered the file cannot be
        // read as a package.
        assertEquals("install_error", autoUpdate(2000))
        // 1000 bytes fail earlier, as a download error.
        assertEquals("download_error", autoUpdate(1000))
    }

    @Test
    fun secondQuickCallStartsNoSecondDownload() {
        packages.setCanRequestPackageInstalls(true)
        // The page calls in on the WebView's bridge thread, not the UI thread.
        Thread { repeat(2) { update.autoDownloadAndInstall(server.url + "app.apk") } }.apply { start(); join() }
        idle()
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun closeAppWaitsForTheTrackedDownload() {
        packages.setCanRequestPackageInstalls(true)
        update.autoDownloadAndInstall(server.url + "app.apk")
        // While the tracked download is still running, closing is held back, so the activity must
        // not be finishing after half a second.
        update.closeApp()
        idle(500)
        assertFalse(activity.isFinishing)
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_FAILED
        // The failure is noticed off the main looper, so the test polls for the status instead of
        // idling once.
        waitFor { lastStatus() == "download_error" }

        // With no download pending, closeApp reports app_closing at once and finishes the activity
        // after a short delay.
        update.closeApp()
        assertEquals("app_closing", lastStatus())
        idle(500)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageOpensThisAppsSettings() {
        update.openAppSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.brisato.webview"), settings.data)
    }

    @Test
    fun endedActivityStopsListeningForDownloads() {
        // After destroy, no receiver for download-complete broadcasts may remain registered.
        app.pause().stop().destroy()
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        assertTrue(receivers.none { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }
}
