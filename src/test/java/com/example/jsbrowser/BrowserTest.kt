/*
 * Robolectric tests that build a fresh MainActivity for each test and check the browser side:
 * which views exist at start, how the WebView is set up, how address-bar text becomes a loaded
 * URL, and what back and reload do. They read the WebView's shadow for the last loaded URL and for
 * the counts of goBack and reload calls. So they check what the activity asked the WebView to do,
 * not whether a real page loaded.
 */
package com.example.jsbrowser

import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText

import com.example.jsbrowser.bridge.JsConsoleBridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1 to 3: opening the app, the address bar, back and reload. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var etUrl: EditText

    @Before
    fun setUp() {
        // setup() runs the activity through create, start and resume, so the start page has
        // already been requested before any test begins.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        etUrl = activity.findViewById(R.id.etUrl)
    }

    @Test
    fun opensWithBrowserAndConsole() {
        assertTrue(activity.supportActionBar != null)
        val views = listOf(R.id.btnBack, R.id.btnReload, R.id.btnGo, R.id.btnScripts, R.id.btnToggleConsole,
            R.id.consolePanel, R.id.lvConsoleLogs, R.id.btnMinimizeConsole, R.id.btnClearLogs,
            R.id.btnOpacityToggle, R.id.btnResizeConsole, R.id.etQuickJs, R.id.btnQuickRun)
        views.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        // The badge starts hidden while the panel is open; ConsoleTest shows it appearing once the
        // panel closes.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chipConsoleBadge).visibility)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" MobileAppJsBrowser/1.0"))
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidConsole") is JsConsoleBridge)
        // The start page is loaded on create, and its URL is copied into the address bar.
        assertEquals("https://www.google.com", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://www.google.com", etUrl.text.toString())
    }

    /**
     * Types the input, submits it through either the Go button or the keyboard's Go action, and
     * returns the URL the WebView last received; if nothing new loads, that is still the previous
     * URL.
     */
    private fun go(input: String, byKeyboard: Boolean = false): String? {
        etUrl.setText(input)
        if (byKeyboard) etUrl.onEditorAction(EditorInfo.IME_ACTION_GO) else activity.findViewById<View>(R.id.btnGo).performClick()
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun addressBarLoadsHostsUrlsAndSearches() {
        assertEquals("https://example.com", go(" example.com "))
        assertEquals("http://x.org/a", go("http://x.org/a", byKeyboard = true))
        assertEquals("https://www.google.com/search?q=what+is+a%26b", go("what is a&b"))
        // "localhost" has no dot, so it is searched, not opened.
        assertEquals("https://www.google.com/search?q=localhost", go("localhost"))
        // Blank input loads nothing: the returned URL is the previous search, and the field keeps
        // the spaces.
        assertEquals("https://www.google.com/search?q=localhost", go("   "))
        assertEquals("   ", etUrl.text.toString())
    }

    @Test
    fun backReloadAndSystemBack() {
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertEquals("No previous page", ShadowToast.getTextOfLatestToast())
        // With no history the back button only shows a toast and never calls goBack.
        assertEquals(0, shadowOf(webView).goBackInvocations)

        activity.findViewById<View>(R.id.btnReload).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The back button and system back each call goBack once while history exists, and the
        // activity stays open. Once no history is left, system back finishes it.
        shadowOf(webView).setCanGoBack(true)
        activity.findViewById<View>(R.id.btnBack).performClick()
        activity.onBackPressed()
        assertEquals(2, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
