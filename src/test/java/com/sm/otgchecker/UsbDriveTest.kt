package com.sm.otgchecker

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.sm.otgchecker.activities.FileManagerActivity
import com.sm.otgchecker.activities.VolumeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbDriveTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetPrefs()

    private fun openUsb(): Pair<File, FileManagerActivity> {
        val (dir, tree) = attachUsbDrive()
        File(dir, "docs/sub").mkdirs()
        File(dir, "docs/letter.txt").writeText("dear")
        File(dir, "notes.txt").writeText("n")
        File(dir, "song.mp3").writeText("la")
        File(dir, ".trash").mkdir()
        return dir to openListed(usbIntent(tree))
    }

    @Test
    fun openingUsbVolumeAsksForItsTreeAndKeepsTheGrant() {
        val (_, tree) = attachUsbDrive()
        val volumes = Robolectric.buildActivity(VolumeActivity::class.java).setup().get()
        val list = volumes.findViewById<RecyclerView>(R.id.rvVolumes)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        val usbRow = list.getChildAt(0)
        assertEquals("USB drive", usbRow.findViewById<TextView>(R.id.tvName).text)
        assertEquals("64.00 GB", usbRow.findViewById<TextView>(R.id.tvTotal).text)
        usbRow.performClick()
        val ask = shadowOf(volumes).nextStartedActivityForResult.intent
        assertTrue(ask.action!!.endsWith("OPEN_DOCUMENT_TREE"))

        val grant = Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadowOf(volumes).receiveResult(ask, Activity.RESULT_OK, grant)
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree })
        assertEquals(tree.toString(), AppPref.getInstance().sharedPreferences.getString("USB1", ""))
        assertEquals(tree.toString(), AppPref.getInstance().sharedPreferences.getString(AppPref.USB_TREE_URI, ""))
        val open = shadowOf(volumes).nextStartedActivityForResult.intent
        assertEquals(FileManagerActivity::class.java.name, open.component!!.className)
        assertEquals("SELECTED_USB", open.getStringExtra("SELECTED_TYPE"))
        assertEquals(tree.toString(), open.getStringExtra("SELECTED_PATH"))
        assertEquals("USB1", open.getStringExtra("VOLUME_UID"))

        // The grant is used again next time, without asking.
        usbRow.performClick()
        assertEquals(FileManagerActivity::class.java.name, shadowOf(volumes).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun browsesSortsAndSearchesTheDrive() {
        val (_, activity) = openUsb()
        assertEquals(listOf("docs", "notes.txt", "song.mp3"), shownNames(activity))
        assertTrue(row(activity, "docs").findViewById<TextView>(R.id.tvSubInfo).text.startsWith("2 "))
        row(activity, "docs").performClick()
        waitUntil { shownNames(activity) == listOf("sub", "letter.txt") }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shownNames(activity) == listOf("docs", "notes.txt", "song.mp3") }

        activity.findViewById<View>(R.id.ivMore).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<RadioButton>(R.id.rbReverse).performClick()
        // The sort is done once its progress hides: only then may a search narrow the list.
        waitUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(listOf("docs", "song.mp3", "notes.txt"), shownNames(activity))
        activity.findViewById<View>(R.id.ivSearch).performClick()
        activity.findViewById<EditText>(R.id.edtSearch).setText("no")
        waitUntil { shownNames(activity) == listOf("notes.txt") }
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun createsRenamesDeletesAndOpensOnTheDrive() {
        val (dir, activity) = openUsb()
        activity.findViewById<View>(R.id.btnCreateFolder).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etName).setText("made")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSave).performClick()
        waitUntil { shownNames(activity) == listOf("docs", "made", "notes.txt", "song.mp3") }
        assertTrue(File(dir, "made").isDirectory)

        row(activity, "notes.txt").performLongClick()
        activity.findViewById<View>(R.id.renameAction).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etName).setText("docs")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSave).performClick()
        assertEquals(app.getString(R.string.name_taken_by_folder), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvError).text)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etName).setText("memo.txt")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSave).performClick()
        waitUntil { shownNames(activity) == listOf("docs", "made", "memo.txt", "song.mp3") }
        assertTrue(File(dir, "memo.txt").exists() && !File(dir, "notes.txt").exists())

        row(activity, "docs").performLongClick()
        activity.findViewById<View>(R.id.detailsAction).performClick()
        waitUntil { ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvInfoCount) != null }
        assertEquals(app.getString(R.string.files_folders_count, 1, 1), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvInfoCount).text)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        activity.findViewById<View>(R.id.btnDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvPositive).performClick()
        waitUntil { shownNames(activity) == listOf("made", "memo.txt", "song.mp3") }
        assertFalse(File(dir, "docs").exists())

        row(activity, "song.mp3").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals("audio/mpeg", view.type)
        assertEquals("usbdrive.documents", view.data!!.authority)
    }
}
