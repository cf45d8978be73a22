package com.example.jsbrowser.bridge

import android.webkit.JavascriptInterface

import com.example.jsbrowser.model.LogEntry
import com.example.jsbrowser.model.LogLevel

/**
 * Registered as window.AndroidConsole. The page calls it from INJECTION_SCRIPT, on a WebView
 * thread, so onLog must hand the entry on to the UI thread itself.
 */
class JsConsoleBridge(private val onLog: (LogEntry) -> Unit) {

    /**
     * level is the console method's name: "info", "warn" and "error" keep their level, anything
     * else is LOG.
     */
    @JavascriptInterface
    fun log(level: String, message: String, source: String) {
        val logLevel = when (level) {
            "info" -> LogLevel.INFO
            "warn" -> LogLevel.WARN
            "error" -> LogLevel.ERROR
            else -> LogLevel.LOG
        }
        onLog(LogEntry(logLevel, message, source))
    }

    companion object {
        /**
         * Wraps console.log/info/warn/error, still calling the originals, and reports uncaught
         * errors and unhandled promise rejections. A page flag keeps a second injection from
         * wrapping the console again.
         */
        const val INJECTION_SCRIPT = """
(function() {
    if (window.__androidConsoleHooked || !window.AndroidConsole) return;
    window.__androidConsoleHooked = true;
    function text(value) {
        if (typeof value === 'string') return value;
        if (value instanceof Error) return value.stack || String(value);
        try {
            var json = JSON.stringify(value);
            return json === undefined ? String(value) : json;
        } catch (e) {
            return String(value);
        }
    }
    ['log', 'info', 'warn', 'error'].forEach(function(level) {
        var original = console[level];
        console[level] = function() {
            AndroidConsole.log(level, Array.prototype.map.call(arguments, text).join(' '), '');
            if (original) original.apply(console, arguments);
        };
    });
    window.addEventListener('error', function(e) {
        var source = e.filename ? e.filename.split('/').pop() + ':' + e.lineno : '';
        AndroidConsole.log('error', 'Uncaught ' + (e.error ? text(e.error) : e.message), source);
    });
    window.addEventListener('unhandledrejection', function(e) {
        AndroidConsole.log('error', 'Unhandled rejection: ' + text(e.reason), '');
    });
})();
"""
    }
}
