/*
 * Shows saved scripts as rows with a title, a code preview, a last-update time, and run, edit and
 * delete buttons. Each button passes the row's ScriptItem to a callback that the caller supplies.
 * updateList swaps in a whole new list instead of changing the old one, then tells the ListView to
 * redraw from it.
 */
package com.example.jsbrowser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

import com.example.jsbrowser.R
import com.example.jsbrowser.model.ScriptItem

import java.text.DateFormat
import java.util.Date

class ScriptAdapter(
    private val context: Context,
    private var scripts: List<ScriptItem>,
    private val onRunListener: (ScriptItem) -> Unit,
    private val onEditListener: (ScriptItem) -> Unit,
    private val onDeleteListener: (ScriptItem) -> Unit
) : BaseAdapter() {

    /**
     * One formatter is built for each adapter and reused for every row, and Date reads updatedAt
     * as epoch milliseconds.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    /**
     * The adapter keeps the list it is given, so the rows change only after a later call here or
     * another notify.
     */
    fun updateList(list: List<ScriptItem>) {
        scripts = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int = scripts.size

    override fun getItem(position: Int): ScriptItem = scripts[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_script, parent, false)
        val script = scripts[position]
        view.findViewById<TextView>(R.id.tvScriptTitle).text = script.title
        // The row's layout cuts the preview to two lines.
        view.findViewById<TextView>(R.id.tvScriptPreview).text = script.code
        view.findViewById<TextView>(R.id.tvScriptDate).text = dateFormat.format(Date(script.updatedAt))
        // The listeners are set again on every bind, so a recycled row's buttons act on the script
        // now at this position and not on the one it showed before.
        view.findViewById<Button>(R.id.btnRunScript).setOnClickListener { onRunListener(script) }
        view.findViewById<Button>(R.id.btnEditScript).setOnClickListener { onEditListener(script) }
        view.findViewById<Button>(R.id.btnDeleteScript).setOnClickListener { onDeleteListener(script) }
        return view
    }
}
