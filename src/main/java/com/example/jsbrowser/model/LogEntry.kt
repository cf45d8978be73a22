/*
 * Holds one log message with its level, source label and creation time in milliseconds.
 */
package com.example.jsbrowser.model

data class LogEntry(
    val level: LogLevel,
    val message: String,
    val source: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
