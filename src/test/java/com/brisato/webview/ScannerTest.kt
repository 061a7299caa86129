/*
 * Feeds barcodes to MainActivity in the two ways a scanner can deliver them: as broadcasts with
 * different actions and extras, and as key events typed into the activity. scanned idles the main
 * looper and takes the barcode out of the last JavaScript the WebView evaluated, which must be a
 * nativeBarcodeScanned event. The cases cover the dialog and manual-input switches, the paused
 * receiver, the order in which extras are read, the three-character minimum, the 150 ms idle flush
 * and escaping.
 */
package com.brisato.webview

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val server = serve()
    private val app = launchApp(server.url)
    private val activity = app.get()
    private val scannerBridge = activity.web.getJavascriptInterface("AndroidScanner") as MainActivity.ScannerBridge

    @After
    fun stop() = server.stop(0)

    /** The barcode of the last nativeBarcodeScanned event the page received, if any. */
    private fun scanned(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        val js = activity.web.lastEvaluatedJavascript ?: return null
        assertTrue(js.contains("new CustomEvent('nativeBarcodeScanned'"))
        // The captured text is the barcode still in its escaped JavaScript form.
        return Regex("barcode: '(.*)' }").find(js)!!.groupValues[1]
    }

    private fun broadcast(intent: Intent) {
        activity.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(text: String) = text.forEach { char ->
        val code = KeyEvent.keyCodeFromString("KEYCODE_${char.uppercaseChar()}")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Returns true only when the scanner consumed the Enter key.
     */
    private fun enter() = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))

    @Test
    fun scannerBroadcastReachesThePage() {
        broadcast(Intent("com.symbol.datawedge.api.RESULT_ACTION").putExtra("com.symbol.datawedge.data_string", "4006381333931"))
        assertEquals("4006381333931", scanned())
    }

    @Test
    fun typedCharactersEndedByEnterReachThePage() {
        type("12345")
        assertTrue(enter())
        assertEquals("12345", scanned())
    }

    @Test
    fun nothingReachesThePageWhileADialogIsOpen() {
        scannerBridge.setDialogOpen(true)
        broadcast(Intent("scan.rcv.message").putExtra("barcode_string", "12345"))
        type("67890")
        enter()
        assertNull(scanned())
    }

    @Test
    fun pausedActivityHearsNoBroadcast() {
        app.pause()
        broadcast(Intent("scan.rcv.message").putExtra("barcode_string", "12345"))
        assertNull(scanned())
    }

    @Test
    fun extrasAreReadInOrderThenAsBytes() {
        // The blank barcode_string is skipped, so data ("222") wins over SCAN_RESULT. The byte
        // extra " 98765\n" is decoded and trimmed to "98765".
        broadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", " ").putExtra("data", "222").putExtra("SCAN_RESULT", "333"))
        assertEquals("222", scanned())
        broadcast(Intent("unitech.scanservice.data").putExtra("barcode_data", " 98765\n".toByteArray()))
        assertEquals("98765", scanned())
    }

    @Test
    fun codesUnderThreeCharactersAreDropped() {
        // The two-character "12" from the broadcast and the typed "34" are both dropped, and Enter
        // is not consumed.
        broadcast(Intent("com.basicintent1.ACTION").putExtra("data", "12"))
        type("34")
        assertEquals(false, enter())
        assertNull(scanned())
    }

    @Test
    fun typedCharactersAreSentAfter150msIdle() {
        type("abc")
        // After 149 ms nothing has been sent; one more millisecond reaches 150 and flushes "abc".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149))
        assertNull(scanned())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("abc", scanned())
    }

    @Test
    fun barcodeIsEscapedForTheScript() {
        broadcast(Intent("com.unitech.scanner.ACTION_DECODE_DATA").putExtra("decode_data", "a'b\\c\r\nd"))
        // The quote and the backslash gain a backslash, \r is dropped and \n is written as the two
        // characters \n, so a'b\c\r\nd becomes a\'b\\c\nd.
        assertEquals("a\\'b\\\\c\\nd", scanned())
    }

    @Test
    fun pageSwitchesScanModeAndManualInput() {
        scannerBridge.setScanMode(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
            activity.window.attributes.softInputMode
        )
        scannerBridge.setManualInputMode(true)
        type("12345")
        // In manual input mode typed keys are left to the page, so Enter is not consumed and
        // nothing is sent.
        assertEquals(false, enter())
        assertNull(scanned())
    }
}
