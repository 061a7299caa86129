/*
 * Opens a downloaded file in another app and shows no UI of its own. onCreate picks a MIME type,
 * then either forwards the intent's data URI or turns the file-path extra into a provider URI.
 * Every path ends in a chooser or a toast, and then the activity finishes.
 */
package com.brisato.webview

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

class OpenDownloadActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FILE_PATH = "file_path"
        const val EXTRA_MIME = "mime"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = intent.data
        // MIME precedence is the intent type, then the mime extra, then a generic binary type, and
        // blank values count as missing. For example, a type of "" with a mime extra of
        // "application/pdf" yields the PDF type.
        val mime = intent.type?.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra(EXTRA_MIME)?.takeIf { it.isNotBlank() }
            ?: "application/octet-stream"

        when {
            uri != null -> openContentUri(uri, mime)

            else -> {
                val rawPath = intent.getStringExtra(EXTRA_FILE_PATH)?.takeIf { it.isNotBlank() }
                if (rawPath != null) {
                    openFilePath(rawPath, mime)
                } else {
                    Toast.makeText(this, "Файлът не е намерен.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Reached on every branch, failures included, so the activity never stays on screen.
        finish()
    }

    private fun openContentUri(uri: Uri, mime: String) {
        val openIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The URI is also placed in clipData so that the read grant is carried through the
            // chooser to whichever app the user picks.
            clipData = ClipData.newUri(contentResolver, "download", uri)
        }
        launchChooser(openIntent)
    }

    private fun openFilePath(path: String, mime: String) {
        val file = File(path)
        if (!file.exists()) {
            Toast.makeText(this, "Файлът не е намерен.", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The authority must match the provider declared for this package. A file outside that
            // provider's configured paths makes this call throw, and the catch below reports it in
            // a toast.
            val contentUri = FileProvider.getUriForFile(
                this, "${packageName}.provider", file
            )
            openContentUri(contentUri, mime)
        } catch (e: Exception) {
            Toast.makeText(this, "Неуспешно отваряне: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun launchChooser(openIntent: Intent) {
        try {
            val chooser = Intent.createChooser(openIntent, "Отвори с").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(chooser)
        } catch (e: Exception) {
            Toast.makeText(this, "Няма приложение за отваряне на този тип файл.", Toast.LENGTH_LONG).show()
        }
    }
}
