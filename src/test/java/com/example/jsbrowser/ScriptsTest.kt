/*
 * Robolectric tests for the saved-scripts dialog, the script editor and their storage. Each test
 * keeps the ActivityController so that it can recreate the activity; the activity and webView
 * getters read through it, so they follow the new instance. Dialogs are found as the latest
 * AlertDialog after the main looper is idled, and list contents are read through the ScriptAdapter
 * of the dialog's list. Robolectric gives each test fresh preferences, so each test starts with
 * the three built-in scripts in a fixed order.
 */
package com.example.jsbrowser

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.example.jsbrowser.adapter.ScriptAdapter
import com.example.jsbrowser.model.ScriptItem

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 9 to 11: the saved scripts list, the script editor and their storage. */
@RunWith(RobolectricTestRunner::class)
class ScriptsTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Idles first so that a dialog shown by a posted action exists. It returns the latest dialog
     * even after that dialog is dismissed, which is how the tests check that an editor closed.
     */
    private fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun openScripts(): AlertDialog {
        activity.findViewById<View>(R.id.btnScripts).performClick()
        return latestDialog()
    }

    private fun AlertDialog.scripts(): List<ScriptItem> {
        val adapter = findViewById<ListView>(R.id.lvSavedScripts).adapter as ScriptAdapter
        return (0 until adapter.count).map { adapter.getItem(it) }
    }

    /**
     * Builds a new row with no recycled view; buttons tapped on it call the same callbacks as rows
     * on screen.
     */
    private fun AlertDialog.row(position: Int): View =
        findViewById<ListView>(R.id.lvSavedScripts).let { it.adapter.getView(position, null, it) }

    private fun AlertDialog.tapInRow(position: Int, button: Int) = row(position).findViewById<View>(button).performClick()

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)

    private fun AlertDialog.fill(title: String, code: String) {
        findViewById<EditText>(R.id.etScriptTitle).setText(title)
        findViewById<EditText>(R.id.etScriptContent).setText(code)
    }

    private val builtInTitles = listOf("Page Title & Headings", "Extract All Links", "Toggle Invert Colors (Dark Mode)")

    @Test
    fun listRunsAndDeletesScripts() {
        // The console is minimised first so the test can see that running a script opens it again.
        activity.findViewById<View>(R.id.btnMinimizeConsole).performClick()
        var list = openScripts()
        assertEquals(builtInTitles, list.scripts().map { it.title })
        val row = list.row(1)
        assertEquals("Extract All Links", row.findViewById<TextView>(R.id.tvScriptTitle).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.tvScriptPreview).text.startsWith("const links"))
        assertTrue(row.findViewById<TextView>(R.id.tvScriptDate).text.isNotEmpty())

        // Running evaluates the script's code, shows a toast with its title, closes the list and
        // shows the console.
        list.tapInRow(1, R.id.btnRunScript)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("const links"))
        assertEquals("Running 'Extract All Links'", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(list.isShowing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.consolePanel).visibility)

        list = openScripts()
        // Delete asks for confirmation first, and until it is confirmed the list keeps all three
        // scripts.
        list.tapInRow(0, R.id.btnDeleteScript)
        val confirm = latestDialog()
        assertEquals(3, list.scripts().size)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Script deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(builtInTitles.drop(1), list.scripts().map { it.title })
        // Reopening the dialog shows the deletion was saved to storage, not only removed from the
        // adapter.
        assertEquals(builtInTitles.drop(1), openScripts().scripts().map { it.title })
    }

    @Test
    fun editorRefusesBlanksThenSavesNewFirstAndEditsInPlace() {
        val list = openScripts()
        list.findViewById<View>(R.id.btnAddNewScript).performClick()
        var editor = latestDialog()
        assertEquals("New Script", editor.text(R.id.tvEditorTitle).text.toString())
        // A blank title is refused with an error on the title field, then blank code with an error
        // on the code field, and the editor stays open both times.
        editor.fill("  ", "x()")
        editor.findViewById<View>(R.id.btnEditorSave).performClick()
        assertEquals("Please enter a title", editor.text(R.id.etScriptTitle).error.toString())
        editor.fill("Mine", " ")
        editor.findViewById<View>(R.id.btnEditorSave).performClick()
        assertEquals("Please enter JavaScript code", editor.text(R.id.etScriptContent).error.toString())
        assertTrue(editor.isShowing)

        editor.fill("Mine", "mine()")
        // Run evaluates the editor's unsaved code without adding anything to the list.
        editor.findViewById<View>(R.id.btnEditorRun).performClick()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("mine()"))
        assertEquals(3, list.scripts().size)
        editor.findViewById<View>(R.id.btnEditorSave).performClick()
        assertEquals("Script saved successfully!", ShadowToast.getTextOfLatestToast())
        // A new script goes to the front of the list, and saving closes the editor.
        assertEquals(listOf("Mine") + builtInTitles, list.scripts().map { it.title })
        assertFalse(latestDialog().isShowing)

        // Index 2 is now "Extract All Links", shifted down by the new script. Editing keeps its id
        // and position, replaces its title and code, and adds no row.
        val before = list.scripts()[2]
        list.tapInRow(2, R.id.btnEditScript)
        editor = latestDialog()
        assertEquals("Edit Script", editor.text(R.id.tvEditorTitle).text.toString())
        assertEquals(before.code, editor.text(R.id.etScriptContent).text.toString())
        editor.fill("Links", "links()")
        editor.findViewById<View>(R.id.btnEditorSave).performClick()
        val after = list.scripts()[2]
        assertEquals(listOf(before.id, "Links", "links()"), listOf(after.id, after.title, after.code))
        assertEquals(4, list.scripts().size)

        // Cancel closes the editor without saving.
        list.findViewById<View>(R.id.btnAddNewScript).performClick()
        editor = latestDialog()
        editor.findViewById<View>(R.id.btnEditorCancel).performClick()
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun savedScriptsSurviveRecreation() {
        openScripts().findViewById<View>(R.id.btnAddNewScript).performClick()
        latestDialog().apply { fill("Kept", "kept()") }.findViewById<View>(R.id.btnEditorSave).performClick()
        // recreate builds a new activity, so the script has to come back from storage, and it
        // returns at the front.
        controller.recreate()
        assertEquals("Kept", openScripts().scripts().first().title)
    }

    @Test
    fun brokenStoredTextShowsBuiltIns() {
        // Writes broken text under the key where the scripts are stored; loading then falls back
        // to the built-ins instead of failing.
        activity.getSharedPreferences("saved_js_scripts", Context.MODE_PRIVATE).edit()
            .putString("scripts_list", "{not json").commit()
        assertEquals(builtInTitles, openScripts().scripts().map { it.title })
    }
}
