/*
 * Holds one saved script, with a random UUID id unless given one.
 */
package com.example.jsbrowser.model

import java.util.UUID

data class ScriptItem(
    val id: String = UUID.randomUUID().toString(),
    var title: String,
    var code: String,
    var updatedAt: Long = System.currentTimeMillis()
)
