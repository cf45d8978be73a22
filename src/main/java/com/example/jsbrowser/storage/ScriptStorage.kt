/*
 * Keeps the user's scripts as one JSON array string under a single key in private
 * SharedPreferences. Each change reads the whole list through getAllScripts, edits it in memory
 * and rewrites the entire array through saveAll. When nothing is stored, the text fails to parse
 * or the array is empty, three built-in scripts with fixed ids take the place of the stored list.
 */
package com.example.jsbrowser.storage

import android.content.Context
import android.content.SharedPreferences

import com.example.jsbrowser.model.ScriptItem

import org.json.JSONArray
import org.json.JSONObject

class ScriptStorage(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("saved_js_scripts", Context.MODE_PRIVATE)

    private val keyScripts = "scripts_list"

    /**
     * Parses the stored array afresh on every call and returns a new mutable list, which
     * saveScript and deleteScript edit before writing it back.
     */
    fun getAllScripts(): MutableList<ScriptItem> {
        // If nothing has been stored yet, the defaults are returned but not written. Their ids are
        // fixed, so an edit or delete of one finds it again in the next read.
        val jsonString = prefs.getString(keyScripts, null) ?: return getDefaultScripts()
        // Any exception while parsing, such as malformed text or a non-object element, drops every
        // stored item and returns the defaults instead.
        return try {
            val scripts = mutableListOf<ScriptItem>()
            val array = JSONArray(jsonString)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Missing fields read as empty strings, and a missing updatedAt takes the time of
                // this read.
                scripts.add(
                    ScriptItem(
                        id = obj.optString("id"),
                        title = obj.optString("title"),
                        code = obj.optString("code"),
                        updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
                    )
                )
            }
            // Deleting all three defaults makes saveAll write [], and this check then brings the
            // defaults back on the next read.
            if (scripts.isEmpty()) getDefaultScripts() else scripts
        } catch (e: Exception) {
            getDefaultScripts()
        }
    }

    /**
     * Matches by id: a match is replaced in place and a new id goes to the front. With nothing
     * stored, getAllScripts returns the defaults, so the first save writes them too; for example,
     * a new X gives [X, default-1, default-2, default-3].
     */
    fun saveScript(script: ScriptItem) {
        val list = getAllScripts()
        val index = list.indexOfFirst { it.id == script.id }
        if (index >= 0) {
            // The item is replaced whole, and updatedAt stays as the caller set it because it is
            // not refreshed here.
            list[index] = script
        } else {
            list.add(0, script) // Add to top
        }
        saveAll(list)
    }

    fun deleteScript(scriptId: String) {
        val list = getAllScripts()
        // Removes every entry with that id; an unknown id leaves the list as it is, but the list
        // is still rewritten.
        list.removeAll { it.id == scriptId }
        saveAll(list)
    }

    private fun saveAll(list: List<ScriptItem>) {
        val array = JSONArray()
        for (script in list) {
            val obj = JSONObject().apply {
                put("id", script.id)
                put("title", script.title)
                put("code", script.code)
                put("updatedAt", script.updatedAt)
            }
            array.put(obj)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getAllScripts already sees this list.
        prefs.edit().putString(keyScripts, array.toString()).apply()
    }

    /**
     * Builds a new list on each call, and trimIndent strips the shared leading indentation from
     * each JavaScript snippet.
     */
    private fun getDefaultScripts(): MutableList<ScriptItem> {
        return mutableListOf(
            ScriptItem(
                id = "default-1",
                title = "Page Title & Headings",
                code = """
                    console.log("=== Page Info ===");
                    console.log("Title: " + document.title);
                    console.log("URL: " + location.href);
                    const headings = Array.from(document.querySelectorAll('h1, h2, h3')).map(h => h.innerText.trim()).filter(Boolean);
                    console.log("Headings (" + headings.length + "):", headings);
                """.trimIndent()
            ),
            ScriptItem(
                id = "default-2",
                title = "Extract All Links",
                code = """
                    const links = Array.from(document.querySelectorAll('a[href]')).map(a => a.href);
                    console.log("Total links found: " + links.length);
                    console.log(links.slice(0, 10));
                """.trimIndent()
            ),
            ScriptItem(
                id = "default-3",
                title = "Toggle Invert Colors (Dark Mode)",
                code = """
                    const existing = document.getElementById('__dark_mode_filter__');
                    if (existing) {
                        existing.remove();
                        console.log("Dark mode filter removed");
                    } else {
                        const style = document.createElement('style');
                        style.id = '__dark_mode_filter__';
                        style.innerHTML = 'html { filter: invert(0.9) hue-rotate(180deg) !important; background: #121212 !important; } img, video, canvas { filter: invert(1) hue-rotate(180deg) !important; }';
                        document.head.appendChild(style);
                        console.log("Dark mode filter applied!");
                    }
                """.trimIndent()
            )
        )
    }
}
