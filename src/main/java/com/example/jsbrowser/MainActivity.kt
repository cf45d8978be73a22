/*
 * Runs a one-screen browser: a WebView with an address bar, a floating console panel that gathers
 * page console output, a quick JavaScript runner and a manager for saved scripts. onCreate finds
 * the views, sets up the WebView and its clients, wires the buttons, then loads a start page.
 * Every log line goes through addLogEntry, which drops quick repeats, appends to the LogAdapter,
 * scrolls to the end and updates the badge count. These lines come from the WebView console
 * callback, the injected JsConsoleBridge, typed input and evaluation results. ScriptStorage
 * scripts are listed, edited and run through nested dialogs, and each save or delete reads storage
 * again to refresh the list.
 */
package com.example.jsbrowser

import android.app.AlertDialog
import android.os.Bundle
import android.net.http.SslError
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.jsbrowser.adapter.LogAdapter
import com.example.jsbrowser.adapter.ScriptAdapter
import com.example.jsbrowser.bridge.JsConsoleBridge
import com.example.jsbrowser.model.LogEntry
import com.example.jsbrowser.model.LogLevel
import com.example.jsbrowser.model.ScriptItem
import com.example.jsbrowser.storage.ScriptStorage

import java.net.URLEncoder

import org.json.JSONObject

