/*
 * Feeds barcodes into the page from two sources: a broadcast receiver for a fixed set of scanner
 * actions, and processKeyEvent, which collects keystrokes from keyboard-style scanners. Both paths
 * ignore input while dialogOpen or manualInputMode is set. Both drop codes shorter than three
 * characters and end in dispatchBarcodeToWebView, which posts a script to the WebView. The owner
 * pairs registerScannerReceiver with unregisterScannerReceiver and routes key events here. The
 * keyboard helpers change the activity's soft-input behaviour for scanning.
 */
package com.brisato.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView

/**
 * ScannerWebView — injects nativeBarcodeScanned events into WebView JS
 * from scanner broadcast intents and keyboard-wedge key events.
 */
class ScannerWebView(
    private val context: MainActivity,
    private val webView: WebView
) {
    /**
     * While either flag is true, broadcasts are ignored and key events return false, so they reach
     * normal handling.
     */
    var dialogOpen = false
    var manualInputMode = false

    private val imm by lazy { context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    private var scannerReceiver: BroadcastReceiver? = null

    private val SCANNER_ACTIONS = listOf(
        "com.basicintent1.ACTION",
        "com.symbol.datawedge.api.RESULT_ACTION",
        "com.unitech.scanner.ACTION_DECODE_DATA",
        "unitech.scanservice.data",
        "scan.rcv.message",
        "android.intent.ACTION_DECODE_DATA"
    )

    private val SCANNER_EXTRAS = listOf(
        "com.symbol.datawedge.data_string",
        "barcode_string",
        "data",
        "SCAN_RESULT",
        "scannerdata",
        "decode_data"
    )

    /**
     * Holds the characters typed since the last flush, and keyBufferTimer holds the pending idle
     * flush, if there is one.
     */
    private val keyBuffer = StringBuilder()
    private var keyBufferTimer: Runnable? = null
    private val keyHandler = Handler(Looper.getMainLooper())
    private val KEY_IDLE_MS = 150L

    fun hideKeyboard() {
        // Posted so that the call runs on the WebView's UI thread.
        webView.post {
            imm.hideSoftInputFromWindow(webView.windowToken, 0)
        }
    }

    fun showKeyboard() {
        webView.post {
            webView.requestFocus()
            imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    fun setScanMode(scanMode: Boolean) {
        // Scan mode keeps the soft keyboard hidden and pans the window instead of resizing it.
        // Otherwise the default state and resizing apply.
        val mode = if (scanMode) {
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        } else {
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }
        context.window.setSoftInputMode(mode)
    }

    fun dispatchBarcodeToWebView(barcode: String) {
        // Backslashes are escaped first, so the ones added for quotes and newlines are not
        // doubled. This lets the code sit inside the single-quoted script literal below: it's
        // becomes it\'s.
        val safe = barcode
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "")

        val js = """
            (function() {
                var event = new CustomEvent('nativeBarcodeScanned', {
                    detail: { barcode: '$safe' },
                    bubbles: true,
                    cancelable: false
                });
                window.dispatchEvent(event);
            })();
        """.trimIndent()

        webView.post { webView.evaluateJavascript(js, null) }
    }

    // ── Broadcast receivers (hardware / Urovo / DataWedge intents) ─────────────

    fun registerScannerReceiver() {
        // Repeated calls do nothing until unregisterScannerReceiver clears this field.
        if (scannerReceiver != null) return

        scannerReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (manualInputMode || dialogOpen) return
                val barcode = extractBarcodeFromIntent(intent) ?: return
                // Codes shorter than three characters are dropped, so a two-digit "12" never
                // reaches the page.
                if (barcode.isNotBlank() && barcode.length >= 3) {
                    dispatchBarcodeToWebView(barcode)
                }
            }
        }

        val filter = IntentFilter().apply {
            SCANNER_ACTIONS.forEach { addAction(it) }
        }

        try {
            // From API 33 an export flag is required here, and exporting lets scanner services in
            // other packages deliver to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    scannerReceiver, filter, Context.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(scannerReceiver, filter)
            }
        } catch (_: Exception) {}
    }

    fun unregisterScannerReceiver() {
        scannerReceiver?.let {
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
            scannerReceiver = null
        }
    }

    /** Looks for a barcode in the known string extras, then in raw byte extras. */
    private fun extractBarcodeFromIntent(intent: Intent): String? {
        // The first non-blank string extra in list order wins. Only if none is found are the byte
        // extras decoded as UTF-8 and trimmed, which can yield a blank string that the receiver
        // then rejects.
        for (key in SCANNER_EXTRAS) {
            intent.getStringExtra(key)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        intent.getByteArrayExtra("barcode_data")?.takeIf { it.isNotEmpty() }?.let {
            return String(it, Charsets.UTF_8).trim()
        }
        intent.getByteArrayExtra("data")?.takeIf { it.isNotEmpty() }?.let {
            return String(it, Charsets.UTF_8).trim()
        }
        return null
    }

    // ── Hardware key events (keyboard-wedge scanners) ─────────────────────────

    /**
     * Buffers typed characters; the buffer is sent as a barcode on Tab/Enter
     * or after KEY_IDLE_MS without further input.
     */
    fun processKeyEvent(event: KeyEvent): Boolean {
        if (manualInputMode || dialogOpen) return false
        if (event.action != KeyEvent.ACTION_DOWN) return false

        val keyCode = event.keyCode
        val unicodeChar = event.unicodeChar

        // Keys A, B, C followed by Enter dispatch "ABC" and return true, so Enter is consumed.
        // "AB" followed by Enter clears the buffer but returns false, so Enter passes through. An
        // empty buffer changes nothing.
        if (keyCode == KeyEvent.KEYCODE_TAB ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        ) {
            val code = keyBuffer.toString().trim()
            if (code.isNotEmpty()) {
                keyBuffer.clear()
                keyBufferTimer?.let { keyHandler.removeCallbacks(it) }
                keyBufferTimer = null
                if (code.length >= 3) {
                    dispatchBarcodeToWebView(code)
                    return true
                }
            }
            return false
        }

        // Each key that produces a character restarts the idle timer, so a fast scanner's burst
        // stays in one buffer. Keys with no character, such as Shift, fall through and return
        // false.
        if (unicodeChar > 0) {
            keyBuffer.append(unicodeChar.toChar())
            keyBufferTimer?.let { keyHandler.removeCallbacks(it) }
            val runnable = Runnable {
                val code = keyBuffer.toString().trim()
                keyBuffer.clear()
                keyBufferTimer = null
                if (code.length >= 3) {
                    dispatchBarcodeToWebView(code)
                }
            }
            keyBufferTimer = runnable
            keyHandler.postDelayed(runnable, KEY_IDLE_MS)
            return true
        }
        return false
    }
}
