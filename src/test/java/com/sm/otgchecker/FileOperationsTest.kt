/*
 * Drives the file manager screen under Robolectric through create-folder, rename, delete, share
 * and details, each on a fresh folder tree made for that test. Every test opens the screen on its
 * tree and selects rows by long-clicking the first name and clicking the rest. It then presses an
 * action view and works the newest dialog or popup. Checks look at the disk, the names the list
 * shows and the newest toast. Preferences are reset before each test, and the dialog and toast
 * lookups always read the most recent one Robolectric recorded, so each step sees what the step
 * before it opened.
 */
package com.sm.otgchecker

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.sm.otgchecker.activities.FileManagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileOperationsTest {

    /**
     * The Robolectric application, used to resolve expected strings and to reach the shadow that
     * records started activities and popups.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetPrefs()

    private fun open(root: File): FileManagerActivity = openListed(fileManagerIntent(root.path))

    private fun click(activity: FileManagerActivity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Looked up on every call rather than kept, so it always means the newest dialog, including
     * one just opened by the previous click.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id).text.toString()

    // Types a name into the open name dialog and saves it.
    private fun save(name: String) {
        // Both steps look up the latest dialog again. The check passed to waitUntil is always
        // true, so the call matters only for what waitUntil does besides checking.
        dialog().findViewById<EditText>(R.id.etName).setText(name)
        dialog().findViewById<View>(R.id.tvSave).performClick()
        waitUntil { true }
    }

    /**
     * The long click on the first name starts the selection and each further click adds one row;
     * at least one name is required, since names[0] throws when none is given.
     */
    private fun select(activity: FileManagerActivity, vararg names: String) {
        row(activity, names[0]).performLongClick()
        names.drop(1).forEach { row(activity, it).performClick() }
    }

    @Test
    fun createFolderChecksTheNameThenMakesIt() {
        // The expected list below puts folders before files and sorts each group by name: a and b,
        // then z.txt.
        val root = makeFolder("create", "b/", "z.txt")
        val activity = open(root)
        click(activity, R.id.btnCreateFolder)
        // A name of only spaces is refused with the invalid-name error; the duplicate b is refused
        // next, and neither closes the dialog.
        save("  ")
        assertEquals(app.getString(R.string.invalid_folder_name), dialogText(R.id.tvError))
        save("b")
        assertEquals(app.getString(R.string.folder_already_exists), dialogText(R.id.tvError))
        assertTrue(dialog().isShowing)

        // Only a valid, unused name closes the dialog, creates the folder on disk and adds it to
        // the list.
        save("a")
        assertFalse(dialog().isShowing)
        assertTrue(File(root, "a").isDirectory)
        assertEquals(listOf("a", "b", "z.txt"), shownNames(activity))
        assertEquals(app.getString(R.string.folder_created), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun renameRefusesBadNamesThenRenames() {
        val root = makeFolder("rename", "a.txt", "b.txt", "dir/")
        val activity = open(root)
        select(activity, "a.txt")
        click(activity, R.id.renameAction)
        // The rename dialog starts filled with the current name.
        assertEquals("a.txt", dialog().findViewById<EditText>(R.id.etName).text.toString())
        // Each bad name must set its own error and keep the dialog open; the name is the assertion
        // message, so a failure shows which case broke. The cases are a dot-dot name, clashes with
        // an existing file and folder, a 256-character name and a name containing ?.
        for ((name, error) in listOf(
            ".." to R.string.invalid_file_name, "b.txt" to R.string.name_taken_by_file, "dir" to R.string.name_taken_by_folder,
            "x".repeat(256) to R.string.invalid_file_name, "a?b.txt" to R.string.file_name_has_forbidden_chars
        )) {
            save(name)
            assertEquals(name, app.getString(error), dialogText(R.id.tvError))
            assertTrue(dialog().isShowing)
        }
        save("c.txt")
        assertFalse(dialog().isShowing)
        assertTrue(File(root, "c.txt").exists() && !File(root, "a.txt").exists())
        // The renamed file takes its sorted place after b.txt, still behind the folder.
        assertEquals(listOf("dir", "b.txt", "c.txt"), shownNames(activity))
        assertEquals(app.getString(R.string.rename_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun renameWhileSearching() {
        val root = makeFolder("renamesearch", "apple.txt", "avocado.txt", "berry.txt")
        val activity = open(root)
        click(activity, R.id.ivSearch)
        activity.findViewById<EditText>(R.id.edtSearch).setText("a")
        // Searching for a leaves only the two names that contain it; berry.txt is filtered out.
        waitUntil { shownNames(activity) == listOf("apple.txt", "avocado.txt") }
        select(activity, "apple.txt")
        click(activity, R.id.renameAction)
        save("banana.txt")
        assertTrue(File(root, "banana.txt").exists())
        // The new name also contains a, so it stays visible under the same search while berry.txt
        // stays hidden.
        assertEquals(listOf("avocado.txt", "banana.txt"), shownNames(activity))
    }

    @Test
    fun deleteConfirmTextFollowsTheSelection() {
        val root = makeFolder("confirm", "a.txt", "b.txt", "x/", "y/")
        val activity = open(root)
        // Each pair selects the names, opens delete, checks the confirm message for that mix of
        // files and folders, cancels, then presses back so the next round begins its own
        // selection.
        for ((names, text) in listOf(
            listOf("a.txt") to R.string.selected_one_file, listOf("a.txt", "b.txt") to R.string.selected_files,
            listOf("x") to R.string.selected_one_folder, listOf("x", "y") to R.string.selected_folders,
            listOf("a.txt", "x") to R.string.selected_one_file_one_folder, listOf("a.txt", "x", "y") to R.string.selected_one_file_folders,
            listOf("a.txt", "b.txt", "x") to R.string.selected_files_one_folder
        )) {
            select(activity, *names.toTypedArray())
            click(activity, R.id.btnDelete)
            assertEquals(app.getString(text), dialogText(R.id.tvDialogMessage))
            dialog().findViewById<View>(R.id.tvNegative).performClick()
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    @Test
    fun deleteRemovesFilesAndFoldersWithContents() {
        val root = makeFolder("delete", "a.txt", "dir/", "dir/inner.txt", "dir/sub/")
        val activity = open(root)
        select(activity, "a.txt", "dir")
        click(activity, R.id.btnDelete)
        // Confirming starts the delete, which shows a progress popup.
        dialog().findViewById<View>(R.id.tvPositive).performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView
        assertEquals(app.getString(R.string.select_item_process), popup.findViewById<TextView>(R.id.titleText).text)
        // Total is 2: the two selected items, not the file and folder inside dir.
        assertEquals("2", popup.findViewById<TextView>(R.id.totalText).text)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.operationCompleted) }
        // The root is empty, so dir went with its inner file and sub folder, and the list falls
        // back to its empty view.
        assertTrue(root.list()!!.isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llEmptyView).visibility)
        assertTrue(shownNames(activity).isEmpty())
    }

    @Test
    fun shareSendsContentUrisOfTheSelection() {
        val root = makeFolder("share", "a.txt", "b.txt", "c.txt")
        val activity = open(root)
        select(activity, "a.txt", "c.txt")
        click(activity, R.id.shareAction)
        // The share starts a chooser whose EXTRA_INTENT holds the actual send intent.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(2, uris.size)
        // Files go out as content URIs under the app's provider authority, not as file paths, one
        // per selected item in selection order.
        assertTrue(uris.all { it.scheme == "content" && it.authority == "com.sm.otgchecker.provider" })
        assertEquals(listOf("a.txt", "c.txt"), uris.map { it.lastPathSegment })

        // Select all, then none: the actions stay, with nothing to share.
        val count = activity.findViewById<TextView>(R.id.tvSelectedCount)
        // Each click on select-all flips it, and the counter text confirms 3 and then 0 selected.
        activity.findViewById<CheckBox>(R.id.cbSelectAll).performClick()
        waitUntil { count.text == app.getString(R.string.selectedItemsCount, 3) }
        activity.findViewById<CheckBox>(R.id.cbSelectAll).performClick()
        waitUntil { count.text == app.getString(R.string.selectedItemsCount, 0) }
        // Share then answers with the no-file toast instead of starting a chooser.
        click(activity, R.id.shareAction)
        assertEquals(app.getString(R.string.noFileSelected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailsShowNamePathDateSizeAndCounts() {
        val root = makeFolder("details", "dir/", "dir/one.txt", "dir/sub/", "other.txt")
        val activity = open(root)
        select(activity, "dir")
        click(activity, R.id.detailsAction)
        // The details dialog is waited for until its name view exists, since it may not be there
        // at once.
        waitUntil { dialog().findViewById<View>(R.id.tvInfoName) != null }
        assertEquals("dir", dialogText(R.id.tvInfoName))
        assertEquals(File(root, "dir").path, dialogText(R.id.tvInfoPath))
        assertTrue(dialogText(R.id.tvInfoDate).isNotEmpty())
        // A folder this small has its size shown in bytes.
        assertTrue(dialogText(R.id.tvInfoSize).endsWith(" B"))
        // dir directly holds one file and one folder: one.txt and sub.
        assertEquals(app.getString(R.string.files_folders_count, 1, 1), dialogText(R.id.tvInfoCount))
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.llInfoCount).visibility)
    }
}
