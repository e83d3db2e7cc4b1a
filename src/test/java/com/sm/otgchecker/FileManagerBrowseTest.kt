/*
 * Covers browsing in FileManagerActivity on shared storage: listing order and hidden entries,
 * going into folders and back, the empty view, sorting, search, selection mode, changes made on
 * disk, and opening files by type. Each test builds a folder tree on disk and opens the screen on
 * it through open. It then clicks and presses back, waiting wherever the list updates after a
 * delay. Preferences are reset first, so a sort saved by one test cannot reorder another.
 */
package com.sm.otgchecker

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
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
class FileManagerBrowseTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetPrefs()

    private fun open(root: File): FileManagerActivity = openListed(fileManagerIntent(root.path))

    private fun visible(activity: FileManagerActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun text(activity: FileManagerActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun listsFolderWithoutHiddenEntriesFoldersFirst() {
        val root = makeFolder("browse", "b.txt", "A.txt", "zdir/", "adir/", ".hidden", "adir/one.txt", "adir/two.txt", "adir/.secret")
        val activity = open(root)
        // Folders come before files, A.txt comes before b.txt, and .hidden is left out.
        assertEquals(listOf("adir", "zdir", "A.txt", "b.txt"), shownNames(activity))
        // A folder's item count leaves its hidden entries out.
        assertTrue(row(activity, "adir").findViewById<TextView>(R.id.tvSubInfo).text.startsWith("2 "))
    }

    @Test
    fun entersFoldersAndGoesBackUpToTheRootThenCloses() {
        val root = makeFolder("walk", "outer/inner/", "outer/inner/deep.txt", "top.txt")
        val activity = open(root)
        row(activity, "outer").performClick()
        waitUntil { shownNames(activity) == listOf("inner") }
        // The path bar shows the full path of the current folder.
        assertEquals(File(root, "outer").path, text(activity, R.id.tvPath))
        row(activity, "inner").performClick()
        waitUntil { shownNames(activity) == listOf("deep.txt") }

        // Each back goes up one folder. At the folder the screen was opened on it stays open, and
        // only the next back finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shownNames(activity) == listOf("inner") }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shownNames(activity) == listOf("outer", "top.txt") }
        assertEquals(root.path, text(activity, R.id.tvPath))
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWhileAFolderIsStillListingShowsOnlyTheParent() {
        // 2000 subfolders make listing big slow enough that the back press lands while it still
        // runs.
        val root = makeFolder("slow", "top.txt", *Array(2000) { "big/d$it/" })
        val activity = open(root)
        row(activity, "big").performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shownNames(activity) == listOf("big", "top.txt") }
        // Long enough for the listing of "big" to have ended, had it gone on.
        Thread.sleep(1500)
        waitUntil { true }
        assertEquals(listOf("big", "top.txt"), shownNames(activity))
        // The adapter itself must hold just the two entries, not only the rows on screen.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvFiles).adapter!!.itemCount)
    }

    @Test
    fun emptyFolderShowsEmptyView() {
        val root = makeFolder("empty")
        val activity = openFileManager(fileManagerIntent(root.path)).get()
        waitUntil { visible(activity, R.id.llEmptyView) }
        // The empty view is read as one TextView; with no description it holds the noFilesFound
        // title alone.
        assertEquals(app.getString(R.string.noFilesFound), text(activity, R.id.llEmptyView))
    }

    @Test
    fun sortChoiceReordersAndIsKeptForNextTime() {
        val root = makeFolder("sort", "small.txt", "big.txt", "mid.txt")
        // big.txt and mid.txt get 300 and 200 bytes, so size order differs from name order.
        File(root, "big.txt").writeText("x".repeat(300))
        File(root, "mid.txt").writeText("x".repeat(200))
        val activity = open(root)
        assertEquals(listOf("big.txt", "mid.txt", "small.txt"), shownNames(activity))

        activity.findViewById<View>(R.id.ivMore).performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView
        popup.findViewById<RadioButton>(R.id.rbSize).performClick()
        // Size order puts the smallest first; reverse then flips it.
        waitUntil { shownNames(activity) == listOf("small.txt", "mid.txt", "big.txt") }
        activity.findViewById<View>(R.id.ivMore).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<RadioButton>(R.id.rbReverse).performClick()
        waitUntil { shownNames(activity) == listOf("big.txt", "mid.txt", "small.txt") }

        // The choice is saved under SELECTED_FILTER. A fresh screen on the same folder keeps the
        // reversed size order, so the new empty tiny.txt comes last.
        assertEquals("SIZE_WISE_FILTER", AppPref.getInstance().sharedPreferences.getString("SELECTED_FILTER", ""))
        File(root, "tiny.txt").writeText("")
        assertEquals(listOf("big.txt", "mid.txt", "small.txt", "tiny.txt"), shownNames(open(root)))
    }

    @Test
    fun searchFiltersByNameAndBackShowsAll() {
        val root = makeFolder("search", "photo.jpg", "notes.txt", "Photos/")
        val activity = open(root)
        activity.findViewById<View>(R.id.ivSearch).performClick()
        assertTrue(visible(activity, R.id.llSearchView))
        activity.findViewById<EditText>(R.id.edtSearch).setText("PHOTO")
        // Matching ignores case, so PHOTO finds both Photos and photo.jpg, with the folder still
        // first.
        waitUntil { shownNames(activity) == listOf("Photos", "photo.jpg") }

        // Back first closes the search and restores the full listing instead of leaving.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shownNames(activity) == listOf("Photos", "notes.txt", "photo.jpg") }
        assertFalse(visible(activity, R.id.llSearchView))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun selectionModeTogglesCountsAndOffersActions() {
        val root = makeFolder("select", "dir/", "a.txt", "b.txt")
        val activity = open(root)
        row(activity, "a.txt").performLongClick()
        assertTrue(visible(activity, R.id.llSelectionActions))
        assertEquals(app.getString(R.string.selectedCount, 1), text(activity, R.id.tvSelectedCount))
        // With one item selected, rename, details and share are offered.
        assertTrue(visible(activity, R.id.renameAction) && visible(activity, R.id.detailsAction) && visible(activity, R.id.shareAction))

        row(activity, "b.txt").performClick()
        assertEquals(app.getString(R.string.selectedCount, 2), text(activity, R.id.tvSelectedCount))
        // With two selected, rename and details go. Adding the folder also removes share, and with
        // all three rows selected the select-all box is checked.
        assertFalse(visible(activity, R.id.renameAction) || visible(activity, R.id.detailsAction))
        row(activity, "dir").performClick()
        assertFalse(visible(activity, R.id.shareAction))
        assertTrue(activity.findViewById<CheckBox>(R.id.cbSelectAll).isChecked)

        row(activity, "dir").performClick()
        row(activity, "b.txt").performClick()
        assertEquals(app.getString(R.string.selectedCount, 1), text(activity, R.id.tvSelectedCount))
        // Select all marks every row, the folder included, and the count switches to the
        // selectedItemsCount wording.
        activity.findViewById<CheckBox>(R.id.cbSelectAll).performClick()
        waitUntil { text(activity, R.id.tvSelectedCount) == app.getString(R.string.selectedItemsCount, 3) }
        assertTrue(row(activity, "dir").findViewById<CheckBox>(R.id.checkBox).isChecked)

        // Back leaves selection mode, hiding the action bar and the row checkboxes, and keeps the
        // screen open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(visible(activity, R.id.llSelectionActions))
        assertFalse(row(activity, "a.txt").findViewById<CheckBox>(R.id.checkBox).isShown)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun listFollowsEntriesMadeOrDeletedOutside() {
        val root = makeFolder("live", "first.txt")
        val activity = open(root)
        // Files written from outside the screen must appear in name order without a reload.
        File(root, "second.txt").writeText("new")
        File(root, "third.txt").writeText("new")
        waitUntil { shownNames(activity) == listOf("first.txt", "second.txt", "third.txt") }
        // Each new row flashes, then gets its plain ripple background back 600 ms later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(row(activity, "third.txt").background is android.graphics.drawable.RippleDrawable)
        // Deletions made outside are followed too, leaving only second.txt.
        File(root, "third.txt").delete()
        File(root, "first.txt").delete()
        waitUntil { shownNames(activity) == listOf("second.txt") }
    }

    @Test
    fun opensFilesByTypeAndAsksBeforeInstalling() {
        val root = makeFolder("open", "song.mp3", "clip.mp4", "doc.pdf", "pack.zip", "pic.png", "app.apk", "data.xyz")
        val activity = open(root)
        // Each file must open through ACTION_VIEW with a content URI and a type of the expected
        // family; a failure names the file and the type it got.
        for ((name, type) in listOf("song.mp3" to "audio/", "clip.mp4" to "video/", "doc.pdf" to "application/", "pack.zip" to "application/", "pic.png" to "image/")) {
            row(activity, name).performClick()
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue("$name: ${view.type}", view.type!!.startsWith(type))
            assertEquals("content", view.data!!.scheme)
        }
        // An APK asks first: nothing starts until tvPositive confirms, and then the
        // package-archive type is used.
        row(activity, "app.apk").performClick()
        assertEquals(null, shadowOf(app).nextStartedActivity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvPositive).performClick()
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)

        // data.xyz must end in the cannotOpenFile toast.
        row(activity, "data.xyz").performClick()
        assertEquals(app.getString(R.string.cannotOpenFile), ShadowToast.getTextOfLatestToast())
    }
}
