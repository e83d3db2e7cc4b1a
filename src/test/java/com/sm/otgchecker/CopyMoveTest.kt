/*
 * Drives copies and moves between shared storage and an attached USB drive through the real
 * screens. A selection is made in one FileManagerActivity, Copy to or Move to is picked, a volume
 * is chosen in VolumeActivity, and a second FileManagerActivity walks to a folder and pastes.
 * Tests then check the files on disk and, where it matters, the source listing, toasts, the
 * conflict dialog and the progress popup. setUp registers a primary shared-storage volume,
 * attaches the drive, takes a persisted grant on its tree URI and stores the URI under USB1.
 * startPaste and finishPaste carry each paste from selection to the results sent back through both
 * screens.
 */
package com.sm.otgchecker

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import android.widget.CheckBox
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
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CopyMoveTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Root of primary storage; the internal folders these tests make sit under it, as the src
     * paths checked below show.
     */
    private val internal = Environment.getExternalStorageDirectory()
    private lateinit var usbDir: File
    private lateinit var tree: Uri

    @Before
    fun setUp() {
        resetPrefs()
        // The shadow StorageManager gets a mounted, primary volume for shared storage. startPaste
        // expects it at position 0 of the volume list and the drive at position 1.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("emulated", internal, "Shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build()
        )
        // attachUsbDrive returns the drive's folder on disk, which the tests read and write
        // directly, and the tree URI the app reaches it by.
        attachUsbDrive().let { usbDir = it.first; tree = it.second }
        // The drive was granted before, so picking it opens it at once.
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Stored as a string under USB1, the same URI the grant above was taken on.
        AppPref.getInstance().setValue("USB1", tree.toString())
    }


    /**
     * Taps a folder row, then waits until the path bar ends with its name and the listing is over.
     * Only then can the next step use the new folder's rows.
     */
    private fun enter(activity: FileManagerActivity, name: String) {
        row(activity, name).performClick()
        waitUntil { activity.findViewById<TextView>(R.id.tvPath).text.endsWith(name) && listingEnded(activity) }
    }

    /**
     * Holds both screens opened during a paste and the intents that opened them, because
     * finishPaste must return each result along the intent that asked for it.
     */
    private class Paste(val source: FileManagerActivity, val toVolumes: Intent, val volumes: VolumeActivity, val toDest: Intent, val dest: FileManagerActivity)

    // From the source's selection: Copy to / Move to, pick the volume, walk to the folder; not yet pasted.
    private fun startPaste(source: FileManagerActivity, names: List<String>, move: Boolean, usb: Boolean, walk: List<String>): Paste {
        /**
         * A long click starts selection with the first name; plain clicks then add the rest.
         */
        row(source, names[0]).performLongClick()
        names.drop(1).forEach { row(source, it).performClick() }
        source.findViewById<View>(if (move) R.id.btnMoveTo else R.id.btnCopyTo).performClick()
        /**
         * The intent the source started for a result is taken from its shadow and used to build
         * VolumeActivity by hand.
         */
        val toVolumes = shadowOf(source).nextStartedActivityForResult.intent
        val volumes = Robolectric.buildActivity(VolumeActivity::class.java, toVolumes).setup().get()
        val list = volumes.findViewById<RecyclerView>(R.id.rvVolumes)
        /**
         * An explicit measure and a 1080 by 2000 layout make the rows real children, so getChildAt
         * can pick shared storage (0) or the drive (1).
         */
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        list.getChildAt(if (usb) 1 else 0).performClick()
        val toDest = shadowOf(volumes).nextStartedActivityForResult.intent
        /**
         * The destination browser is built from the intent VolumeActivity started.
         */
        val dest = openListed(toDest)
        walk.forEach { enter(dest, it) }
        /**
         * The copy/move footer must already show in the destination before anything is pasted.
         */
        assertEquals(View.VISIBLE, dest.findViewById<View>(R.id.llCopyMoveFooter).visibility)
        return Paste(source, toVolumes, volumes, toDest, dest)
    }

    // Pastes, waits for the screens to close, and hands their results back the way Android would.
    private fun finishPaste(p: Paste) {
        // Taps the paste button and waits for the destination to finish, which happens only when
        // the paste has ended.
        p.dest.findViewById<View>(R.id.btnOptions).performClick()
        waitUntil { p.dest.isFinishing }
        // Results are handed back by hand, destination first. VolumeActivity must finish on
        // receiving the destination's result, and its own result then goes to the source.
        shadowOf(p.volumes).receiveResult(p.toDest, shadowOf(p.dest).resultCode, shadowOf(p.dest).resultIntent)
        assertTrue(p.volumes.isFinishing)
        shadowOf(p.source).receiveResult(p.toVolumes, shadowOf(p.volumes).resultCode, shadowOf(p.volumes).resultIntent)
    }

    /**
     * Internal sources always live in a folder named src at the storage root, which
     * refusesDestinationInsideSelectionOrItsParentOrTooSmall walks back into.
     */
    private fun internalSource(vararg entries: String): FileManagerActivity =
        openListed(fileManagerIntent(makeFolder("src", *entries).path))

    private fun usbSource(vararg entries: String): FileManagerActivity {
        // A name ending in '/' makes a folder. Any other entry becomes a file, with its parents
        // made first, whose text is its own relative name; for example dir/in.txt holds
        // "dir/in.txt". The content checks below rely on this.
        for (e in entries) File(usbDir, e.trimEnd('/')).let { if (e.endsWith("/")) it.mkdirs() else { it.parentFile!!.mkdirs(); it.writeText(e) } }
        return openListed(usbIntent(tree))
    }

    @Test
    fun copiesInternalToInternal() {
        val dst = makeFolder("dst")
        val source = internalSource("a.txt", "dir/", "dir/in.txt", "keep.txt")
        // a.txt and the folder dir are copied into dst; keep.txt stays unselected.
        finishPaste(startPaste(source, listOf("a.txt", "dir"), move = false, usb = false, walk = listOf("dst")))
        assertEquals("a.txt", File(dst, "a.txt").readText())
        assertEquals("dir/in.txt", File(dst, "dir/in.txt").readText())
        assertTrue(File(internal, "src/a.txt").exists() && File(internal, "src/dir/in.txt").exists())
        // After a copy the source still lists every entry, folders first, and selection mode has
        // ended.
        waitUntil { shownNames(source) == listOf("dir", "a.txt", "keep.txt") }
        assertEquals(View.GONE, source.findViewById<View>(R.id.llSelectionActions).visibility)
    }

    @Test
    fun movesUsbToUsb() {
        File(usbDir, "target").mkdirs()
        val source = usbSource("a.txt", "dir/", "dir/in.txt")
        finishPaste(startPaste(source, listOf("a.txt", "dir"), move = true, usb = true, walk = listOf("target")))
        assertEquals("a.txt", File(usbDir, "target/a.txt").readText())
        assertEquals("dir/in.txt", File(usbDir, "target/dir/in.txt").readText())
        // A move must remove both the file and the whole folder from the drive root, leaving only
        // target listed.
        assertFalse(File(usbDir, "a.txt").exists() || File(usbDir, "dir").exists())
        waitUntil { shownNames(source) == listOf("target") }
    }

    @Test
    fun movesInternalToUsb() {
        File(usbDir, "target").mkdirs()
        val source = internalSource("a.txt", "dir/", "dir/in.txt", "keep.txt")
        finishPaste(startPaste(source, listOf("a.txt", "dir"), move = true, usb = true, walk = listOf("target")))
        assertEquals("a.txt", File(usbDir, "target/a.txt").readText())
        assertEquals("dir/in.txt", File(usbDir, "target/dir/in.txt").readText())
        // Only the unselected keep.txt may remain in the source folder.
        assertFalse(File(internal, "src/a.txt").exists() || File(internal, "src/dir").exists())
        waitUntil { shownNames(source) == listOf("keep.txt") }
    }

    @Test
    fun copiesUsbToInternal() {
        val dst = makeFolder("dst")
        val source = usbSource("a.txt", "dir/", "dir/in.txt")
        finishPaste(startPaste(source, listOf("a.txt", "dir"), move = false, usb = false, walk = listOf("dst")))
        assertEquals("a.txt", File(dst, "a.txt").readText())
        assertEquals("dir/in.txt", File(dst, "dir/in.txt").readText())
        // A copy from the drive leaves its entries in place.
        assertTrue(File(usbDir, "a.txt").exists() && File(usbDir, "dir/in.txt").exists())
    }

    @Test
    fun failedCopyInsideAFolderEndsThePaste() {
        File(usbDir, "target").mkdirs()
        val source = usbSource("dir/", "dir/in.txt", "z.txt")
        // An entry that the drive lists but cannot open, like a file gone since the listing.
        Files.createSymbolicLink(File(usbDir, "dir/gone.txt").toPath(), File(usbDir, "nowhere").toPath())
        // dir is selected before z.txt, and the broken link inside dir fails first. z.txt must
        // then be neither moved nor copied, and it must keep its text.
        finishPaste(startPaste(source, listOf("dir", "z.txt"), move = true, usb = true, walk = listOf("target")))
        assertFalse(File(usbDir, "target/z.txt").exists())
        assertEquals("z.txt", File(usbDir, "z.txt").readText())
    }

    @Test
    fun refusesDestinationInsideSelectionOrItsParentOrTooSmall() {
        val source = internalSource("dir/", "dir/sub/", "a.txt")
        // The walk goes into src/dir/sub, inside the selected dir. The paste must be refused with
        // statusMessage, and the destination must stay open.
        val inside = startPaste(source, listOf("dir"), move = false, usb = false, walk = listOf("src", "dir", "sub"))
        inside.dest.findViewById<View>(R.id.btnOptions).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.statusMessage) }
        assertFalse(inside.dest.isFinishing)

        // Back on the source first ends its selection mode, so a new selection can begin.
        source.onBackPressedDispatcher.onBackPressed()
        // Pasting into src, the folder a.txt already sits in, is refused with
        // secondaryStatusMessage.
        val parent = startPaste(source, listOf("a.txt"), move = false, usb = false, walk = listOf("src"))
        parent.dest.findViewById<View>(R.id.btnOptions).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.secondaryStatusMessage) }

        val full = makeFolder("full")
        // The shadow StatFs reports 100 blocks and none free for full, so a.txt, which holds its
        // own name, cannot fit; nothing may be written.
        ShadowStatFs.registerStats(full, 100, 0, 0)
        source.onBackPressedDispatcher.onBackPressed()
        val small = startPaste(source, listOf("a.txt"), move = false, usb = false, walk = listOf("full"))
        small.dest.findViewById<View>(R.id.btnOptions).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.commonStatusMessage) }
        assertFalse(File(full, "a.txt").exists())
    }

    /**
     * Waits until the conflict dialog's Skip option shows, sets Apply to all, then taps the chosen
     * option.
     */
    private fun answerConflict(choice: Int, applyToAll: Boolean) {
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvSkip)?.isShown == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.cbApplyToAll).isChecked = applyToAll
        dialog.findViewById<View>(choice).performClick()
    }

    @Test
    fun nameConflictsAskSkipRenameOrReplace() {
        // dst holds all four names, each rewritten to "old", so every pasted file conflicts.
        val dst = makeFolder("dst", "a.txt", "b.txt", "c.txt", "d.txt")
        listOf("a.txt", "b.txt", "c.txt", "d.txt").forEach { File(dst, it).writeText("old") }
        val source = internalSource("a.txt", "b.txt", "c.txt", "d.txt")
        val paste = startPaste(source, listOf("a.txt", "b.txt", "c.txt", "d.txt"), move = false, usb = false, walk = listOf("dst"))
        paste.dest.findViewById<View>(R.id.btnOptions).performClick()
        // Rename keeps the old a.txt and writes the new file as a(1).txt; Skip then leaves b.txt
        // alone.
        answerConflict(R.id.tvRename, applyToAll = false)
        answerConflict(R.id.tvSkip, applyToAll = false)
        val popup = shadowOf(app).latestPopupWindow.contentView
        // Waits for the popup to count 2 before reading the total and the percent shown at that
        // moment.
        waitUntil { popup.findViewById<TextView>(R.id.countText).text == "2" }
        assertEquals("4", popup.findViewById<TextView>(R.id.totalText).text)
        assertEquals("25%", popup.findViewById<TextView>(R.id.percentText).text)
        // Replace with Apply to all answers for c.txt and also for d.txt, so no further dialog
        // appears.
        answerConflict(R.id.tvReplace, applyToAll = true)
        finishPaste(paste)
        assertEquals("old", File(dst, "a.txt").readText())
        assertEquals("a.txt", File(dst, "a(1).txt").readText())
        assertEquals("old", File(dst, "b.txt").readText())
        assertEquals("c.txt", File(dst, "c.txt").readText())
        assertEquals("d.txt", File(dst, "d.txt").readText())
    }

    @Test
    fun replacingOnTheDriveLeavesOnlyTheNewBytes() {
        File(usbDir, "target").mkdirs()
        // The old text is longer than the new, so any old bytes left past the new end would fail
        // the readText checks.
        listOf("a.txt", "b.txt").forEach { File(usbDir, "target/$it").writeText("old-and-longer") }
        // One replacement comes from shared storage and the other from the drive itself, so both
        // routes onto the drive are covered.
        val internalPaste = startPaste(internalSource("a.txt"), listOf("a.txt"), move = false, usb = true, walk = listOf("target"))
        internalPaste.dest.findViewById<View>(R.id.btnOptions).performClick()
        answerConflict(R.id.tvReplace, applyToAll = false)
        finishPaste(internalPaste)
        val usbPaste = startPaste(usbSource("b.txt"), listOf("b.txt"), move = false, usb = true, walk = listOf("target"))
        usbPaste.dest.findViewById<View>(R.id.btnOptions).performClick()
        answerConflict(R.id.tvReplace, applyToAll = false)
        finishPaste(usbPaste)
        assertEquals("a.txt", File(usbDir, "target/a.txt").readText())
        assertEquals("b.txt", File(usbDir, "target/b.txt").readText())
    }

    @Test
    fun usbToUsbPasteTooLargeEndsThePaste() {
        File(usbDir, "target").mkdirs()
        val paste = startPaste(usbSource("a.txt"), listOf("a.txt"), move = false, usb = true, walk = listOf("target"))
        // The full-drive stats are registered after the walk, so only the paste meets them.
        ShadowStatFs.registerStats(usbDir, 100, 0, 0)
        paste.dest.findViewById<View>(R.id.btnOptions).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.commonStatusMessage) }
        // After the refusal neither the progress popup nor the dimming view may remain.
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        assertEquals(View.GONE, paste.dest.findViewById<View>(R.id.vwDullView).visibility)
        assertFalse(File(usbDir, "target/a.txt").exists())
    }

    @Test
    fun backOnConflictDialogDoesNotHangThePaste() {
        val dst = makeFolder("dst", "a.txt")
        val paste = startPaste(internalSource("a.txt", "b.txt"), listOf("a.txt", "b.txt"), move = false, usb = false, walk = listOf("dst"))
        paste.dest.findViewById<View>(R.id.btnOptions).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvSkip)?.isShown == true }
        // After back on the dialog, answerConflict waits until a conflict dialog shows again;
        // answering Skip must still let the paste finish and write b.txt.
        ShadowDialog.getLatestDialog().onBackPressed()
        answerConflict(R.id.tvSkip, applyToAll = false)
        finishPaste(paste)
        assertEquals("b.txt", File(dst, "b.txt").readText())
    }

    @Test
    fun backDuringPasteAsksThenCancels() {
        val dst = makeFolder("dst", "a.txt")
        val source = internalSource("a.txt", "b.txt")
        val paste = startPaste(source, listOf("a.txt", "b.txt"), move = true, usb = false, walk = listOf("dst"))
        paste.dest.findViewById<View>(R.id.btnOptions).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvSkip)?.isShown == true }
        // Back during a paste must ask first rather than leave. Confirming with tvPositive cancels
        // the move, which must leave both source files in place and no b.txt in dst.
        paste.dest.onBackPressedDispatcher.onBackPressed()
        assertFalse(paste.dest.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvPositive).performClick()
        waitUntil { paste.dest.isFinishing }
        assertFalse(File(dst, "b.txt").exists())
        assertTrue(File(internal, "src/a.txt").exists() && File(internal, "src/b.txt").exists())
    }

    @Test
    fun removedUsbDriveClosesItsBrowsers() {
        val volumes = Robolectric.buildActivity(VolumeActivity::class.java).setup().get()
        val browser = usbSource("a.txt")
        val other = openListed(fileManagerIntent(makeFolder("stay", "x.txt").path))
        // The unmount broadcast carries the drive's folder as a file URI. Only the browser on that
        // drive may close, not the internal browser or the volume list.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usbDir)))
        waitUntil { browser.isFinishing }
        assertFalse(other.isFinishing)
        assertFalse(volumes.isFinishing)
    }
}