/**
 * The activity owns all view references, the console adapter and the panel's opacity and height
 * cycle state; every callback here runs on the UI thread, except the bridge callback, which is
 * posted there first.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var etUrl: EditText
    private lateinit var btnBack: ImageButton
    private lateinit var btnReload: ImageButton
    private lateinit var btnGo: Button
    private lateinit var btnScripts: Button
    private lateinit var btnToggleConsole: Button
    private lateinit var progressBar: ProgressBar
    /**
     * The console panel and chipConsoleBadge are shown in turn: minimizeConsole and restoreConsole
     * always show one and hide the other.
     */
    private lateinit var consolePanel: View
    private lateinit var lvConsoleLogs: ListView
    private lateinit var btnMinimizeConsole: ImageButton
    private lateinit var btnClearLogs: Button
    private lateinit var btnOpacityToggle: Button
    private lateinit var btnResizeConsole: Button
    private lateinit var etQuickJs: EditText
    private lateinit var btnQuickRun: Button
    private lateinit var chipConsoleBadge: TextView

    /**
     * Holds every log entry shown in lvConsoleLogs; its count is also the number shown on the
     * badge.
     */
    private lateinit var logAdapter: LogAdapter
    private lateinit var scriptStorage: ScriptStorage

    // Opacity adjustment
    private val opacityLevels = floatArrayOf(0.88f, 0.60f, 0.35f)
    /**
     * Index into opacityLevels; it starts at 0 so it matches the alpha set in initViews, and each
     * toggle press moves it one step with wrap-around.
     */
    private var opacityIndex = 0

    // Height adjustment (in dp)
    private val heightLevelsDp = intArrayOf(260, 380, 160)
    /**
     * Starts at 0 even though the panel's first height comes from the layout, so the first resize
     * press jumps straight to 380 dp.
     */
    private var heightIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The steps below must run in this order: setupWebView and setupListeners use the views
        // that initViews assigns, and loadUrl writes to both etUrl and webView.
        setContentView(R.layout.activity_main)

        scriptStorage = ScriptStorage(this)

        initViews()
        setupWebView()
        setupListeners()

        // Load default website
        loadUrl("https://www.google.com")
    }

    private fun initViews() {
        webView = findViewById(R.id.webView)
        etUrl = findViewById(R.id.etUrl)
        btnBack = findViewById(R.id.btnBack)
        btnReload = findViewById(R.id.btnReload)
        btnGo = findViewById(R.id.btnGo)
        btnScripts = findViewById(R.id.btnScripts)
        btnToggleConsole = findViewById(R.id.btnToggleConsole)
        progressBar = findViewById(R.id.progressBar)
        consolePanel = findViewById(R.id.consolePanel)
        lvConsoleLogs = findViewById(R.id.lvConsoleLogs)
        btnMinimizeConsole = findViewById(R.id.btnMinimizeConsole)
        btnClearLogs = findViewById(R.id.btnClearLogs)
        btnOpacityToggle = findViewById(R.id.btnOpacityToggle)
        btnResizeConsole = findViewById(R.id.btnResizeConsole)
        etQuickJs = findViewById(R.id.etQuickJs)
        btnQuickRun = findViewById(R.id.btnQuickRun)
        chipConsoleBadge = findViewById(R.id.chipConsoleBadge)

        // Set up console logs adapter
        logAdapter = LogAdapter(this)
        lvConsoleLogs.adapter = logAdapter

        // Applies the first opacity level so the panel's look agrees with opacityIndex before any
        // toggle press.
        consolePanel.alpha = opacityLevels[0]
    }

    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Appends an app marker to the WebView's default user agent instead of replacing it, so
        // sites still see a normal mobile browser string.
        settings.userAgentString = settings.userAgentString + " MobileAppJsBrowser/1.0"

        // Enable cookies for all domains
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Add JS Bridge for native logging
        val jsBridge = JsConsoleBridge { entry ->
            runOnUiThread {
                addLogEntry(entry)
            }
        }
        // Exposes the bridge to page scripts as the global AndroidConsole object.
        webView.addJavascriptInterface(jsBridge, "AndroidConsole")

        // WebViewClient to handle loading, SSL, and injecting JS bridge hooks
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                url?.let {
                    // Leaves the address bar alone while it has focus, so a redirect or late page
                    // finish does not overwrite what the user is typing.
                    if (!etUrl.hasFocus()) {
                        etUrl.setText(it)
                    }
                }

                // Inject console bridge hooks to capture logs, errors, and warnings
                webView.evaluateJavascript(JsConsoleBridge.INJECTION_SCRIPT, null)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Refuse to load pages with invalid certificates
                handler?.cancel()
            }
        }

        // WebChromeClient for progress and console message capture
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar shows only while loading is under way; reaching 100 hides it until the
                // next load reports progress.
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            // Capture logs from the remote website's native console API
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    // Maps WebView levels onto the app's LogLevel; DEBUG and any other level fall
                    // back to LOG.
                    val level = when (it.messageLevel()) {
                        ConsoleMessage.MessageLevel.ERROR -> LogLevel.ERROR
                        ConsoleMessage.MessageLevel.WARNING -> LogLevel.WARN
                        ConsoleMessage.MessageLevel.LOG -> LogLevel.LOG
                        ConsoleMessage.MessageLevel.TIP -> LogLevel.INFO
                        else -> LogLevel.LOG
                    }
                    val src = it.sourceId()
                    val sourceInfo = if (!src.isNullOrEmpty()) {
                        "${src.substringAfterLast('/')}:${it.lineNumber()}"
                    } else {
                        ""
                    }
                    addLogEntry(LogEntry(level, it.message(), sourceInfo))
                }
                // Returning true tells the WebView the message was consumed, so it is not also
                // sent to the system log.
                return true // Handled
            }

            // Override simple alert
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // The page's alert() stays blocked until result is confirmed, so both the OK
                // button and dismissal by back or an outside tap confirm it.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Alert")
                    .setMessage(message ?: "")
                    .setPositiveButton("OK") { _, _ -> result?.confirm() }
                    .setOnCancelListener { result?.confirm() }
                    .show()
                return true
            }

            // Override JS confirm
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // The page's confirm() gets true only from OK; Cancel and any dismissal resolve it
                // as false.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Confirm")
                    .setMessage(message ?: "")
                    .setPositiveButton("OK") { _, _ -> result?.confirm() }
                    .setNegativeButton("Cancel") { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }
        }
    }

    private fun setupListeners() {
        // URL typing & Go
        btnGo.setOnClickListener {
            navigateFromInput()
        }
        etUrl.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                navigateFromInput()
                true
            } else {
                false
            }
        }

        // Navigation buttons
        btnBack.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                Toast.makeText(this, "No previous page", Toast.LENGTH_SHORT).show()
            }
        }
        btnReload.setOnClickListener {
            webView.reload()
        }

        // Saved scripts dialog
        btnScripts.setOnClickListener {
            showScriptsDialog()
        }

        btnToggleConsole.setOnClickListener {
            toggleConsoleVisibility()
        }

        btnMinimizeConsole.setOnClickListener {
            minimizeConsole()
        }

        chipConsoleBadge.setOnClickListener {
            restoreConsole()
        }

        btnClearLogs.setOnClickListener {
            logAdapter.clear()
            updateBadgeText()
        }

        // Transparency opacities
        btnOpacityToggle.setOnClickListener {
            // Cycles 0 to 1 to 2 and back to 0, giving alphas 0.88, 0.60 and 0.35; for example,
            // the first press shows "Opacity: 60%".
            opacityIndex = (opacityIndex + 1) % opacityLevels.size
            consolePanel.alpha = opacityLevels[opacityIndex]
            val levelPercent = (opacityLevels[opacityIndex] * 100).toInt()
            Toast.makeText(this, "Opacity: $levelPercent%", Toast.LENGTH_SHORT).show()
        }

        // Resizing console height
        btnResizeConsole.setOnClickListener {
            heightIndex = (heightIndex + 1) % heightLevelsDp.size
            val newHeightDp = heightLevelsDp[heightIndex]
            val density = resources.displayMetrics.density
            val params = consolePanel.layoutParams
            // Turns dp into pixels: 380 dp at density 2.0 becomes 760 px. The layout params are
            // assigned back so the view requests a new layout.
            params.height = (newHeightDp * density).toInt()
            consolePanel.layoutParams = params
        }

        // Realtime Quick JS Executor
        btnQuickRun.setOnClickListener {
            executeQuickJs()
        }
        etQuickJs.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                executeQuickJs()
                true
            } else {
                false
            }
        }
    }

    private fun navigateFromInput() {
        var input = etUrl.text.toString().trim()
        // A blank or whitespace-only address bar does nothing.
        if (input.isEmpty()) return

        // Prepend protocols automatically if missing
        if (!input.startsWith("http://") && !input.startsWith("https://")) {
            input = if (input.contains(".") && !input.contains(" ")) {
                "https://$input"
            } else {
                "https://www.google.com/search?q=${URLEncoder.encode(input, "UTF-8")}"
            }
        }
        loadUrl(input)
    }

    private fun loadUrl(url: String) {
        // Writes the final URL back to the address bar first, so a search query or an added scheme
        // shows there even before the page finishes.
        etUrl.setText(url)
        webView.loadUrl(url)
    }

    private var lastLoggedMessage = ""
    private var lastLoggedTime = 0L

    private fun addLogEntry(entry: LogEntry) {
        // De-duplicate rapid identical logs
        val now = System.currentTimeMillis()
        // Compares only the message text, not the level, against the last accepted entry. The time
        // is updated only when an entry is accepted: with the same text at 1000, 1030 and 1060 ms,
        // the 1030 entry is dropped and the 1060 one is kept, since it is 60 ms after 1000.
        if (entry.message == lastLoggedMessage && (now - lastLoggedTime) < 50) {
            return
        }
        lastLoggedMessage = entry.message
        lastLoggedTime = now

        logAdapter.addLog(entry)
        if (logAdapter.count > 0) {
            // Scrolls the list to the newest entry so the console follows the output as it
            // arrives.
            lvConsoleLogs.setSelection(logAdapter.count - 1)
        }
        updateBadgeText()
    }

    private fun updateBadgeText() {
        val count = logAdapter.count
        chipConsoleBadge.text = "Console ($count)"
    }

    private fun toggleConsoleVisibility() {
        // Anything other than VISIBLE counts as hidden, so the toggle always ends in one of the
        // two states that minimize and restore set.
        if (consolePanel.visibility == View.VISIBLE) {
            minimizeConsole()
        } else {
            restoreConsole()
        }
    }

    private fun minimizeConsole() {
        consolePanel.visibility = View.GONE
        chipConsoleBadge.visibility = View.VISIBLE
    }

    private fun restoreConsole() {
        consolePanel.visibility = View.VISIBLE
        chipConsoleBadge.visibility = View.GONE
    }

    private fun executeQuickJs() {
        val code = etQuickJs.text.toString().trim()
        if (code.isEmpty()) return

        // Log executed script into message feed
        addLogEntry(LogEntry(LogLevel.LOG, "> $code"))
        etQuickJs.setText("")

        runJavaScript(code)
    }

    /**
     * Evaluates code so that its value comes back as the result, or wraps it in an async IIFE
     * when 'await' is used directly. Reports runtime errors through console.error,
     * and logs any non-empty evaluation result.
     */
    fun runJavaScript(code: String) {
        // Ensure bridge is injected
        webView.evaluateJavascript(JsConsoleBridge.INJECTION_SCRIPT, null)

        // eval returns the value of the code's last statement. Code that new Function refuses, as
        // with top-level await or on a page that forbids eval, is pasted inside an async function
        // instead; its promise is not returned, so it adds no result line. A thrown error, or a
        // rejected await, is caught here and reported through console.error instead of escaping
        // unreported.
        val source = JSONObject.quote(code)
        // $source is the code as a quoted JSON string literal, e.g. a"b becomes "a\"b", so new
        // Function and eval receive it as a string. The async branch instead places $code directly
        // in the function body.
        val safeCode = """
            (function() {
                try {
                    new Function($source);
                } catch (notPlain) {
                    (async function() {
                        try {
                            $code
                        } catch (err) {
                            console.error('Script Error: ' + (err && err.stack ? err.stack : err));
                        }
                    })();
                    return;
                }
                try {
                    return eval($source);
                } catch (err) {
                    console.error('Script Error: ' + (err && err.stack ? err.stack : err));
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(safeCode) { result ->
            if (result != null && result != "null" && result != "\"\"") {
                addLogEntry(LogEntry(LogLevel.RESULT, "< $result"))
            }
        }
    }

    // --------------------------------------------------------------------------
    // DIALOG HELPERS FOR SCRIPT MANAGEMENT
    // --------------------------------------------------------------------------

    private fun showScriptsDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_script_list, null)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        val lvSavedScripts = dialogView.findViewById<ListView>(R.id.lvSavedScripts)
        val tvEmptyScripts = dialogView.findViewById<TextView>(R.id.tvEmptyScripts)
        val btnAddNewScript = dialogView.findViewById<Button>(R.id.btnAddNewScript)

        val scripts = scriptStorage.getAllScripts()
        // The empty-state text is shown only when storage holds no scripts; every refresh below
        // applies the same rule.
        tvEmptyScripts.visibility = if (scripts.isEmpty()) View.VISIBLE else View.GONE

        // Declared lateinit before construction so the edit and delete lambdas given to the
        // constructor can refer to the adapter; they only run after it is assigned.
        lateinit var scriptAdapter: ScriptAdapter
        scriptAdapter = ScriptAdapter(
            this,
            scripts,
            onRunListener = { script ->
                runJavaScript(script.code)
                Toast.makeText(this, "Running '${script.title}'", Toast.LENGTH_SHORT).show()
                dialog.dismiss() // Dismiss script list and display running logs
                restoreConsole()
            },
            onEditListener = { script ->
                showScriptEditorDialog(script) {
                    // Refresh list inside onSaved
                    val updated = scriptStorage.getAllScripts()
                    // Reloads from storage instead of patching the old list, so the adapter shows
                    // exactly what was saved.
                    scriptAdapter.updateList(updated)
                    tvEmptyScripts.visibility = if (updated.isEmpty()) View.VISIBLE else View.GONE
                }
            },
            onDeleteListener = { script ->
                AlertDialog.Builder(this)
                    .setTitle("Delete Script")
                    .setMessage("Are you sure you want to delete '${script.title}'?")
                    .setPositiveButton("Delete") { _, _ ->
                        scriptStorage.deleteScript(script.id)
                        val updated = scriptStorage.getAllScripts()
                        scriptAdapter.updateList(updated)
                        tvEmptyScripts.visibility = if (updated.isEmpty()) View.VISIBLE else View.GONE
                        Toast.makeText(this, "Script deleted", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        )

        lvSavedScripts.adapter = scriptAdapter

        btnAddNewScript.setOnClickListener {
            // A null script opens the editor in create mode; the callback refreshes this list once
            // the new script is saved.
            showScriptEditorDialog(null) {
                val updated = scriptStorage.getAllScripts()
                scriptAdapter.updateList(updated)
                tvEmptyScripts.visibility = if (updated.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        dialog.show()
    }

    private fun showScriptEditorDialog(existingScript: ScriptItem?, onSaved: () -> Unit) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_script_editor, null)
        
        val tvEditorTitle = dialogView.findViewById<TextView>(R.id.tvEditorTitle)
        val etScriptTitle = dialogView.findViewById<EditText>(R.id.etScriptTitle)
        val etScriptContent = dialogView.findViewById<EditText>(R.id.etScriptContent)
        val btnEditorCancel = dialogView.findViewById<Button>(R.id.btnEditorCancel)
        val btnEditorRun = dialogView.findViewById<Button>(R.id.btnEditorRun)
        val btnEditorSave = dialogView.findViewById<Button>(R.id.btnEditorSave)

        // In edit mode the fields start filled with the stored title and code; otherwise they
        // start with what the layout provides.
        if (existingScript != null) {
            tvEditorTitle.text = "Edit Script"
            etScriptTitle.setText(existingScript.title)
            etScriptContent.setText(existingScript.code)
        } else {
            tvEditorTitle.text = "New Script"
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        btnEditorCancel.setOnClickListener {
            dialog.dismiss()
        }

        // Runs the current editor text without saving it and leaves the editor open, so a script
        // can be tried and changed before it is stored.
        btnEditorRun.setOnClickListener {
            val code = etScriptContent.text.toString().trim()
            if (code.isNotEmpty()) {
                runJavaScript(code)
                Toast.makeText(this, "Script executed", Toast.LENGTH_SHORT).show()
                restoreConsole()
            }
        }

        btnEditorSave.setOnClickListener {
            val title = etScriptTitle.text.toString().trim()
            val code = etScriptContent.text.toString().trim()

            // The title is checked before the code, so when both are empty only the title field
            // shows an error; the dialog stays open in either case.
            if (title.isEmpty()) {
                etScriptTitle.error = "Please enter a title"
                return@setOnClickListener
            }
            if (code.isEmpty()) {
                etScriptContent.error = "Please enter JavaScript code"
                return@setOnClickListener
            }

            val scriptToSave = if (existingScript != null) {
                // copy keeps the item's id and any other fields and changes only the title, code
                // and updatedAt, so an edit replaces a stored script rather than adding one. A new
                // item takes ScriptItem's defaults for every field it does not set.
                existingScript.copy(title = title, code = code, updatedAt = System.currentTimeMillis())
            } else {
                ScriptItem(title = title, code = code)
            }

            scriptStorage.saveScript(scriptToSave)
            Toast.makeText(this, "Script saved successfully!", Toast.LENGTH_SHORT).show()
            // The caller's refresh runs before the editor closes, so the script list behind it
            // already shows the saved item.
            onSaved()
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun onBackPressed() {
        // Back goes through the page history first; the activity handles it the default way only
        // when the WebView has nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
