/*
 * Robolectric tests for the console side of MainActivity, which read state through the LogAdapter
 * on the console ListView: its entries, and rows built by its getView. The tests call
 * WebChromeClient and WebViewClient callbacks directly, and call the bridge registered as
 * AndroidConsole the way the page would. Bridge calls reach the list only after the main looper is
 * idled, while onConsoleMessage entries and quick-run echoes appear at once. Quick JS text is
 * checked by running it in Node, so these tests need a node executable on the PATH.
 */
package com.example.jsbrowser

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.example.jsbrowser.adapter.LogAdapter
import com.example.jsbrowser.bridge.JsConsoleBridge
import com.example.jsbrowser.model.LogEntry
import com.example.jsbrowser.model.LogLevel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 4 to 8: page loads, console output, the console panel, quick JS and page dialogs. */
@RunWith(RobolectricTestRunner::class)
class ConsoleTest {

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var logs: LogAdapter

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        // The cast ties these tests to the console list using LogAdapter.
        logs = activity.findViewById<ListView>(R.id.lvConsoleLogs).adapter as LogAdapter
    }

    private fun view(id: Int): View = activity.findViewById(id)

    private fun badge() = (view(R.id.chipConsoleBadge) as TextView).text.toString()

    /**
     * Builds a new row with no recycled view, so every field comes from the entry alone.
     */
    private fun row(position: Int) = logs.getView(position, null, view(R.id.lvConsoleLogs) as ListView)

    private fun entries() = (0 until logs.count).map { logs.getItem(it) }

    @Test
    fun pageLoadShowsProgressUrlAndInjectsBridge() {
        val chrome = shadowOf(webView).webChromeClient
        val progressBar = view(R.id.progressBar) as ProgressBar
        // Below 100 the bar is shown with that progress, and at 100 it is hidden.
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)

        val client = shadowOf(webView).webViewClient
        // Each finished load copies its URL into the address bar and evaluates the bridge script
        // in the page.
        client.onPageFinished(webView, "https://www.google.com/final")
        assertEquals("https://www.google.com/final", (view(R.id.etUrl) as EditText).text.toString())
        assertEquals(JsConsoleBridge.INJECTION_SCRIPT, shadowOf(webView).lastEvaluatedJavascript)
        // While the address bar has focus, a finished load leaves the user's text alone.
        view(R.id.etUrl).requestFocus()
        client.onPageFinished(webView, "https://elsewhere.org/")
        assertEquals("https://www.google.com/final", (view(R.id.etUrl) as EditText).text.toString())

        var cancelled = false
        // The handler records a cancel; the SslError argument here is null.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun consoleOutputReachesListAndBadge() {
        val chrome = shadowOf(webView).webChromeClient
        chrome.onConsoleMessage(ConsoleMessage("boom", "https://a.org/js/app.js", 12, ConsoleMessage.MessageLevel.ERROR))
        chrome.onConsoleMessage(ConsoleMessage("careful", "https://a.org/w.js", 3, ConsoleMessage.MessageLevel.WARNING))
        chrome.onConsoleMessage(ConsoleMessage("hello", "", 0, ConsoleMessage.MessageLevel.LOG))
        chrome.onConsoleMessage(ConsoleMessage("tip", null, 0, ConsoleMessage.MessageLevel.TIP))
        assertEquals(listOf(LogLevel.ERROR, LogLevel.WARN, LogLevel.LOG, LogLevel.INFO), entries().map { it.level })
        assertEquals(listOf("app.js:12", "w.js:3", "", ""), entries().map { it.source })
        // The badge counts every entry, even while the panel is open.
        assertEquals("Console (4)", badge())

        val row = row(0)
        val tag = row.findViewById<TextView>(R.id.tvLogTag)
        assertEquals("ERROR", tag.text.toString())
        assertEquals(activity.getColor(R.color.console_error), tag.currentTextColor)
        assertEquals("boom", row.findViewById<TextView>(R.id.tvLogMessage).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvLogSource).visibility)
        // Entry 2 has an empty source, so its source line is hidden.
        assertEquals(View.GONE, row(2).findViewById<View>(R.id.tvLogSource).visibility)

        val bridge = shadowOf(webView).getJavascriptInterface("AndroidConsole") as JsConsoleBridge
        bridge.log("warn", "from page", "p.js:1")
        bridge.log("error", "Uncaught x", "")
        // "debug" has no branch in JsConsoleBridge.log, so it arrives as LOG.
        bridge.log("debug", "plain", "")
        // Bridge calls are posted to the main looper, and their entries appear only after it runs.
        shadowOf(Looper.getMainLooper()).idle()
        // The timestamp is copied from the stored entry because it is set when the entry is made;
        // every other field must match exactly.
        assertEquals(LogEntry(LogLevel.WARN, "from page", "p.js:1", entries()[4].timestamp), entries()[4])
        assertEquals(listOf(LogLevel.ERROR, LogLevel.LOG), entries().drop(5).map { it.level })
    }

    @Test
    fun sameTextWithin50msIsDropped() {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidConsole") as JsConsoleBridge
        bridge.log("log", "tick", "")
        // The same text at a different level still counts as a repeat, so only the first is kept.
        bridge.log("error", "tick", "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, logs.count)
        // 60 ms is past the 50 ms window, so the same text is accepted again and the count becomes
        // 2.
        Thread.sleep(60) // The activity reads the wall clock.
        bridge.log("log", "tick", "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Console (2)", badge())
    }

    @Test
    fun consolePanelControls() {
        val panel = view(R.id.consolePanel)
        // Closing the panel shows the badge, and tapping the badge opens the panel again.
        view(R.id.btnToggleConsole).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, view(R.id.chipConsoleBadge).visibility)
        view(R.id.btnToggleConsole).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, view(R.id.chipConsoleBadge).visibility)
        view(R.id.btnMinimizeConsole).performClick()
        assertEquals(View.GONE, panel.visibility)
        view(R.id.chipConsoleBadge).performClick()
        assertEquals(View.VISIBLE, panel.visibility)

        (view(R.id.etQuickJs) as EditText).setText("1")
        view(R.id.btnQuickRun).performClick()
        view(R.id.btnClearLogs).performClick()
        assertEquals(0, logs.count)
        assertEquals("Console (0)", badge())

        // Three clicks give 60%, 35% and 88%, each with a toast naming the new value.
        val opacities = (1..3).map {
            view(R.id.btnOpacityToggle).performClick()
            panel.alpha to ShadowToast.getTextOfLatestToast()
        }
        assertEquals(listOf(0.60f to "Opacity: 60%", 0.35f to "Opacity: 35%", 0.88f to "Opacity: 88%"), opacities)

        // The heights are in dp times the screen density, so at density 2.0 the first click gives
        // 760 pixels. The expected values use toInt, which truncates.
        val density = activity.resources.displayMetrics.density
        val heights = (1..3).map {
            view(R.id.btnResizeConsole).performClick()
            panel.layoutParams.height
        }
        assertEquals(listOf(380, 160, 260).map { (it * density).toInt() }, heights)
    }

    @Test
    fun quickJsRunsWrappedAndReportsResult() {
        val input = view(R.id.etQuickJs) as EditText
        // Blank input is neither run nor echoed.
        input.setText("  ")
        view(R.id.btnQuickRun).performClick()
        assertEquals(0, logs.count)

        input.setText("console.log(await 1 + 1)")
        // The keyboard's Send action runs the code just like the button. The echo is "> " plus the
        // code and the field is cleared. In Node the evaluated text completes with no value,
        // printed as null, and still logs 2, so top-level await works inside the text sent to the
        // page.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("> console.log(await 1 + 1)", entries().single().message)
        assertEquals("", input.text.toString())
        assertEquals(listOf("null", "2"), evaluate(shadowOf(webView).lastEvaluatedJavascript))

        input.setText("1 + 1")
        view(R.id.btnQuickRun).performClick()
        // Replays what the page would send back: "null" and an empty JSON string add nothing,
        // while the value that Node produced becomes a single RESULT entry "< 2".
        val value = evaluate(shadowOf(webView).lastEvaluatedJavascript).single()
        val callback = shadowOf(webView).lastEvaluatedJavascriptCallback
        listOf("null", "\"\"", value).forEach { callback.onReceiveValue(it) }
        assertEquals(listOf("> 1 + 1", "< 2"), entries().drop(1).map { it.message })
        assertEquals(LogLevel.RESULT, entries()[2].level)
    }

    /** Node's engine stands in for the page's: the script's value as JSON, then what it logs. */
    private fun evaluate(script: String): List<String> {
        // The indirect (0, eval) runs the script in global scope, the way a page-level evaluation
        // does. The whole of stdin is read, the completion value is printed as JSON (or "null"
        // when stringify gives undefined), and then whatever the script logs follows, including
        // output from promises that settle later.
        val node = ProcessBuilder("node", "-e",
            "console.log(JSON.stringify((0, eval)(require('fs').readFileSync(0, 'utf8'))) ?? 'null')").start()
        // Closing stdin ends the input, so readFileSync(0) can return; readLines then waits until
        // Node exits.
        node.outputStream.use { it.write(script.toByteArray()) }
        return node.inputStream.bufferedReader().readLines()
    }

    /** Opens a page dialog with a fresh JsResult, closes it, and gives the page's answer. */
    private fun answer(open: (JsResult) -> Boolean, close: (AlertDialog) -> Unit): Boolean? {
        var confirmed = false
        // The receiver set here marks a confirm, and a cancel is read from the shadow afterward.
        val result = JsResult { confirmed = true }
        assertTrue(open(result))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        close(dialog)
        // Closing may be posted to the looper, so it is idled before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // Gives true for a confirm, false for a cancel, and null when neither happened.
        return if (confirmed) true else if (shadowOf(result).wasCancelled()) false else null
    }

    @Test
    fun pageDialogsAnswerThePage() {
        val chrome = shadowOf(webView).webChromeClient
        val alert = { result: JsResult -> chrome.onJsAlert(webView, "u", "Hi", result) }
        val confirm = { result: JsResult -> chrome.onJsConfirm(webView, "u", "Sure?", result) }
        val ok = { dialog: AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Unit }
        val cancel = { dialog: AlertDialog -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); Unit }
        val back = { dialog: AlertDialog -> dialog.cancel() }

        // The alert dialog is titled "Alert", and both OK and cancelling with back answer an alert
        // as confirmed.
        assertEquals(true, answer(alert) { assertEquals("Alert", shadowOf(it).title.toString()); ok(it) })
        assertEquals(true, answer(alert, back))
        assertEquals(true, answer(confirm, ok))
        // For a confirm dialog, both Cancel and back answer the page with a cancel.
        assertEquals(false, answer(confirm, cancel))
        assertEquals(false, answer(confirm, back))
    }
}
