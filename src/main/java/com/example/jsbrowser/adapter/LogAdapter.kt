/*
 * Keeps an in-memory list of console entries that only grows until cleared, and turns each entry
 * into a row for a list view. addLog and clear change the list and then call notifyDataSetChanged,
 * so the attached ListView reads getCount and getView again. Nothing here synchronizes the list,
 * so adds and clears belong on the thread that draws the list. Each row colours its tag and its
 * message by the entry's level.
 */
package com.example.jsbrowser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.example.jsbrowser.R
import com.example.jsbrowser.model.LogEntry
import com.example.jsbrowser.model.LogLevel

class LogAdapter(private val context: Context) : BaseAdapter() {

    private val logs = mutableListOf<LogEntry>()

    fun addLog(entry: LogEntry) {
        logs.add(entry)
        notifyDataSetChanged()
    }

    fun clear() {
        logs.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = logs.size

    override fun getItem(position: Int): LogEntry = logs[position]

    /**
     * Ids are plain positions, so after clear the same id can point to a different entry.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row may come back here, and every field below is set again on each call, so
        // no text, colour or visibility from an earlier entry stays on it.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_log, parent, false)
        val entry = logs[position]
        // The when has a branch for each LogLevel, so adding a level stops this from compiling
        // until the level gets a colour.
        val color = context.getColor(
            when (entry.level) {
                LogLevel.LOG -> R.color.console_log
                LogLevel.INFO -> R.color.console_info
                LogLevel.WARN -> R.color.console_warn
                LogLevel.ERROR -> R.color.console_error
                LogLevel.RESULT -> R.color.console_result
            }
        )
        view.findViewById<TextView>(R.id.tvLogTag).apply {
            text = entry.level.name
            setTextColor(color)
        }
        view.findViewById<TextView>(R.id.tvLogMessage).apply {
            text = entry.message
            setTextColor(color)
        }
        // The source line shows only when the entry has one.
        view.findViewById<TextView>(R.id.tvLogSource).apply {
            text = entry.source
            visibility = if (entry.source.isEmpty()) View.GONE else View.VISIBLE
        }
        return view
    }
}
