/*
 * Lists the five kinds a LogEntry can be tagged with.
 */
package com.example.jsbrowser.model

enum class LogLevel {
    LOG, INFO, WARN, ERROR, RESULT
}
