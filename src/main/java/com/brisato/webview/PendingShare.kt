/*
 * Value holder for a pending share's text, file name, type and file.
 */
package com.brisato.webview

import java.io.File

data class PendingShare(
    val text: String?,
    val filename: String?,
    val mime: String?,
    val file: File?,
)
