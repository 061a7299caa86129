/*
 * Bridges the page in the WebView to Android update tasks: it reports the app version, downloads
 * update APKs with DownloadManager and installs them. The @JavascriptInterface methods are the
 * entry points, and each hops to the UI thread. An auto download sets isDownloading and
 * downloadId, clears older update files, enqueues the request and starts a polling thread. The
 * completion broadcast and the polling thread race to clear isDownloading, and the winner runs
 * checkDownloadStatus, which finds the file and passes it to installApk only after a package and
 * signer check. Progress reaches the page as status strings through notifyWebApp, and the receiver
 * registered in init stays active until cleanup is called.
 */
package com.brisato.webview

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

/**
 * Takes MainActivity rather than a plain Context because it uses runOnUiThread and finishAffinity,
 * and it keeps the WebView to call back into the page. Building an instance registers the
 * completion receiver at once.
 */
class VersionControl(
    private val context: MainActivity,
    private val webView: WebView
) {

    private val TAG = "VersionControl"
    /**
     * -1 means no tracked download. Only startAutoDownload sets it, and the monitor, the receiver
     * and checkDownloadStatus all read it, so a new auto download replaces the id they follow.
     */
    private var downloadId: Long = -1
    /**
     * Volatile because the monitor thread reads and writes this flag alongside the UI thread and
     * the receiver.
     */
    @Volatile
    private var isDownloading = false

    companion object {
        /**
         * Shared by the generated file name, the cleanup filter and the findLatestApk filter, so
         * changing it changes all three.
         */
        private const val APK_FILE_PREFIX = "BrisaTo_Update"
        /**
         * The comparisons are strict, so a file of exactly 1000 bytes is rejected just like a
         * smaller one.
         */
        private const val MIN_VALID_APK_SIZE: Long = 1000
    }

    /**
     * Registered without a handler, so onReceive and the checkDownloadStatus call it makes run on
     * the main thread.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                Log.d(TAG, "Download completed. ID: $completedId")

                // Only the tracked auto download is handled. Simple downloads get their own id and
                // are ignored here. The -1L check also drops broadcasts without an id extra, since
                // getLongExtra then returns -1. The monitor thread may have handled the download
                // already, and then isDownloading is false.
                if (completedId == downloadId && downloadId != -1L && isDownloading) {
                    isDownloading = false
                    checkDownloadStatus()
                }
            }
        }
    }

    /**
     * API 33 and later use the platform overload that takes the export flag. Older versions go
     * through ContextCompat, which accepts the same flag.
     */
    init {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(
                context,
                downloadReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        }
        Log.d(TAG, "VersionControl initialized")
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        // Returns "1.0.0" both when versionName is null and when the package lookup throws, so the
        // page always gets a string.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = packageInfo.versionName ?: "1.0.0"
            Log.d(TAG, "App version: $version")
            version
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error getting app version", e)
            "1.0.0"
        }
    }

    /**
     * Starts a download that is not tracked: no monitor thread, no completion handling and no
     * install. The user finishes from the system notification.
     */
    @JavascriptInterface
    fun downloadApkUpdate(url: String) {
        Log.d(TAG, "=== SIMPLE DOWNLOAD (Link Style) ===")
        Log.d(TAG, "URL: $url")

        context.runOnUiThread {
            try {
                val pm = context.packageManager
                // Without the unknown-sources grant, nothing is enqueued. The settings screen
                // opens and the page must call again after the user allows it.
                if (!pm.canRequestPackageInstalls()) {
                    showToast("Първо разрешете инсталиране от неизвестни източници")
                    requestInstallPermission()
                    return@runOnUiThread
                }

                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // A malformed URL or a scheme DownloadManager rejects makes the Request
                // constructor throw, and the catch below shows the exception message in a toast.
                val request = DownloadManager.Request(Uri.parse(url))

                request.setTitle("BrisaTo Обновление")
                request.setDescription("Изтегляне на APK файл")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setMimeType("application/vnd.android.package-archive")

                // This fixed name lacks the "BrisaTo_Update" prefix, so clearOldApkFiles and
                // findLatestApk never touch this file.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "BrisaTo-app.apk")

                request.setAllowedOverMetered(true)
                request.setAllowedOverRoaming(true)

                // Simple download is not tracked, so downloadId stays untouched
                val enqueuedId = downloadManager.enqueue(request)

                if (enqueuedId > 0) {
                    Log.d(TAG, "Simple download started with ID: $enqueuedId")
                    showToast("Изтеглянето започна. Проверете нотификациите.")
                } else {
                    Log.e(TAG, "Failed to start download")
                    showToast("Грешка при започване на изтеглянето")
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error starting simple download", e)
                showToast("Грешка: ${e.message}")
            }
        }
    }

    /**
     * Over a successful run the page sees download_started, download_progress, download_completed
     * and then install_started, with download_error or install_error on the failure paths.
     */
    @JavascriptInterface
    fun autoDownloadAndInstall(url: String) {
        Log.d(TAG, "=== AUTO DOWNLOAD AND INSTALL ===")
        Log.d(TAG, "URL: $url")

        context.runOnUiThread {
            // This check runs on the UI thread, like startAutoDownload, which sets the flag, so a
            // second call waits for the first one to set it.
            if (isDownloading) {
                showToast("Изтеглянето вече е в ход...")
                return@runOnUiThread
            }
            try {
                val pm = context.packageManager
                if (!pm.canRequestPackageInstalls()) {
                    showToast("Първо разрешете инсталиране от неизвестни източници")
                    requestInstallPermission()
                    // The page receives download_error here even though only the permission is
                    // missing, and the download does not start.
                    notifyWebApp("download_error")
                    return@runOnUiThread
                }

                showToast("Започва изтегляне...")
                notifyWebApp("download_started")
                startAutoDownload(url)
            } catch (e: Exception) {
                Log.e(TAG, "Error starting auto download", e)
                showToast("Грешка при изтегляне")
                notifyWebApp("download_error")
            }
        }
    }

    /**
     * Expects the UI thread, since autoDownloadAndInstall calls it there. The flag is set first so
     * that any exception before or during enqueue is undone in the catch.
     */
    private fun startAutoDownload(url: String) {
        try {
            isDownloading = true
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // Runs before enqueue, so every earlier prefixed file is deleted whatever its size,
            // and the fallback scan later finds only this download.
            clearOldApkFiles()

            // The name carries the millisecond time, e.g. "BrisaTo_Update_<millis>.apk". It
            // matches both the cleanup filter and the findLatestApk filter.
            val fileName = "${APK_FILE_PREFIX}_${System.currentTimeMillis()}.apk"
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle("BrisaTo Обновление")
                setDescription("Изтегля се автоматично...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setMimeType("application/vnd.android.package-archive")
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setRequiresCharging(false)
                // The two network bits are ORed, so either Wi-Fi or mobile data can carry the
                // download.
                setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
                )
            }

            // Assigned before the monitor starts so that the thread's first query already filters
            // by the new id.
            downloadId = downloadManager.enqueue(request)
            Log.d(TAG, "Auto download started, ID: $downloadId")

            if (downloadId > 0) {
                notifyWebApp("download_progress")
                monitorDownloadProgress()
            } else {
                showToast("Неуспешно изтегляне")
                notifyWebApp("download_error")
                isDownloading = false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in auto download", e)
            showToast("Грешка: ${e.message}")
            notifyWebApp("download_error")
            isDownloading = false
        }
    }

    // Polls the download every 500 ms until it succeeds, fails or disappears
    private fun monitorDownloadProgress() {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // A plain thread that queries DownloadManager once per cycle. It ends only on a terminal
        // status, a missing row or an exception.
        Thread {
            var keepMonitoring = true
            var lastProgress = -1

            while (keepMonitoring) {
                try {
                    // downloadId is read anew each cycle, so a newer auto download started
                    // meanwhile would be followed instead.
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager.query(query)

                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        val bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                        if (bytesTotal > 0) {
                            // With 5,300,000 of 10,600,000 bytes the result is 50. Only changed
                            // multiples of 10 are logged, and with 500 ms polls some multiples can
                            // be skipped. An unknown total (not above zero) skips this block.
                            val progress = ((bytesDownloaded * 100) / bytesTotal).toInt()
                            if (progress != lastProgress && progress % 10 == 0) {
                                Log.d(TAG, "Progress: $progress%")
                                lastProgress = progress
                            }
                        }

                        // Pending, running and paused statuses fall to the else branch, which
                        // closes the cursor and keeps polling.
                        when (status) {
                            // A successful download is handed to checkDownloadStatus on the UI
                            // thread. The broadcast receiver also hears of it there, and whichever
                            // comes first clears isDownloading, so the other does nothing.
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                keepMonitoring = false
                                cursor.close()
                                context.runOnUiThread {
                                    if (isDownloading) {
                                        isDownloading = false
                                        checkDownloadStatus()
                                    }
                                }
                            }
                            DownloadManager.STATUS_FAILED -> {
                                keepMonitoring = false
                                cursor.close()
                                context.runOnUiThread {
                                    if (isDownloading) {
                                        isDownloading = false
                                        showToast("Изтеглянето се провали")
                                        notifyWebApp("download_error")
                                    }
                                }
                            }
                            else -> cursor.close()
                        }
                    } else {
                        // The row is gone, for example because the download was removed. The flag
                        // is cleared from this thread and the page gets no status.
                        cursor.close()
                        isDownloading = false
                        keepMonitoring = false
                    }

                    // Also runs once after a terminal status, so the thread lingers one extra 500
                    // ms before the loop ends.
                    Thread.sleep(500)
                } catch (e: Exception) {
                    // Any exception, an interrupt included, stops monitoring and clears the flag
                    // without telling the page.
                    Log.e(TAG, "Monitor error", e)
                    isDownloading = false
                    keepMonitoring = false
                }
            }
        }.start()
    }

    /**
     * Called on the UI thread after isDownloading is already cleared. A success with a usable file
     * installs directly, a reported failure ends with download_error, and every other outcome,
     * exceptions included, falls back to scanning Downloads.
     */
    private fun checkDownloadStatus() {
        try {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = downloadManager.query(query)

            if (cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // The local URI column can be null, and the check below then treats the row as
                // failed.
                val localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
                    cursor.close()
                    val apkFile = findDownloadedApk(localUri)
                    // A file that is missing or at most 1000 bytes is not trusted, and the
                    // directory scan picks the newest matching file instead.
                    if (apkFile != null && apkFile.exists() && apkFile.length() > MIN_VALID_APK_SIZE) {
                        showToast("Изтеглянето завърши! Инсталация...")
                        notifyWebApp("download_completed")
                        installApk(apkFile)
                    } else {
                        findAndInstallApk()
                    }
                } else {
                    cursor.close()
                    showToast("Изтеглянето се провали")
                    notifyWebApp("download_error")
                }
            } else {
                cursor.close()
                findAndInstallApk()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking status", e)
            findAndInstallApk()
        }
    }

    private fun findDownloadedApk(localUri: String): File? {
        return when (Uri.parse(localUri).scheme) {
            "file" -> File(Uri.parse(localUri).path ?: "")
            "content" -> findLatestApk()
            else -> File(localUri.removePrefix("file://"))
        }
    }

    private fun findLatestApk(): File? {
        return try {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Accepts names that contain the prefix and end in .apk, both case-insensitively, and
            // only files over the minimum size.
            val apkFiles = downloadDir.listFiles { file ->
                file.name.contains(APK_FILE_PREFIX, true) &&
                        file.name.endsWith(".apk", true) &&
                        file.length() > MIN_VALID_APK_SIZE
            }
            // listFiles returns null when the directory cannot be listed, which gives null here,
            // as do no matches and any exception.
            apkFiles?.maxByOrNull { it.lastModified() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Posts its toasts and install to the UI thread. Since its callers already run there,
     * runOnUiThread executes the block immediately.
     */
    private fun findAndInstallApk() {
        try {
            val apkFile = findLatestApk()
            if (apkFile != null) {
                context.runOnUiThread {
                    showToast("APK намерен, инсталация...")
                    installApk(apkFile)
                }
            } else {
                context.runOnUiThread {
                    showToast("APK не е намерен")
                    notifyWebApp("download_error")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error finding APK", e)
            context.runOnUiThread {
                showToast("Грешка при търсене")
                notifyWebApp("download_error")
            }
        }
    }

    private fun installApk(apkFile: File) {
        Log.d(TAG, "Installing: ${apkFile.absolutePath}")
        try {
            // The signature check comes before the intent is built, so an APK from another package
            // or signer never reaches the installer.
            if (!isSignedLikeThisApp(apkFile)) {
                Log.e(TAG, "APK package or signer does not match this app: ${apkFile.absolutePath}")
                showToast("Невалиден APK файл")
                notifyWebApp("install_error")
                return
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                // getUriForFile throws when no configured provider path covers the file, and the
                // catch then reports install_error.
                setDataAndType(
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.provider",
                        apkFile
                    ),
                    "application/vnd.android.package-archive"
                )
                // The read grant lets the installer open the content URI. NEW_TASK is included
                // because the installer activity runs in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            val packageManager = context.packageManager
            // An empty result means no activity handles the intent, so install_error is sent
            // instead of calling startActivity.
            val activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            if (activities.isNotEmpty()) {
                showToast("Отваря се инсталатор...")
                notifyWebApp("install_started")
                context.startActivity(intent)
            } else {
                showToast("Няма инсталатор")
                notifyWebApp("install_error")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Install error", e)
            showToast("Грешка при инсталация")
            notifyWebApp("install_error")
        }
    }

    // An update must carry this app's package name and be signed by its current signer
    private fun isSignedLikeThisApp(apkFile: File): Boolean {
        // Any exception, such as an unreadable archive, returns false and blocks the install.
        return try {
            val pm = context.packageManager
            // From Android P, the archive's current signers and its rotation history are merged,
            // and every current signer of this app must appear in that set. Example: the app is
            // signed by A and the update is signed by B with history [A, B], giving {A, B}, which
            // contains A, so it passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != context.packageName) return false
                val archiveSigning = archive.signingInfo ?: return false
                // An app with no signer information returns false before any comparison.
                val current: Array<Signature> =
                    pm.getPackageInfo(context.packageName, flags).signingInfo?.apkContentsSigners ?: return false
                val archiveSigners: Set<Signature> =
                    (archiveSigning.apkContentsSigners ?: emptyArray<Signature>()).toSet() +
                            (archiveSigning.signingCertificateHistory ?: emptyArray<Signature>())
                current.isNotEmpty() && archiveSigners.containsAll(current.toList())
            } else {
                @Suppress("DEPRECATION")
                val flags = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != context.packageName) return false
                @Suppress("DEPRECATION")
                val archiveSigners = archive.signatures?.toSet() ?: return false
                @Suppress("DEPRECATION")
                val current = pm.getPackageInfo(context.packageName, flags).signatures?.toSet() ?: return false
                // Before P there is no rotation data, so the two signature sets must match
                // exactly.
                current.isNotEmpty() && archiveSigners == current
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading APK signature", e)
            false
        }
    }

    /**
     * Delete results are ignored and errors only logged, so a leftover file never stops the new
     * download.
     */
    private fun clearOldApkFiles() {
        try {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val oldFiles = downloadDir.listFiles { file ->
                file.name.contains(APK_FILE_PREFIX, true) && file.name.endsWith(".apk")
            }
            // The list is null when the directory cannot be read, and then nothing is deleted.
            oldFiles?.forEach { it.delete() }
        } catch (e: Exception) {
            Log.w(TAG, "Error clearing old files", e)
        }
    }

    /**
     * Opens this app's unknown-sources settings page and returns at once, without waiting for the
     * user's choice.
     */
    private fun requestInstallPermission() {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening permissions", e)
        }
    }

    @JavascriptInterface
    fun openAppSettings() {
        context.runOnUiThread {
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error opening settings", e)
            }
        }
    }

    @JavascriptInterface
    fun closeApp() {
        context.runOnUiThread {
            try {
                // Closing is refused while a tracked download runs. Untracked simple downloads do
                // not set the flag and so do not block it.
                if (isDownloading) {
                    showToast("Изчакайте изтеглянето...")
                    return@runOnUiThread
                }
                Log.d(TAG, "Closing app")
                notifyWebApp("app_closing")
                // The 500 ms delay lets app_closing be dispatched to the page before
                // finishAffinity ends every activity in the task.
                Handler(Looper.getMainLooper()).postDelayed({
                    context.finishAffinity()
                }, 500)
            } catch (e: Exception) {
                Log.e(TAG, "Error closing", e)
            }
        }
    }

    /**
     * Posting to the main looper makes this usable from any thread, the monitor thread included.
     */
    private fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The status is placed inside a single-quoted JavaScript string. Every caller in this class
     * passes a fixed literal, and the call does nothing when the page has not defined
     * window.AndroidUpdateStatus.
     */
    private fun notifyWebApp(status: String) {
        try {
            context.runOnUiThread {
                webView.evaluateJavascript(
                    "(function() { if (window.AndroidUpdateStatus) window.AndroidUpdateStatus('$status'); })();",
                    null
                )
                Log.d(TAG, "Notified: $status")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Notify error", e)
        }
    }

    /**
     * Unregistering twice throws IllegalArgumentException, which is only logged here. A running
     * monitor thread keeps polling after cleanup.
     */
    fun cleanup() {
        try {
            context.unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "Cleanup error", e)
        }
    }
}
