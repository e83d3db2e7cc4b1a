/*
 * Browses one storage location and lets the user open, search, sort, select, rename, create,
 * delete, share, copy and move entries there. The location is either a java.io.File tree on
 * primary storage or a DocumentFile tree on a USB volume, chosen by storageType from the launch
 * intent. Listings fill the shared items list through onFileReady or onDocumentFileReady, and
 * updateAdapter sorts that list and pushes it into FileManagerAdapter. Copy and move first hand
 * the selection to VolumeActivity through ResultCodes.items; when this screen is opened as the
 * destination, startPasteOperation picks one of four transfer loops by destination and source
 * kind. Long work runs in coroutineScope on the IO dispatcher and posts view changes back to the
 * main thread, while a DirectoryWatcher on primary storage mirrors outside changes into the list
 * unless busy is set.
 */
package com.sm.otgchecker.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.storage.StorageVolume
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ProgressPopup
import app.dialog.ResultCodes
import app.dialog.attachToolbar
import app.dialog.bytesToUnits
import app.dialog.countEntries
import app.dialog.countFiles
import app.dialog.dismissSortPopup
import app.dialog.formatDateOrTime
import app.dialog.formatSize
import app.dialog.getAvailableBytes
import app.dialog.getVolumePath
import app.dialog.hideCancelDialog
import app.dialog.hideConflictDialog
import app.dialog.hideInstallDialog
import app.dialog.hideKeyboard
import app.dialog.showCancelDialog
import app.dialog.showDeleteConfirm
import app.dialog.showInputDialog
import app.dialog.showInstallDialog
import app.dialog.showKeyboard
import app.dialog.showSortPopup
import app.dialog.sortDocumentFiles
import app.dialog.sortFiles
import com.common.module.storage.AppPref
import com.sm.otgchecker.R
import com.sm.otgchecker.ads.AdCallback
import com.sm.otgchecker.databinding.InputDialogBinding
import com.sm.otgchecker.datalayers.model.FileManagerModel
import handlers.FileTypeHandler
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ui.adapter.FileManagerAdapter
import watcher.DirectoryWatcher

/**
 * Implements the adapter's click listener, so opens and selection changes of rows arrive in
 * onItemOpened and onItemLongClick. It also implements AdCallback, so onComplete can attach the
 * toolbar again.
 */
class FileManagerActivity : FileBrowserActivity(), FileManagerAdapter.FileClickListener, AdCallback {

    /**
     * Created once in setupRecyclerAdapter during setupView, so it is null before then and most
     * helpers return early or use ?. when it is missing. The adapter owns selectedItems and its
     * own items list, which can differ from the activity's items while a search filter is applied.
     */
    internal var adapter: FileManagerAdapter? = null

    // Number of files skipped during the last transfer
    internal var skippedCount: Int = 0
    /**
     * Set before a file or share intent is handed to another app. onResume clears it and resets
     * the operation flag on BillingBaseActivity; openFileByType clears it again when no handler
     * matches the file type.
     */
    private var openedOtherApp =false


    /**
     * Set by enterSearchMode when a selection starts while the search bar is open, and cleared by
     * exitSearchMode, prepareSearchInput, restoreSearchView and shouldFinishOnBack. While it is
     * true, onItemLongClick compares the selection with the adapter's filtered list instead of
     * items, and renameFile patches both lists.
     */
    internal var searchActive: Boolean = false
    /**
     * Set by copyFileToFile, copyDocumentToFile and copyDocumentToDocument when their copy loop
     * throws. finishWithResult sends it back as DETACH_VOLUME; nothing in this class resets it.
     */
    private var detachVolume: Boolean = false
    /**
     * Holds the latest sort launched by resortItems, so the next call can cancel it before
     * starting another.
     */
    private var sortJob: Job? = null

    /**
     * Only created in startWatchingDirectory for primary storage outside copy and move mode;
     * onDestroy stops it under the same conditions.
     */
    private var directoryWatcher: DirectoryWatcher? = null

    /**
     * True while a paste, rename, folder creation or delete confirmation is running. While it is
     * set, onFileEvent drops every watcher event, so the screen's own file changes are not applied
     * to the list a second time.
     */
    internal var busy: Boolean = false
    /**
     * Lazy, so binding.vwDullView is only read on first use, after the layout exists. Paste and
     * delete share this popup: they set its title and count, feed progress into it and reset it
     * when they end.
     */
    internal val progressPopup by lazy { ProgressPopup(this@FileManagerActivity, binding.vwDullView) }

    /**
     * Registered when the activity is constructed, because the Activity Result API requires
     * registration before the activity is started. startCopyToVolume and startMoveToVolume launch
     * VolumeActivity through it, and the result goes to handleActivityResult.
     */
    private var volumeLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(this, result)
    }


    /**
     * Recursively copies a DocumentFile tree into another DocumentFile. For each child of source
     * it first creates a matching file or directory inside target, then recurses into it, and it
     * returns false as soon as one file copy fails. totalSize is only passed down unchanged;
     * progress receives raw byte counts from copyDocumentToDocument. In move mode each source is
     * deleted after its own copy, so a tree is removed bottom-up.
     */
    private fun copyDirectoryTree(
        source: DocumentFile,
        target: DocumentFile,
        totalSize: Long,
        progress: (Long) -> Unit
    ): Boolean {
        try {
            if (source.isDirectory) {
                // Create the target directory if it is missing
                if (!target.exists()) {
                    target.name?.let { target.createDirectory(it) }
                }

                // DocumentFile.listFiles returns an array, so an empty directory simply yields no
                // iterations.
                val children = source.listFiles()
                for (child in children) {
                    // Create a corresponding file/dir in target
                    val nextTarget: DocumentFile? = if (child.isFile) {
                        val mime = child.type ?: "*/*"
                        val name = child.name ?: "New File"
                        target.createFile(mime, name)
                    } else {
                        target.createDirectory(child.name ?: "New Folder")
                    }

                    // When createFile or createDirectory returns null, that child is skipped and
                    // the loop goes on; only a failed file copy stops the whole tree.
                    if (nextTarget != null) {
                        if (!copyDirectoryTree(child, nextTarget, totalSize, progress)) {
                            return false
                        }
                    }
                }

            } else {
                // Copy single file; a failed or cancelled copy fails the whole tree
                if (!copyDocumentToDocument(source, target, false, progress)) return false
            }

            // After a successful copy, delete the source when moving
            if (moveMode && source.exists()) {
                // Children are handled before this check, so in move mode a folder is deleted only
                // after all its children are gone. A file is deleted only when its length
                // equals the target's.
                if (source.isDirectory) {
                    val children = source.listFiles()
                    if (children != null && children.isEmpty()) {
                        source.delete()
                    }
                } else if (source.length() == target.length()) {
                    source.delete()
                }
            }

            // Reached on success even when a move-mode delete did not happen, so callers only
            // learn about copy failures.
            return true

        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions thrown by DocumentFile or
            // ContentResolver calls propagate to the caller.
            e.printStackTrace()
            return false
        }
    }


    /**
     * Streams one java.io.File into another through 16 KiB buffers and reports each chunk's byte
     * count to progress. It returns false when the scope was cancelled mid-copy or when a read or
     * write throws. With doCopy true the new file is also appended to items without notifying the
     * adapter; the tree copy passes false because only the top-level entry has a row.
     */
    private fun copyFileToFile(
        source: File,
        target: File,
        doCopy: Boolean,
        progress: (Long) -> Unit
    ): Boolean {
        val bufferSize = 16 * 1024
        // The streams are opened outside the try, so a failure to open them propagates to the
        // caller instead of returning false. The source is closed when the target cannot be opened.
        val bis = BufferedInputStream(FileInputStream(source), bufferSize)
        val bos = try { BufferedOutputStream(FileOutputStream(target), bufferSize) } catch (e: Exception) { bis.close(); throw e }
        try {
            val buffer = ByteArray(bufferSize)
            var bytesRead: Int
            // FileOutputStream has already created target at this point, so this check only fails
            // if the file vanished in between. The source check likewise covers the source
            // disappearing after it was opened.
            if (!target.exists()) return false
            if (!source.exists()) return false

            while ((bis.read(buffer).also { bytesRead = it }) != -1) {
                // Cancellation is checked once per chunk, so cancelling the scope stops a large
                // copy within one buffer. The partly written target is left on disk.
                if (!coroutineScope.isActive) {
                    return false
                }
                bos.write(buffer, 0, bytesRead)
                progress.invoke(bytesRead.toLong())
            }
            // The streams are closed here before the row is added and closed again in finally,
            // where any error is only printed.
            bis.close()
            bos.close()

            if (doCopy) {
                addModel(FileManagerModel(target, "file"))
            }
        } catch (e: Exception) {
            // Any exception during the copy sets detachVolume, which finishWithResult reports as
            // DETACH_VOLUME.
            detachVolume = true
            e.printStackTrace()
            return false
        } finally {
            try {
                bis.close()
                bos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }

    /**
     * Writes a local File into an existing document through the ContentResolver in 1 KiB chunks.
     * Mode "wt" opens the document for writing and truncates it, so existing content is replaced
     * rather than appended to. A null stream from openOutputStream returns false after the input
     * is closed, while an exception thrown while opening it propagates. Unlike the other copy
     * helpers, a failure here does not set detachVolume.
     */
    private fun copyFileToDocument(
        src: File,
        dst: DocumentFile,
        doCopy: Boolean,
        progress: (Long) -> Unit
    ): Boolean {
        // Open input stream from source file
        val inputStream = FileInputStream(src)
        // Open output stream from the target document URI; the source is closed if that fails
        val outputStream = try { contentResolver.openOutputStream(dst.uri, "wt") } catch (e: Exception) { inputStream.close(); throw e }
            ?: run { inputStream.close(); return false }

        try {
            val buffer = ByteArray(1024)
            var bytesRead: Int
            while ((inputStream.read(buffer).also { bytesRead = it }) != -1) {
                if (!coroutineScope.isActive) {
                    return false
                }
                outputStream.write(buffer, 0, bytesRead)
                progress.invoke(bytesRead.toLong())
            }
            inputStream.close()
            outputStream.close()

            // doCopy appends the document as a file row to items, without sorting or telling the
            // adapter.
            if (doCopy) {
                addModel(FileManagerModel(dst, "file"))
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            try {
                inputStream.close()
                outputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true when there is no level to go up to: nothing is open, the current item's path
     * is currentPath (the volume's root), the item is missing, or it has no parent. Returns false after the
     * parent has been loaded.
     */
    private fun goUpOneLevel(): Boolean {
        // Primary storage moves through java.io.File parents; every other storageType uses the
        // DocumentFile branch below.
        if (storageType == "PRIMARY_SELECTED") {
            var parent: File?
            val currentFile = currentFile
            // equals with ignoreCase true, so a path that differs from currentPath only in letter
            // case still counts as the root.
            if (currentFile == null || currentFile.absolutePath.equals(
                    currentPath,
                    true
                )
            ) {
                return true
            }
            val path = File(currentFile.absolutePath)
            parent = path.parentFile
            // A current directory that was deleted also stops navigation, so shouldFinishOnBack
            // then returns true.
            if (!path.exists() || parent == null) {
                return true
            }
            this.currentFile = parent
            // reloadFiles lists the parent directory; the elvis is only there because the property
            // is a var and cannot be smart-cast.
            reloadFiles(this.currentFile ?: return false)
            return false
        }
        val currentDoc = currentDocFile ?: return true
        // The URI check ignores case, like the path check above.
        if (currentDoc.uri.toString().equals(currentPath, true)) {
            return true
        }
        // DocumentFile.parentFile is null for a tree root created from a URI, so a root that does
        // not match currentPath also ends navigation.
        val parentFile = currentDoc.parentFile
        if (!currentDoc.exists() || parentFile == null) {
            return true
        }
        currentDocFile = parentFile
        reloadFiles(currentDocFile ?: return false)
        return false
    }

    /**
     * Copies one document into a local File, reading through ContentResolver.openInputStream in 1
     * KiB chunks. A null input stream is not treated as an error: the loop is skipped, the
     * destination stays empty and the call returns true, still adding the row when doCopy is set.
     * An exception while copying sets detachVolume and returns false, while failing to open either
     * stream throws to the caller.
     */
    @Suppress("SameParameterValue")
    private fun copyDocumentToFile(
        src: DocumentFile,
        dst: File,
        doCopy: Boolean,
        progress: (Long) -> Unit
    ): Boolean {
        val inputStream: InputStream? = contentResolver.openInputStream(src.uri)
        val outputStream: OutputStream = try { FileOutputStream(dst) } catch (e: Exception) { inputStream?.close(); throw e }

        try {
            val buffer = ByteArray(1024)
            if (inputStream != null) {
                var bytesRead = inputStream.read(buffer)
                while (bytesRead != -1) {
                    if (!coroutineScope.isActive) {
                        return false
                    }
                    outputStream.write(buffer, 0, bytesRead)
                    progress.invoke(bytesRead.toLong())
                    bytesRead = inputStream.read(buffer)
                }
            }
            inputStream?.close()
            outputStream.close()

            if (doCopy) {
                addModel(FileManagerModel(dst, "file"))
            }

            return true
        } catch (e: Exception) {
            detachVolume = true
            e.printStackTrace()
            return false
        } finally {
            try {
                inputStream?.close()
                outputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Filter and order changes are saved to preferences before resortItems runs, so the
     * saved choice matches what is applied.
     */
    private fun handleFilterAction(action: String) {
        when (action) {
            "SIZE_WISE_FILTER",
            "NAME_WISE_FILTER",
            "TIME_WISE_FILTER" -> {
                // The three sort keys replace selectedFilter and keep the current order. For
                // example, switching from name to size while REVERSE_ORDER is active sorts by size
                // in reverse.
                selectedFilter = action
                savePreference("SELECTED_FILTER", selectedFilter)
                resortItems()
            }

            "NEW_CLICK" -> {
                // NEW_CLICK only shows the selection panel with its action row; it does not start
                // selection in the adapter.
                showSelectionPanel()
            }

            "EDIT_CLICK" -> {
                // With an empty list EDIT_CLICK does nothing; otherwise the adapter enters
                // selection mode and the panel is shown without the action row.
                if (items.isEmpty()) return
                adapter?.startSelection()
                showSelectionPanel(false)
            }

            "FORWARD_ORDER",
            "REVERSE_ORDER" -> {
                selectedFilterOrder = action
                savePreference("SELECTED_FILTER_ORDER", selectedFilterOrder)
                resortItems()
            }

        }
    }

    /**
     * Copies the bytes of one document into another existing document through the ContentResolver,
     * truncating the target with "wt". Both documents must already exist, or it returns false
     * before opening anything, and a null stream also returns false. pasteFiles creates the target
     * beforehand, and copyDirectoryTree passes the child document it has just created.
     */
    private fun copyDocumentToDocument(
        src: DocumentFile,
        dst: DocumentFile,
        doCopy: Boolean,
        progress: (Long) -> Unit
    ): Boolean {
        if (!src.exists() || !dst.exists()) {
            return false
        }
        val inputStream: InputStream? = contentResolver.openInputStream(src.uri)
        val outputStream: OutputStream? = try { contentResolver.openOutputStream(dst.uri, "wt") } catch (e: Exception) { inputStream?.close(); throw e }

        try {
            // A return inside try still runs finally, which closes whichever streams were opened.
            if (inputStream == null || outputStream == null) {
                return false
            }
            val buffer = ByteArray(1024)
            var bytesRead = inputStream.read(buffer)
            while (bytesRead != -1) {
                if (!coroutineScope.isActive) {
                    return false
                }
                outputStream.write(buffer, 0, bytesRead)
                progress.invoke(bytesRead.toLong())
                bytesRead = inputStream.read(buffer)
            }
            inputStream.close()
            outputStream.close()

            if (doCopy) {
                addModel(FileManagerModel(dst, "file"))
            }

            return true
        } catch (e: Exception) {
            detachVolume = true
            e.printStackTrace()
            return false
        } finally {
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Share is offered only while no folder is selected, and rename and details only when exactly
     * one item is selected. onItemLongClick calls this after the selection changes.
     */
    internal fun updateViewVisibility() {
        val currentAdapter = adapter ?: return
        when {
            currentAdapter.selectedFolderCount>0 -> binding.shareAction.visibility = View.GONE
            else -> binding.shareAction.visibility = View.VISIBLE
        }

        if (currentAdapter.selectedItems.size == 1) {
            binding.renameAction.visibility = View.VISIBLE
            binding.detailsAction.visibility = View.VISIBLE
        } else {
            binding.renameAction.visibility = View.GONE
            binding.detailsAction.visibility = View.GONE
        }
    }

    /**
     * Starts a copy by sending the current selection to VolumeActivity, where the user picks a
     * destination.
     */
    private fun startCopyToVolume() {
        val currentAdapter = adapter ?: return

        // The selection reaches VolumeActivity through the shared ResultCodes.items list, not
        // through the intent. It is cleared first so an earlier pick does not carry over. The
        // result goes to handleActivityResult.
        ResultCodes.items.clear()
        ResultCodes.items.addAll(currentAdapter.selectedItems)

        // setupView reads these same keys when a FileManagerActivity is opened as a destination:
        // COPY_FROM goes into copyFromPrimaryKey, COPY_VOLUME_USB_UID into secondaryUid and
        // IS_COME_FOR_COPY into copyMode.
        val intent = Intent(this, VolumeActivity::class.java).apply {
            putExtra("COPY_VOLUME_USB_UID", usbUid)
            putExtra("IS_COME_FOR_COPY", true)

            if (storageType == "PRIMARY_SELECTED") {
                putExtra("COPY_FROM", "IS_COPY_FROM_PRIMARY")
            } else {
                putExtra("COPY_FROM", "IS_COPY_FROM_USB")
            }
        }
        volumeLauncher.launch(intent)
    }

    /**
     * The same hand-off as startCopyToVolume, except that the intent carries IS_COME_FOR_MOVE,
     * which setupView maps to moveMode.
     */
    private fun startMoveToVolume() {
        val currentAdapter = adapter ?: return

        ResultCodes.items.clear()
        ResultCodes.items.addAll(currentAdapter.selectedItems)

        val intent = Intent(this, VolumeActivity::class.java).apply {
            putExtra("IS_COME_FOR_MOVE", true)
            putExtra("COPY_VOLUME_USB_UID", usbUid)

            if (storageType == "PRIMARY_SELECTED") {
                putExtra("COPY_FROM", "IS_COPY_FROM_PRIMARY")
            } else {
                putExtra("COPY_FROM", "IS_COPY_FROM_USB")
            }
        }
        volumeLauncher.launch(intent)
    }


    /**
     * Also called from onComplete, so the toolbar is attached again when the ad callback reports
     * completion.
     */
    private fun setupToolbar() {
        attachToolbar(this, binding.toolbarLayout.toolbar)
    }

    /**
     * Copies or moves selected java.io.File items into a directory on primary storage. When a
     * destination already exists, onConflict is asked unless an earlier answer was marked for all:
     * SKIP_FILE skips and counts the item, RENAME_FILE picks a free name with makeUniqueFile, and
     * any other answer writes over the existing path. After each item, skipped or copied, the
     * processed count goes to ProcessedCountJob on the main thread. The loop returns false on the
     * first failed copy.
     */
    private suspend fun transferFiles(
        list: List<FileManagerModel>,
        targetDir: File, onProgress:(Int)-> Unit,
        onConflict: suspend (File) -> Pair<String, Boolean>
    ): Boolean {
        try {
            var choice = "SKIP_FILE"
            var applyToAll = false
            // Reset at the start of every run, so skippedCount only counts the items skipped in
            // this paste.
            skippedCount = 0
            // Computed once before the loop from the files' byte sizes. Progress is copiedBytes *
            // 100 / totalBytes; for example 3 MiB copied out of 12 MiB reports 25.
            val totalBytes = sumSelectedFileSizes(list)
            var copiedBytes =0L
            var processedCount =0

            for (item in list) {
                // Models without a File are skipped and are not added to processedCount.
                val source = item.file ?: continue
                var dest = File(targetDir, source.name)

                if (dest.exists()) {
                    // Once the user ticks "apply to all", the last answer is reused
                    if (!applyToAll) {
                        val (newChoice, forAll) = onConflict(dest)
                        choice = newChoice
                        applyToAll = forAll
                    }

                    if (choice == "SKIP_FILE") {
                        skippedCount++
                        processedCount++
                        withContext(Dispatchers.Main) { ProcessedCountJob(this@FileManagerActivity, Ref.IntRef().apply { element = processedCount })(this) }
                        continue
                    }

                    if (choice == "RENAME_FILE") {
                        dest = makeUniqueFile(dest)
                    }
                }

                if (source.isDirectory) {
                    if (!dest.exists()) {
                        // A row is added only when mkdirs actually created the folder, and it
                        // carries the source's child count; an existing folder reached through
                        // overwrite gets no new row.
                        if (dest.mkdirs()) {
                            addModel(FileManagerModel(dest, "directory", source.listFiles()?.size?:0))
                        }
                    }
                    // In move mode copyTreeToFile already deletes the copied children as it goes,
                    // which is what lets the emptiness check below succeed.
                    if (!copyTreeToFile(source, dest, totalBytes) { copied ->
                            copiedBytes += copied
                            onProgress((copiedBytes * 100 / totalBytes).toInt())
                        }) return false
                } else {
                    if (!copyFileToFile(source, dest, true) { copied ->
                            copiedBytes += copied
                            onProgress((copiedBytes * 100 / totalBytes).toInt())
                        }) return false
                }

                // In move mode a file is deleted only when the copy's length matches, and a folder
                // only once it is empty; the row leaves the list only if the delete succeeded.
                if (moveMode && source.exists()) {
                    if (source.isDirectory) {
                        if (source.listFiles()?.isEmpty() == true && source.delete()) {
                            removeFileFromList(source)
                        }
                    } else if (source.length() == dest.length() && source.delete()) {
                        removeFileFromList(source)
                    }
                }

                processedCount++
                withContext(Dispatchers.Main) { ProcessedCountJob(this@FileManagerActivity, Ref.IntRef().apply { element = processedCount })(this) }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Every edit runs the adapter's Filter with the trimmed, lowercased query. Locale.ROOT keeps
     * the case mapping independent of the device language.
     */
    private fun setupSearchTextWatcher() {
        binding.edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapter?.filter?.filter(s?.trim().toString().lowercase(Locale.ROOT))
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private suspend fun processFiles(
        items: List<FileManagerModel>,
        targetDir: DocumentFile,
        progressUpdater: (Int) -> Unit,
        onConflict: suspend (DocumentFile) -> Pair<String, Boolean>,
    ): Boolean {
        try {
            var choice = "SKIP_FILE"
            var applyToAll = false
            skippedCount = 0
            var processedCount = 0
            val totalBytes = sumSelectedFileSizes(items)
            var copiedBytes = 0L

            for (item in items) {
                val sourceFile = item.file ?: continue
                var target = targetDir.findFile(sourceFile.name ?: "")
                if (target == null) {
                    target =
                        try {
                            when {
                                sourceFile.isFile ->
                                    targetDir.createFile("*/*", sourceFile.name ?: "New File")
                                else -> targetDir.createDirectory(sourceFile.name ?: "New Folder")
                            }
                        } catch (e: Exception) {
                            // An exception from createFile or createDirectory ends the whole paste
                            // with false. A null result instead leaves target null, so the item is
                            // only counted.
                            return false
                        }
                } else if (target.exists()) {
                    // The last answer is reused while "apply to all" is set
                    if (!applyToAll) {
                        val (selected, forAll) = onConflict(target)
                        choice = selected
                        applyToAll = forAll
                    }
                    if (choice == "SKIP_FILE") {
                        skippedCount++ // count skip
                        processedCount++
                        withContext(Dispatchers.Main) { ProcessedCountJob(this@FileManagerActivity, Ref.IntRef().apply { element = processedCount })(this) }
                        continue
                    }
                    // A choice other than "SKIP_FILE" or "RENAME_FILE" copies
                    // into the existing target. So does a failed rename,
                    // because target is kept when makeUniqueDocument
                    // returns null.
                    if (choice == "RENAME_FILE") {
                        val renamed = makeUniqueDocument(target)
                        if (renamed != null) {
                            target = renamed
                        }
                    }
                }

                // A val copy of the var, so the null check below smart-casts it for the whole
                // block.
                val copyTarget = target
                if (copyTarget != null) {
                    when {
                        sourceFile.isDirectory -> {
                            if (!copyTarget.isDirectory &&
                                    !copyTarget.exists()
                            ) {
                                val dirName = targetDir.name
                                val newDoc =
                                    if (dirName != null) targetDir.createDirectory(dirName)
                                    else null
                                if (newDoc != null) {
                                    sourceFile.listFiles()?.let {
                                        addModel(
                                            FileManagerModel(
                                                newDoc,
                                                "directory",
                                                it.size
                                            )
                                        )
                                    }
                                }
                            } else {
                                // The row for the folder carries the source's raw child count,
                                // which includes hidden entries.
                                sourceFile.listFiles()?.let {
                                    addModel(
                                        FileManagerModel(
                                            copyTarget,
                                            "directory",
                                            it.size
                                        )
                                    )
                                }
                            }
                            if (!copyTreeToDocument(
                                    sourceFile,
                                    copyTarget,
                                    totalBytes
                                ) { size: Long ->
                                    copiedBytes += size
                                    progressUpdater((copiedBytes * 100 / totalBytes).toInt())
                                }
                            )
                                return false
                        }
                        else ->
                            if (!copyFileToDocument(sourceFile, copyTarget, true) { size: Long ->
                                    copiedBytes += size
                                    progressUpdater((copiedBytes * 100 / totalBytes).toInt())
                                }
                            )
                                return false
                    }

                    // After a successful copy the source is deleted in move mode.
                    if (moveMode && sourceFile.exists()) {
                        if (sourceFile.isDirectory) {
                            // A directory is only deleted once it is empty.
                            val children = sourceFile.listFiles()
                            if (children != null && children.isEmpty()) {
                                if (sourceFile.delete()) {
                                    removeFileFromList(sourceFile)
                                }
                            }
                        } else { // It's a file
                            // Compare the size of the original source file with the size of the newly copied
                            // document.
                            if (sourceFile.length() ==
                                    copyTarget.length()
                            ) {
                                if (sourceFile.delete()) {
                                    // Remove from display only if the actual file was deleted
                                    // successfully.
                                    removeFileFromList(sourceFile)
                                }
                            }
                        }
                    }
                }
                // Counted for every item that gets this far, including ones whose target could not
                // be created.
                processedCount++
                withContext(Dispatchers.Main) { ProcessedCountJob(this@FileManagerActivity, Ref.IntRef().apply { element = processedCount })(this) }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Handles a click on the select-all checkbox. By the time the click listener runs, the
     * checkbox has already toggled, so its new state decides between selectAll and clearSelection.
     */
    private fun updateSelection() {
        with(binding) {
            progressBar.visibility = View.VISIBLE
            if (cbSelectAll.isChecked) {
                if (!coroutineScope.isActive) {
                    // A cancelled scope cannot launch anything, so a fresh IO scope with a
                    // SupervisorJob replaces it. With a SupervisorJob, one failing child does not
                    // cancel the others. The same guard appears before every launch in this class.
                    coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                }
                // The adapter call runs in coroutineScope. The selection views are
                // updated and the bar hidden by SelectionStateJob on the main thread.
                coroutineScope.launch {
                    adapter?.selectAll()
                    withContext(Dispatchers.Main, SelectionStateJob(this@FileManagerActivity))
                }
            } else {
                if (!coroutineScope.isActive) {
                    coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                }
                coroutineScope.launch {
                    adapter?.clearSelection()

                    withContext(Dispatchers.Main, SelectionStateJob(this@FileManagerActivity))
                }
            }
        }
    }

    /**
     * Runs when this screen was opened as a copy or move destination and the paste button is
     * tapped. The items come from ResultCodes.items, filled by startCopyToVolume or
     * startMoveToVolume. busy stays true until onTransferFinished or finishOperation, so watcher
     * events are ignored during the whole transfer.
     */
    private fun startPasteOperation() {
        busy = true
        binding.llCopyMoveFooter.visibility = View.GONE

        progressPopup.setTitleAndCount(
            getString(if (copyMode) R.string.copy_title else R.string.move_title),
            ResultCodes.items.size
        )
        progressPopup.show(binding.rlFileManager)

        if (!coroutineScope.isActive) {
            coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        }

        when {
            // Each branch pairs the destination storage (storageType) with the source
            // (copyFromPrimaryKey). A null destination returns without launching anything.
            storageType == "PRIMARY_SELECTED" && copyFromPrimaryKey == "IS_COPY_FROM_PRIMARY" -> {
                val targetDir = currentFile ?: return
                coroutineScope.launch {
                    // A paste of a folder into itself, or into a folder below it, is refused
                    // before any byte is copied.
                    if (isTargetSelected(ResultCodes.items, targetDir)) {
                        withContext(Dispatchers.Main) { ShowTargetSelectedAndRefresh(this@FileManagerActivity) }
                        return@launch
                    }
                    // A paste into the folder the items already live in is also refused.
                    if (isAlreadyInTarget(ResultCodes.items, targetDir)) {
                        withContext(Dispatchers.Main) { ShowAlreadyInTargetAndRefresh(this@FileManagerActivity) }
                        return@launch
                    }
                    // hasEnoughSpace compares the total selected size with the free space and
                    // fails when the two are equal.
                    if (!hasEnoughSpace(ResultCodes.items, targetDir)) {
                        withContext(Dispatchers.Main) { ShowNoSpaceAndRefresh(this@FileManagerActivity) }
                        return@launch
                    }

                    // Progress arrives on the IO thread, so the popup update is posted with
                    // runOnUiThread; existing names are resolved through AwaitFileDecision.
                    val ok = transferFiles(ResultCodes.items, targetDir, { progress ->
                        runOnUiThread { progressPopup.setProgress(progress) }
                    }, { AwaitFileDecision(this@FileManagerActivity, it) }
                    )
                    // FinishTransferTask gets the outcome on the main thread; ok is false after
                    // the first failed item.
                    withContext(Dispatchers.Main) { FinishTransferTask(this@FileManagerActivity, ok) }
                }
                return
            }

            storageType == "SELECTED_USB" && copyFromPrimaryKey == "IS_COPY_FROM_USB" -> {
                val targetDir = currentDocFile ?: return
                coroutineScope.launch {
                    if (isTargetSelected(ResultCodes.items, targetDir)) {
                        withContext(Dispatchers.Main) { ShowTargetSelectedAndRefresh(this@FileManagerActivity) }
                        return@launch
                    }
                    if (isAlreadyInTarget(ResultCodes.items, targetDir)) {
                        withContext(Dispatchers.Main) { ShowAlreadyInTargetAndRefresh(this@FileManagerActivity) }
                        return@launch
                    }
                    if (!hasEnoughSpace(ResultCodes.items, targetDir)) {
                        withContext(Dispatchers.Main) { ShowNoSpaceAndRefresh(this@FileManagerActivity) }
                        return@launch
                    }

                    // The USB-to-USB counterpart of the block above: it runs pasteFiles and
                    // resolves existing names through AwaitDocumentDecision.
                    val ok = pasteFiles(ResultCodes.items, targetDir, { progress ->
                        runOnUiThread { progressPopup.setProgress(progress) }
                    }, { AwaitDocumentDecision(this@FileManagerActivity, it) }
                    )
                    withContext(Dispatchers.Main) { FinishTransferTask(this@FileManagerActivity, ok) }
                }
                return
            }

            // Cross-storage pastes only run the hasEnoughSpace check. The isTargetSelected and
            // isAlreadyInTarget checks are skipped.
            storageType == "SELECTED_USB" && copyFromPrimaryKey == "IS_COPY_FROM_PRIMARY" -> {
                val targetDir = currentDocFile ?: return
                coroutineScope.launch {
                    if (!hasEnoughSpace(ResultCodes.items, targetDir)) {
                        withContext(Dispatchers.Main) { ShowNoSpaceAndRefresh(this@FileManagerActivity) }
                        return@launch
                    }

                    // Primary-to-USB paste: local files are written into documents by
                    // processFiles.
                    val ok = processFiles(ResultCodes.items, targetDir, { progress ->
                        runOnUiThread { progressPopup.setProgress(progress) }
                    }, { AwaitDocumentDecision(this@FileManagerActivity, it) }
                    )
                    withContext(Dispatchers.Main) { FinishTransferTask(this@FileManagerActivity, ok) }
                }
                return
            }

            storageType == "PRIMARY_SELECTED" && copyFromPrimaryKey == "IS_COPY_FROM_USB" -> {
                val targetDir = currentFile ?: return
                coroutineScope.launch {
                    if (!hasEnoughSpace(ResultCodes.items, targetDir)) {
                        withContext(Dispatchers.Main) { ShowNoSpaceAndRefresh(this@FileManagerActivity) }
                        return@launch
                    }

                    // USB-to-primary paste: documents are written into local files by copyFiles.
                    val ok = copyFiles(ResultCodes.items, targetDir, { progress ->
                        runOnUiThread { progressPopup.setProgress(progress) }
                    }, { AwaitFileDecision(this@FileManagerActivity, it) }
                    )
                    withContext(Dispatchers.Main) { FinishTransferTask(this@FileManagerActivity, ok) }
                }
                return
            }
        }
    }

    /**
     * Ends a transfer: resets the progress popup and dialogs, then reloads the list or shows a result message.
     * @param pasteSuccessful Whether the paste was successful.
     * @param pasteStartedOk Whether the list is sorted again and reloaded; when false a message is shown instead.
     */
    internal fun onTransferFinished(pasteSuccessful: Boolean, pasteStartedOk: Boolean) {
        progressPopup.reset()
        hideCancelDialog()
        hideConflictDialog()

        if (pasteSuccessful) {
            if (pasteStartedOk) {
                if (!coroutineScope.isActive) {
                    coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                }
                coroutineScope.launch {
                    // items is sorted off the main thread with the sorter for the storage kind,
                    // and NotifyAdapterCoroutine then refreshes the list on the main thread.
                    if (storageType == "SELECTED_USB") {
                        sortDocumentFiles(items, selectedFilter, selectedFilterOrder)
                    } else {
                        sortFiles(items, selectedFilter, selectedFilterOrder)
                    }
                    withContext(Dispatchers.Main) { NotifyAdapterCoroutine(this@FileManagerActivity)() }
                }
            } else {
                val messageResId = if (copyMode) R.string.copy_done else R.string.move_done
                showToast(getString(messageResId), true)
            }
        }

        forceRefresh = true
        busy = false
        binding.llCopyMoveFooter.visibility = View.GONE

        // Refresh after a short delay when the list is reloaded
        Handler(Looper.getMainLooper()).postDelayed({ finishOperation() }, if (pasteStartedOk) 500L else 0L)
    }

    // Copies the given models into destDir. For a target that already exists, onConflictCallback
    // yields the choice ("SKIP_FILE", "RENAME_FILE" or overwrite) and whether it applies to all.
    private suspend fun copyFiles(
        files: List<FileManagerModel>,
        destDir: File,
        onProgress: (Int) -> Unit,
        onConflictCallback: suspend (File) -> Pair<String, Boolean>
    ): Boolean {
        // Models without a DocumentFile are skipped. Progress is a percentage of
        // sumSelectedDocumentSizes, which walks DocumentFile trees, and the processed count is
        // posted after every item, skipped or copied.
        try {
            var conflictChoice = "SKIP_FILE"
            var applyToAll = false
            skippedCount = 0
            var processedCount = 0

            val totalSize = sumSelectedDocumentSizes(files)

            var processedSize = 0L

            for (fileModel in files) {
                val sourceFile = fileModel.documentFile ?: continue
                var destFile = File(destDir, sourceFile.name.orEmpty())

                if (destFile.exists()) {
                    if (!applyToAll) {
                        val result = onConflictCallback(destFile)
                        conflictChoice = result.first
                        applyToAll = result.second
                    }

                    if (conflictChoice == "SKIP_FILE") {
                        skippedCount++
                        val itemCount = ++processedCount
                        withContext(Dispatchers.Main) {
                            ProcessedCountJob(this@FileManagerActivity, Ref.IntRef().apply { element = itemCount })(this)
                        }
                        continue
                    }

                    if (conflictChoice == "RENAME_FILE") {
                        destFile = makeUniqueFile(destFile)
                    }

                    // Overwrite logic is implicit
                }

                if (sourceFile.isDirectory) {
                    if (!destFile.exists()) {
                        // The folder row is added only when mkdirs created the folder; an existing
                        // folder reached through overwrite gets none.
                        if (destFile.mkdirs()) {
                            addModel(
                                FileManagerModel(
                                    destFile,
                                    "directory", sourceFile.listFiles().size
                                )
                            )
                        }
                    }
                    // In move mode copyDocumentTreeToFile deletes copied documents and empty
                    // folders as it goes, so the top folder can be empty by the time the check
                    // below runs.
                    val success = copyDocumentTreeToFile(sourceFile, destFile, totalSize) { fileProcessedBytes ->
                        processedSize += fileProcessedBytes
                        onProgress((processedSize * 100 / totalSize).toInt())
                    }
                    if (!success) return false
                } else {
                    val success = copyDocumentToFile(sourceFile, destFile, true) { fileProcessedBytes ->
                        processedSize += fileProcessedBytes
                        onProgress((processedSize * 100 / totalSize).toInt())
                    }
                    if (!success) return false
                }
                if (moveMode && sourceFile.exists()) {
                    if (sourceFile.isDirectory) {
                        val sourceFiles = sourceFile.listFiles()
                        if (sourceFiles.isEmpty() && sourceFile.delete()) {
                            removeFileFromList(sourceFile)
                        }
                    } else if (sourceFile.length() == destFile.length() && sourceFile.delete()) {
                        removeFileFromList(sourceFile)
                    }

                }

                val itemCount = ++processedCount
                withContext(Dispatchers.Main) {
                    ProcessedCountJob(this@FileManagerActivity, Ref.IntRef().apply { element = itemCount })(this)
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    private suspend fun pasteFiles(
        list: List<FileManagerModel>,
        targetDir: DocumentFile,
        onProgress: (progress: Int) -> Unit,
        onConflict: suspend (existingFile: DocumentFile) -> Pair<String, Boolean>
    ): Boolean {
        try {
            var action: String = "SKIP_FILE"
            var remember = false
            skippedCount = 0
            val totalSize = sumSelectedDocumentSizes(list)
            var copiedBytes = 0L
            var processedItems = 0
            for (model in list) {
                val child = model.documentFile ?: continue
                var existingFile = targetDir.findFile(child.name ?: "")
                if (existingFile != null) {
                    if (existingFile.exists()) {
                        if (!remember) {
                            val result = onConflict(existingFile)
                            action = result.first
                            remember = result.second
                        }
                        if (action == "SKIP_FILE") {
                            skippedCount++
                            processedItems++
                            withContext(Dispatchers.Main) {
                                ProcessedCountJob(this@FileManagerActivity, Ref.IntRef().apply { element = processedItems })(this)
                            }
                            continue
                        }
                        if (action == "RENAME_FILE") { //Keep with new name
                            // Create uniquely named copy
                            val clone = makeUniqueDocument(existingFile)
                            if (clone != null) existingFile = clone
                        }
                    }
                } else {
                    try {
                        existingFile = if (child.isFile) {
                            targetDir.createFile(child.type ?: "*/*", child.name ?: "New File")
                        } else {
                            targetDir.createDirectory(child.name ?: "New Folder")
                        }
                    } catch (e: Exception) {
                        // An exception while creating the entry aborts the paste. A null result
                        // leaves nothing to copy into, so the item is only counted.
                        return false
                    }
                }
                val destFile = existingFile
                if (destFile != null) {
                    val copyResult = if (child.isDirectory) {
                        if (!destFile.isDirectory && !destFile.exists()) {
                            val createdDir = targetDir.name?.let { targetDir.createDirectory(it) }
                            if (createdDir != null) {
                                addModel(FileManagerModel(createdDir, "directory", child.listFiles().size))
                            }
                        } else {
                            addModel(FileManagerModel(destFile, "directory", child.listFiles().size))
                        }
                        copyDirectoryTree(child, destFile, totalSize) { copied: Long ->
                            copiedBytes += copied
                            onProgress((copiedBytes * 100 / totalSize).toInt())
                        }
                    } else {
                        copyDocumentToDocument(child, destFile, true) { copied: Long ->
                            copiedBytes += copied
                            onProgress((copiedBytes * 100 / totalSize).toInt())
                        }
                    }
                    // The first failed copy ends the whole paste with false, and the later items
                    // are left untouched.
                    if (!copyResult) return false
                    // If MOVE, delete only after successful copy
                    if (moveMode && child.exists()) { // delete the original
                        if (child.isDirectory) {
                            val remaining = child.listFiles()
                            if (remaining != null && remaining.isEmpty() && child.delete()) {
                                removeFileFromList(child)
                            }
                        } else {
                            // existingFile is the document just written, possibly the renamed
                            // clone, so its length is the one compared with the source before
                            // deleting.
                            val copiedFile = existingFile
                            if (copiedFile != null && child.length() == copiedFile.length() && child.delete()) {
                                removeFileFromList(child)
                            }
                        }
                    }
                }
                processedItems++
                withContext(Dispatchers.Main) {
                    ProcessedCountJob(this@FileManagerActivity, Ref.IntRef().apply { element = processedItems })(this)
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Adds bytes to the shared counter and reports copied * 100 / total as a whole percent; for
     * example 750 out of 3000 bytes gives 25. total must not be 0, or the Long division throws.
     */
    private fun reportProgress(
        copied: Ref.LongRef,
        total: Long,
        onProgress: (progress: Int) -> Unit,
        bytes: Long
    ) {
        copied.element += bytes
        onProgress((copied.element * 100 / total).toInt())
    }

    /**
     * Leaves selection mode: it clears the adapter selection, restores the normal toolbar through
     * resetSelectionUi, resets the empty view and redraws every row.
     */
    internal fun resetListView() {
        adapter?.clearSelection()
        resetSelectionUi()
        binding.rvFiles.setEmptyData("", "", 0, false)
        adapter?.notifyDataSetChanged()
    }


    /**
     * Several handlers are companion functions that take the activity explicitly. btnOptions
     * starts the paste, and the copy, move, delete and share handlers only act while their view is
     * at full alpha.
     */
    private fun setClickListeners() {
        binding.ivBack.setOnClickListener { view -> onBackClick(this, view) }
        binding.cbSelectAll.setOnClickListener { view -> onSelectAllClick(this, view) }
        binding.btnCreateFolder.setOnClickListener { view -> onCreateFolderClick(this, view) }
        binding.llSelectionActions.setOnClickListener { view -> onEmptyClick(view) }
        binding.btnCopyTo.setOnClickListener { view -> onCopyToClick(this, view) }
        binding.btnMoveTo.setOnClickListener { view -> onMoveClick(this, view) }
        binding.btnOptions.setOnClickListener { view -> onPasteClick(this, view) }
        binding.btnDelete.setOnClickListener { view -> onDeleteClick(view) }
        binding.ivClose.setOnClickListener { view -> onCloseSearchClick(view) }
        binding.ivSearch.setOnClickListener { view -> onSearchClick(view) }
        binding.renameAction.setOnClickListener { view -> onRenameClick(view) }
        binding.ivMore.setOnClickListener { view -> onMoreClick(view) }
        binding.progressBar.setOnClickListener { view -> noOpClick(view) }
        binding.vwDullView.setOnClickListener { view -> emptyClick(view) }
        binding.detailsAction.setOnClickListener { view -> onDetailsClick(view) }
        binding.shareAction.setOnClickListener { view -> onShareClick(view) }
    }

    // Deletes the item (and its children) while the scope is active and returns the running count of deleted items
    private fun deleteRecursive(
        item: Any?,
        deletedCount: Int,
        totalCount: Int,
        onProgress: (Int) -> Unit,
        isTopLevel: Boolean = true
    ): Int {
        // Cancellation returns the count reached so far, so the caller's tally stays correct for
        // the items already deleted.
        if (!coroutineScope.isActive) return deletedCount
        var deleted = deletedCount

        when (item) {
            is File -> {
                if (item.isDirectory) {
                    // A directory that cannot be listed is left whole: none of its children are
                    // counted, and no delete of the directory itself is attempted.
                    val children = item.listFiles() ?: return deletedCount
                    for (child in children) {
                        if (!coroutineScope.isActive) return deletedCount
                        deleted = deleteRecursive(child, deleted, totalCount, onProgress, false)
                    }
                }

                if (item.exists() && item.delete()) {
                    // Only top-level items bump the popup counter and lose their row; nested
                    // entries only add to deleted.
                    if (isTopLevel) {
                        runOnUiThread { countDeletedItem(this) }
                        removeFileFromList(item)
                    }
                    // The percentage is taken against all items found by countItems. For example,
                    // a folder holding 3 files counts as 4, so each delete moves the bar by 25 and
                    // the folder itself comes last.
                    deleted++
                    val progress = (deleted * 100 / totalCount)
                    onProgress(progress)
                }
            }

            is DocumentFile -> {
                if (item.isDirectory()) {
                    val children = item.listFiles() ?: return deletedCount
                    for (child in children) {
                        if (!coroutineScope.isActive) return deletedCount
                        deleted = deleteRecursive(child, deleted, totalCount, onProgress, false)
                    }
                }

                if (item.exists() && item.delete()) {
                    if (isTopLevel) {
                        runOnUiThread { countDeletedItem(this) }
                        removeFileFromList(item)
                    }
                    deleted++
                    val progress = (deleted * 100 / totalCount)
                    onProgress(progress)
                }
            }
        }

        return deleted
    }

    // Counts the item itself and everything below it
    private fun countItems(item: Any?): Int = when (item) {
        is File -> if (item.isFile) 1 else 1 + (item.listFiles()?.sumOf { countItems(it) } ?: 0)
        is DocumentFile -> if (item.isFile()) 1 else 1 + (item.listFiles()?.sumOf { countItems(it) } ?: 0)
        else -> 0
    }

    /**
     * Opens the shared input dialog, either empty to create a folder or prefilled with the
     * selected item's name to rename it; both cases come back through onSaveDialogResult. Rename
     * reads selectedItems[0], which matches updateViewVisibility only showing the rename action
     * when exactly one item is selected.
     */
    private fun showNameDialog(isRenameMode: Boolean = false) {
        val callback: (String, Dialog, InputDialogBinding) -> Unit = { newName, dialog, dialogBinding ->
            onSaveDialogResult(isRenameMode, newName, dialog, dialogBinding)
        }

        if (isRenameMode) {
            adapter?.let { adapterItem ->
                val isPrimarySelected =
                    storageType == "PRIMARY_SELECTED"
                val isDirectory: Boolean
                val defaultName: String

                if (isPrimarySelected) {
                    val file = adapterItem.selectedItems[0].file
                    isDirectory = file?.isDirectory == true
                    defaultName = file?.name ?: ""
                } else {
                    isDirectory = adapterItem.selectedItems[0].file?.isDirectory == true
                    val documentFile = adapterItem.selectedItems[0].documentFile
                    defaultName = documentFile?.getName() ?: ""
                }

                showInputDialog(callback, true, defaultName, isDirectory)
            }
        } else {
            // Create New Folder mode
            showInputDialog(callback)
        }
    }

    private fun onSaveDialogResult(
        isRenameMode: Boolean,
        newName: String,
        dialog: Dialog,
        dialogBinding: InputDialogBinding
    ) {
        if (isRenameMode)
            renameFile(newName, dialogBinding, dialog)
        else
            createFolder(newName, dialogBinding, dialog)
    }

    /**
     * Validates the new name and renames the single selected item, keeping items, and during a
     * search also the adapter's filtered list, in step. A validation error is written into the
     * dialog's tvError and returns with the dialog still open. Both a successful and a failed
     * rename close the dialog and reset the selection UI.
     */
    private fun renameFile(newName: String, dialogBinding: InputDialogBinding, dialog: Dialog) {
        busy = true
        // Only checked on the primary storage path, after isValidName has passed.
        val forbiddenCharacters = charArrayOf('\\', '/', ':', '*', '?', '\"', '<', '>', '|')
        adapter?.let { adapter ->
            if (storageType == "PRIMARY_SELECTED") {
                val currentFile: File? = adapter.selectedItems[0].file
                val isFolder: String = if (currentFile?.isDirectory == true) "directory" else "file"
                // The new path is built in the open directory, this.currentFile, not the local
                // currentFile, which is the item being renamed.
                var newFile = File(this.currentFile, newName)

                // "." and ".." are refused outright because they name the directory itself and its
                // parent.
                if (!newName.equals(".") && !newName.equals("..")) {
                    if(newFile.exists()) {
                        val fileMessage = if(newFile.isDirectory) R.string.name_taken_by_folder else R.string.name_taken_by_file
                        dialogBinding.tvError.setText(getString(fileMessage))
                        return
                    }

                    if (!isValidName(newName)) {
                        val fileMessage = if(currentFile?.isDirectory == true) R.string.invalid_folder_name else R.string.invalid_file_name
                        dialogBinding.tvError.setText(getString(fileMessage))
                        return
                    }else {
                        for (s in forbiddenCharacters) {
                            if (newName.contains(s)) {
                                val fileMessage = if(currentFile?.isDirectory == true) R.string.folder_name_has_forbidden_chars else R.string.file_name_has_forbidden_chars
                                dialogBinding.tvError.setText(getString(fileMessage))
                                return
                            }
                        }
                    }
                } else {
                    val fileMessage = if(currentFile?.isDirectory == true) R.string.invalid_folder_name else R.string.invalid_file_name
                    dialogBinding.tvError.setText(getString(fileMessage))
                    return
                }

                dialogBinding.tvError.text = ""

                // File.renameTo reports failure by returning false instead of throwing, which
                // leads to the rename_failed toast.
                if (currentFile?.renameTo(newFile) == true) {
                    var message = getString(R.string.rename_success)
                    showToast(message, true)

                    if (!searchActive) {
                        // Outside a search, the old row is replaced by a new model for the new
                        // path and the list is sorted again, so the renamed item moves to its
                        // sorted position.
                        val oldIndex = items.indexOfFirst { it.file == currentFile }
                        if (oldIndex != -1) items.removeAt(oldIndex)
                        items.add(
                            FileManagerModel(newFile, isFolder, newFile.listFiles()?.size ?: 0)
                        )

                        sortFiles(items ,selectedFilter, selectedFilterOrder)

                        adapter.clearSelection()
                        adapter.updateItems(items, true)

                    } else {
                        // During a search, the renamed row stays in the filtered list only if its
                        // new name still contains the query, ignoring case. Otherwise it is
                        // dropped from the adapter's list and kept only in items.
                        if (newFile.name.contains(binding.edtSearch.text ?: "", ignoreCase = true)) {
                            adapter.let { adapterItem ->
                                val oldIndex = items.indexOfFirst { it.file == currentFile }
                                if (oldIndex != -1) {
                                    items.removeAt(oldIndex)
                                    val originalIndex = adapterItem.items.indexOfFirst { it.file == currentFile }
                                    if (originalIndex != -1 && adapterItem.items.isNotEmpty()) {
                                        adapterItem.items.removeAt(originalIndex)
                                    }
                                    adapterItem.items.add(FileManagerModel(newFile, isFolder, newFile.listFiles()?.size ?: 0))

                                    sortFiles(adapterItem.items,selectedFilter, selectedFilterOrder)

                                    items.add(
                                        FileManagerModel(newFile, isFolder, newFile.listFiles()?.size ?: 0)
                                    )

                                    sortFiles(items,selectedFilter, selectedFilterOrder)
                                }
                            }
                        } else {
                            val oldIndex = items.indexOfFirst { it.file == currentFile }
                            if (oldIndex != -1) items.removeAt(oldIndex)

                            val adapterIndex = adapter.let { adapterItem ->
                                adapterItem.items.indexOfFirst { it.file == currentFile }
                            }
                            adapter.let { adapterItem ->
                                if (adapterIndex != -1 && adapterItem.items.isNotEmpty()) {
                                    adapterItem.items.removeAt(adapterIndex)
                                }
                            }

                            items.add(
                                FileManagerModel(newFile, isFolder, newFile.listFiles()?.size ?: 0)
                            )

                            sortFiles(items,selectedFilter, selectedFilterOrder)
                        }
                        RefreshFileListAction(this)
                        adapter.clearSelection()
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    adapter.clearSelection()
                    adapter.notifyDataSetChanged()
                    val error = getString(R.string.rename_failed)
                    showToast(error, true)
                }
                resetSelectionUi()
                dialog.dismiss()
                busy = false
            } else {
                // On USB the existing model is kept and items is only sorted again after
                // DocumentFile.renameTo succeeds.
                var currentFile: DocumentFile? = adapter.selectedItems[0].documentFile
                val existingFile = currentDocFile?.findFile(newName)
                if (existingFile != null) {
                    val fileMessage =
                        if (existingFile.isDirectory()) R.string.name_taken_by_folder else R.string.name_taken_by_file
                    dialogBinding.tvError.setText(getString(fileMessage))
                    return
                } else if (!isValidName(newName)) {
                    val fileMessage =
                        if (currentFile?.isDirectory() == true) R.string.invalid_folder_name else R.string.invalid_file_name
                    dialogBinding.tvError.setText(getString(fileMessage))
                    return
                }

                dialogBinding.tvError.text = ""

                if (currentFile?.renameTo(newName) == true) {
                    val message = getString(R.string.rename_success)
                    showToast(message, true)

                    sortFiles(items, selectedFilter, selectedFilterOrder)

                    adapter.clearSelection()
                    adapter.updateItems(items, true)
                } else {
                    adapter.clearSelection()
                    adapter.notifyDataSetChanged()
                    val error = getString(R.string.rename_failed)
                    showToast(error, true)
                }
                resetSelectionUi()
                dialog.dismiss()
                busy = false
            }
        } ?: run {
            // With no adapter there is nothing to rename, so the dialog just closes and busy is
            // cleared.
            busy = false
            dialog.dismiss()
        }
    }

    // A name is valid when it is not blank and fits the 255-character limit of file systems.
    private fun isValidName(name: String): Boolean = name.isNotBlank() && name.length <= 255

    /**
     * Creates a folder named newName in the open directory: a File on primary storage, or
     * createDirectory on the current USB document. A name that fails isValidName, or matches an
     * existing folder, is reported in the dialog, which stays open. A creation that fails or
     * throws shows a toast and closes the dialog. A new folder is added through addModel with
     * notify, which sorts the list, refreshes it and scrolls to the new row.
     */
    private fun createFolder(newName: String, dialogBinding: InputDialogBinding, dialog: Dialog) {
        busy = true
        var error: String
        var hasError = false // Track if an error occurred

        var folder: FileManagerModel? = null

        if (storageType == "PRIMARY_SELECTED") {
            val newFolder = File(currentFile, newName)
            if (!isValidName(newName)) {
                error = getString(R.string.invalid_folder_name)
                dialogBinding.tvError.setText(error)
                hasError = true
            } else if (newFolder.exists() && newFolder.isDirectory) {
                // Only an existing directory blocks the name here; if a file already has it, mkdir
                // returns false and the failure toast is shown instead.
                error = getString(R.string.folder_already_exists)
                dialogBinding.tvError.setText(error)
                hasError = true
            } else {
                dialogBinding.tvError.text = ""
                try {
                    if (newFolder.mkdir()) {
                        folder = FileManagerModel(newFolder, "directory")
                    } else {
                        error = getString(R.string.create_folder_failed)
                        showToast(error, true)
                    }
                } catch (e: Exception) {
                    error = getString(R.string.create_folder_error)
                    showToast(error, true)
                    e.printStackTrace()
                }
            }
        } else {
            var existingFolder: DocumentFile? = currentDocFile?.findFile(newName)
            if (!isValidName(newName)) {
                error = getString(R.string.invalid_folder_name)
                dialogBinding.tvError.setText(error)
                hasError = true
            } else if (existingFolder != null && existingFolder.isDirectory()) {
                // On USB likewise only an existing directory blocks the name; otherwise
                // createDirectory is tried.
                error = getString(R.string.folder_already_exists)
                dialogBinding.tvError.setText(error)
                hasError = true
            } else {
                dialogBinding.tvError.text = ""
                try {
                    val newFolder: DocumentFile? = currentDocFile?.createDirectory(newName)
                    if (newFolder != null) {
                        folder = FileManagerModel(newFolder, "directory")
                    } else {
                        error = getString(R.string.create_folder_failed)
                        showToast(error, true)
                    }
                } catch (e: Exception) {
                    error = getString(R.string.create_folder_error)
                    showToast(error, true)
                    e.printStackTrace()
                }
            }
        }

        // Update the UI once the folder was created
        if (folder != null) {
            addModel(folder, true)
            error = getString(R.string.folder_created)
            showToast(error, true)

            // Show the search icon again if it is hidden
            if (binding.ivSearch.visibility != View.VISIBLE) {
                adapter?.let { adapterItem ->
                    if (!adapterItem.isSelectionMode && !copyMode && !moveMode) {
                        binding.ivSearch.visibility =
                            View.VISIBLE
                    }
                    binding.ivMore.visibility = View.VISIBLE
                    binding.btnCreateFolder.visibility = View.GONE
                }
            }
            dialog.dismiss()
        } else if (!hasError) {
            // The name passed the checks but creating the folder failed: close the dialog
            dialog.dismiss()
        }
        // If hasError is true, the dialog remains open to show the error message.
        busy = false
    }


    // Mirrors changes inside the watched directory into the list.
    private fun onFileEvent(event: Int, path: File) {
        // Events are ignored while this screen copies, moves or otherwise changes files itself.
        if (copyMode || moveMode || busy) return
        val parentPath = path.parentFile?.absolutePath
        // Only direct children of the open directory matter; events for deeper paths are dropped.
        if (parentPath != (currentFile?.absolutePath ?: "")) return
        when (event) {
            // FileObserver reports events on its own background thread, so the list changes are
            // posted to the UI thread.
            FileObserver.MOVED_TO, FileObserver.CREATE -> synchronized(this) { runOnUiThread { onFileCreated(path) } }
            FileObserver.MOVED_FROM, FileObserver.DELETE, FileObserver.DELETE_SELF -> synchronized(this) { runOnUiThread { onFileDeleted(path) } }
        }
    }

    private fun onFileCreated(file: File?) {
        // An entry the list already holds, such as one this screen made itself, changes nothing.
        if (items.any { it.file == file }) return
        // An outside change ends selection mode and the search first, and only then is the row
        // added.
        if (adapter != null) {
            if (adapter!!.isSelectionMode) {
                resetListView()
            }
            if (binding.llSearchView.isVisible) {
                exitSearchMode()
            }
        }
        if (file != null) {
            // addModel with notify sorts the list, refreshes the adapter and scrolls to the new
            // row.
            addModel(FileManagerModel(file, if (file.isDirectory) "directory" else "file", -1), true)
        }
    }

    private fun onFileDeleted(file: File?) {
        // Likewise an entry the list no longer holds, such as one this screen deleted or renamed.
        if (items.none { it.file == file }) return
        if (adapter != null) {
            if (adapter!!.isSelectionMode) {
                resetListView()
            }
            if (binding.llSearchView.isVisible) {
                exitSearchMode()
            }
        }
        removeFileFromList(file!!)
        // Once the last entry is gone, the selection views are hidden and the empty view shows the
        // no-file message.
        if (items.isEmpty()) {
            binding.llSelectionActions.visibility = View.GONE
            binding.llToolbarActions.visibility = View.VISIBLE
            binding.llSelectionToolbar.visibility = View.GONE
            binding.rvFiles.setEmptyData(getString(R.string.no_file_or_folder), "", R.drawable.no_data_found, false)
        }
    }

    internal fun dismissProgressPopup() {
        progressPopup.reset()
    }

    /**
     * Full alpha marks the delete action as enabled; a tap at any other alpha is ignored.
     */
    private fun onDeleteClick(view: View) {
        if (view.alpha == 1f) confirmDelete()
    }

    /**
     * busy is set before the dialog appears, so watcher events are ignored while the user decides
     * and during the delete itself.
     */
    private fun confirmDelete() {
        busy = true
        showDeleteConfirm(this@FileManagerActivity, getSelectionSummary(), positiveAction = { deleteSelectedItems() })
    }

    /**
     * The popup's count is the number of selected items, matching deleteRecursive, which bumps the
     * counter once for each deleted top-level item. The work runs as FileOperationJob in
     * coroutineScope with the adapter holding the selection.
     */
    private fun deleteSelectedItems() {
        progressPopup.setTitleAndCount(getString(R.string.select_item_process), adapter?.selectedItems?.size ?: 0)
        progressPopup.show(binding.rlFileManager)
        adapter?.let { selectionAdapter ->
            if (!coroutineScope.isActive) {
                coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            }
            coroutineScope.launch(block = FileOperationJob(this@FileManagerActivity, selectionAdapter))
        }
    }

    private fun setupRecyclerAdapter() {
        // The adapter shares the same items list the listing fills. It is also told whether rows
        // are File based and whether copy or move mode is on.
        adapter = FileManagerAdapter(storageType == "PRIMARY_SELECTED", items, this, this@FileManagerActivity, moveMode || copyMode)
        binding.rvFiles.setEmptyView(binding.llEmptyView)
        binding.rvFiles.setEmptyData("", "", true)
        binding.rvFiles.setAdapter(adapter)
    }

    internal fun resetToolbarAlpha() {
        binding.btnDelete.alpha = 1f
        binding.shareAction.alpha = 1f
        binding.cbSelectAll.alpha = 1f
    }

    private fun onCloseSearchClick(v: View) = exitSearchMode()

    private fun onSearchClick(view: View) = prepareSearchInput()

    private fun onDetailsClick(view: View) = loadSelectedFileInfo()

    private fun onMoreClick(v: View) = showMoreMenu()

    /**
     * Title for the cancel dialog that a back press shows during a running transfer.
     */
    private fun getTitleForState(): String {
        return when {
            copyMode -> getString(R.string.copy_)
            moveMode -> getString(R.string.move_)
            else -> getString(R.string.file_manager)
        }
    }

    private fun onShareClick(view: View) {
        if (view.alpha == 1f) shareSelectedFiles()
    }

    /**
     * Any storageType other than SELECTED_USB uses the File directory; a null directory does
     * nothing.
     */
    internal fun reloadCurrentDirectory() {
        if (storageType == "SELECTED_USB") {
            val documentDirectory = currentDocFile
            if (documentDirectory != null) {
                reloadFiles(documentDirectory)
            }
        } else {
            val directory = currentFile
            if (directory != null) {
                reloadFiles(directory)
            }
        }
    }

    /**
     * Picks the delete confirmation text from the number of selected files and folders.
     */
    private fun getSelectionSummary(): String {
        val selectionAdapter = adapter ?: return ""

        var selectedFileCount = 0
        for (item in selectionAdapter.selectedItems) {
            if (!item.isDirectory) {
                selectedFileCount++
            }
        }

        var selectedDirectoryCount = 0
        for (item in selectionAdapter.selectedItems) {
            if (item.isDirectory) {
                selectedDirectoryCount++
            }
        }

        // The mixed cases are tested before the single-kind ones, so the order matters. For
        // example, 2 files and 1 folder match the third case and give selected_files_one_folder,
        // and an empty selection falls through to the generic text.
        return when {
            selectedFileCount == 1 && selectedDirectoryCount == 1 -> getString(R.string.selected_one_file_one_folder)
            selectedFileCount == 1 && selectedDirectoryCount > 1 -> getString(R.string.selected_one_file_folders)
            selectedFileCount > 1 && selectedDirectoryCount == 1 -> getString(R.string.selected_files_one_folder)
            selectedFileCount > 0 && selectedDirectoryCount > 0 -> getString(R.string.selected_files_folders)
            selectedFileCount == 1 -> getString(R.string.selected_one_file)
            selectedFileCount > 0 -> getString(R.string.selected_files)
            selectedDirectoryCount == 1 -> getString(R.string.selected_one_folder)
            selectedDirectoryCount > 0 -> getString(R.string.selected_folders)
            else -> getString(R.string.selected_files_folders)
        }
    }

    private fun noOpClick(view: View) {}

    private fun emptyClick(view: View) {}

    private fun onRenameClick(view: View) = showNameDialog(true)

    /**
     * Watches customPath, the path from the intent, rather than whatever folder is open later.
     * onFileEvent then filters events by the path of currentFile.
     */
    private fun startWatchingDirectory() {
        if (storageType != "PRIMARY_SELECTED" || copyMode || moveMode) return
        directoryWatcher = DirectoryWatcher(customPath) { event, path -> onFileEvent(event, path) }
        directoryWatcher?.startWatching()
    }

    /**
     * Appends under a lock on items, because the copy loops call this from IO threads. With
     * notify, the list is sorted again and the new row's position is handed to onModelAdded on the
     * UI thread; without it, the adapter is not told.
     */
    private fun addModel(model: FileManagerModel, notify: Boolean = false) {
        synchronized(items) {
            items.add(model)
            if (notify) {
                if (storageType == "SELECTED_USB") {
                    sortDocumentFiles(items, selectedFilter, selectedFilterOrder)
                } else {
                    sortFiles(items, selectedFilter, selectedFilterOrder)
                }
                val position = items.indexOf(model)
                if (position != -1) {
                    runOnUiThread { onModelAdded(position) }
                }
            }
        }
    }

    private fun onModelAdded(position: Int) {
        adapter?.updateItems(items, true)
        // The scroll is posted so it runs after the RecyclerView has processed the updated items.
        binding.rvFiles.post { scrollToPosition(position) }
    }

    /**
     * The flag is shared with the scroll listener, so the highlight fires only once: immediately
     * if the row is already bound, otherwise when scrolling comes to rest on it.
     */
    private fun scrollToPosition(position: Int) {
        val flag = Ref.BooleanRef()
        flag.element = true
        val recyclerFiles = binding.rvFiles
        recyclerFiles.addOnScrollListener(ScrollPositionListener(position, flag, this@FileManagerActivity))

        val viewHolder: RecyclerView.ViewHolder? = recyclerFiles.findViewHolderForAdapterPosition(position)
        if (viewHolder != null && flag.element) {
            flag.element = false
            handleViewHolder(viewHolder)
        }
        recyclerFiles.smoothScrollToPosition(position)
    }

    // Flashes the row's ripple, then puts the plain item background back.
    internal fun handleViewHolder(holder: RecyclerView.ViewHolder) {
        highlightRipple(holder)
        // The plain background is restored 600 ms later, after highlightRipple has released the
        // pressed state at 300 ms.
        holder.itemView.postDelayed({ resetRippleBackground(holder.itemView.background, holder, this) }, 600)
    }

    /**
     * Highlights the row at position once scrolling stops, unless that already happened; pending
     * is the same flag that scrollToPosition checks.
     */
    class ScrollPositionListener(
        private val position: Int,
        private val pending: Ref.BooleanRef,
        private val activity: FileManagerActivity
    ) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE && pending.element) {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                if (viewHolder != null) {
                    pending.element = false
                    activity.handleViewHolder(viewHolder)
                }
            }
        }
    }

    /**
     * Returns the free space of the USB volume matched by usbUid. From Android R on, the volume's
     * directory gives the mount path; before that, getVolumePath is used. If StatFs throws,
     * getAvailableBytes is asked instead. An unknown volume or a missing path reports 0, which
     * makes hasEnoughSpace fail.
     */
    private fun getVolumeFreeBytes(): Long {
        val volume = findVolumeByUuid(this, usbUid) ?: return 0L
        val volumePath: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volume.directory?.absolutePath
        } else {
            getVolumePath(volume)
        }
        return if (volumePath != null) {
            try {
                val statFs = StatFs(volumePath)
                statFs.availableBlocksLong * statFs.blockSizeLong
            } catch (e: Exception) {
                getAvailableBytes(this, volume.uuid ?: "")
            }
        } else {
            0L
        }
    }

    /**
     * Free bytes = available blocks × block size; for example 1,000 blocks of 4,096 bytes give
     * 4,096,000.
     */
    private fun getFreeBytes(file: File): Long {
        val statFs = StatFs(file.path)
        return statFs.availableBlocksLong * statFs.blockSizeLong
    }

    /**
     * Before Android O no lookup is done and null is returned; volumes without a uuid never match.
     */
    private fun findVolumeByUuid(context: Context, uuid: String?): StorageVolume? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val storageVolumes = storageManager.storageVolumes
            for (volume in storageVolumes) {
                if (volume.uuid != null && volume.uuid == uuid) {
                    return volume
                }
            }
        }
        return null
    }

    // Appends "(n)" to the name until no sibling with that name exists.
    private fun makeUniqueDocument(documentFile: DocumentFile): DocumentFile? {
        val parent = documentFile.parentFile ?: return null
        var uniqueName = documentFile.name ?: return null
        val isDirectory = documentFile.isDirectory
        // The name is split at the last dot. For example, report.pdf, with report.pdf and
        // report(1).pdf already present, becomes report(2).pdf.
        val substringBeforeLast = documentFile.name?.substringBeforeLast(".") ?: ""
        val substringAfterLast = documentFile.name?.substringAfterLast(".", "") ?: ""
        var count = 1
        while (parent.findFile(uniqueName) != null) {
            uniqueName = if (isDirectory) "$substringBeforeLast($count)" else "$substringBeforeLast($count).$substringAfterLast"
            count++
        }
        // The sibling is created right away, so the caller writes into a new empty document. A
        // null result from createFile or createDirectory makes the callers keep the existing
        // target.
        return if (isDirectory) parent.createDirectory(uniqueName) else parent.createFile(documentFile.type ?: "", uniqueName)
    }

    /**
     * Returns a free path next to source without creating it. Directories get (n) after the whole
     * name and files get it before the extension; for example photo.jpg becomes photo(1).jpg, or
     * photo(2).jpg if that also exists. The caller creates the file or folder when it copies.
     */
    private fun makeUniqueFile(source: File): File {
        var unique = source
        if (source.isDirectory) {
            val name = source.name
            var count = 1
            while (unique.exists()) {
                val newName = "$name($count)"
                unique = File(source.parent, newName)
                count++
            }
            return unique
        } else {
            val base = source.nameWithoutExtension
            val ext = source.extension
            var count = 1
            while (unique.exists()) {
                val newName = "$base($count).$ext"
                unique = File(source.parent, newName)
                count++
            }
            return unique
        }
    }

    /**
     * Deletes the given models recursively and reports progress as a percentage of countItems over
     * all of them. The work runs synchronously inside suspendCoroutine. It resumes with true when
     * it is done, or once the deleted count reaches the total; it resumes with false when the
     * scope was cancelled between models or an exception was thrown.
     */
    internal suspend fun deleteFilesSuspend(files: List<FileManagerModel>, onProgress: (Int) -> Unit): Boolean = suspendCoroutine { continuation ->
        val totalItems = files.sumOf { model ->
            val item: Any? = if (storageType == "PRIMARY_SELECTED") model.file else model.documentFile
            // The item counted is a File on primary storage and a DocumentFile otherwise, matching
            // the branches below.
            if (item != null) countItems(item) else 0
        }
        try {
            if (storageType == "PRIMARY_SELECTED") {
                var processed = 0
                for (model in files) {
                    if (!coroutineScope.isActive) {
                        continuation.resume(false)
                        return@suspendCoroutine
                    }
                    val file = model.file
                    if (file != null) {
                        processed = deleteRecursive(file, processed, totalItems, onProgress)
                        // Reaching totalItems means everything was deleted, so the remaining
                        // models are not visited.
                        if (processed == totalItems) {
                            continuation.resume(true)
                            return@suspendCoroutine
                        }
                    }
                }
            } else {
                var processed = 0
                for (model in files) {
                    if (!coroutineScope.isActive) {
                        continuation.resume(false)
                        return@suspendCoroutine
                    }
                    val documentFile = model.documentFile
                    if (documentFile != null) {
                        processed = deleteRecursive(documentFile, processed, totalItems, onProgress)
                        if (processed == totalItems) {
                            break
                        }
                    }
                }
            }
            continuation.resume(true)
        } catch (e: Exception) {
            continuation.resume(false)
        }
    }

    private fun removeFileFromList(file: Any) {
        // The list backs the adapter: it changes on the main thread, and the adapter is told at once.
        runOnUiThread {
            val fileAdapter = adapter
            if (fileAdapter != null) {
                // File rows match on file and document rows on documentFile; any other type is
                // ignored.
                val index = when (file) {
                    is File -> items.indexOfFirst { it.file == file }
                    is DocumentFile -> items.indexOfFirst { it.documentFile == file }
                    else -> -1
                }
                if (index != -1) {
                    items.removeAt(index)
                    val adapterIndex = when (file) {
                        is File -> fileAdapter.items.indexOfFirst { it.file == file }
                        is DocumentFile -> fileAdapter.items.indexOfFirst { it.documentFile == file }
                        else -> -1
                    }
                    // adapter.items can differ from items while a filter is applied, so the row is
                    // looked up there separately and may be absent.
                    if (adapterIndex != -1 && fileAdapter.items.isNotEmpty()) {
                        fileAdapter.items.removeAt(adapterIndex)
                    }
                    fileAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun savePreference(key: String, value: String) {
        AppPref.getInstance().setValue(key, value)
    }


    /**
     * Returns to the launching screen with FINISH_SCREEN and the detachVolume flag, cancelling
     * running work first. FINISH_SCREEN is the same extra that handleActivityResult checks.
     */
    private fun finishWithResult() {
        val resultIntent = Intent()
        resultIntent.putExtra("FINISH_SCREEN", true)
        resultIntent.putExtra("DETACH_VOLUME", detachVolume)
        setResult(Activity.RESULT_OK, resultIntent)
        if (coroutineScope.isActive) {
            coroutineScope.cancel()
        }
        finish()
    }

    // Shows a prompt for the given item on the UI thread and suspends until the user answers.
    internal suspend fun awaitUserDecision(item: Any?): Pair<String, Boolean> = suspendCancellableCoroutine { continuation ->
        runOnUiThread(ConflictDialogRunnable(item, this, DialogResultHandler(continuation)))
    }

    /**
     * Shares the selected entries with ACTION_SEND_MULTIPLE through a chooser. Primary files are
     * exposed through the app's FileProvider authority, while documents already have content URIs;
     * the read grant flag lets the receiving app open them.
     */
    private fun shareSelectedFiles() {
        val fileUris = arrayListOf<Uri>()

        if (storageType == "PRIMARY_SELECTED") {
            adapter?.selectedItems?.forEach { fileModel ->
                fileModel.file?.let { file ->
                    val uri = FileProvider.getUriForFile(this, "com.sm.otgchecker.provider", file)
                    fileUris.add(uri)
                }
            }
        } else {
            adapter?.selectedItems?.forEach { fileModel ->
                fileModel.documentFile?.let { docFile ->
                    fileUris.add(docFile.uri)
                }
            }
        }
        if (fileUris.isNotEmpty()) {
            try {
                // Set before launching, so onResume knows the return comes from the share target.
                openedOtherApp = true
                val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "*/*"
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
                }
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        "Share"
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
                val msg = getString(R.string.somethingWentWrong)
                showToast(msg, true)
            }
        } else {
            val msg = getString(R.string.noFileSelected)
            showToast(msg, true)
        }
    }

    /**
     * Recursive byte total of documents, in which a folder contributes only the sum of its
     * contents. For example, a folder with files of 10 and 20 bytes, plus a 5-byte file, gives 35.
     */
    private fun sizeOf(files: List<DocumentFile>): Long {
        var total = 0L
        for (i in files.indices) {
            val doc = files[i]
            val size = if (doc.isDirectory()) {
                val childFiles = doc.listFiles()
                sizeOf(childFiles.asList())
            } else {
                doc.length()
            }
            total += size
        }
        return total
    }

    /**
     * Restores the normal toolbar after selection ends. The search and more icons come back unless
     * the search bar is INVISIBLE, which is the state enterSearchMode leaves it in.
     */
    internal fun resetSelectionUi() {
        binding.cbSelectAll.isChecked = false
        binding.llSelectionActions.visibility = View.GONE
        binding.llSelectionToolbar.visibility = View.GONE
        binding.llSelectionToolbar.visibility = View.GONE

        if (binding.llSearchView.visibility != View.INVISIBLE) {
            binding.ivMore.visibility = View.VISIBLE
            binding.ivSearch.visibility = View.VISIBLE
        }
        binding.tvSelectedCount.text = getString(R.string.selectedCount, 0)
        binding.tvSelectedCount.visibility = View.GONE
        binding.tvTitle.visibility = View.VISIBLE
        binding.ivBack.setImageResource(R.drawable.icBack)
    }


    // Cuts the base name so that name, "...." and extension fit into maxLength.
    internal fun shortenFileName(name: String, maxLength: Int): String {
        var shortened = name
        if (shortened.length > maxLength) {
            val ext = shortened.substringAfterLast(".", "")
            val nameWithoutExt = shortened.substringBeforeLast(".")
            // When the extension leaves no room, or the base name already fits, the name is
            // returned unchanged. For example, holiday_pictures_final.jpeg with maxLength 20 gives
            // availableLen 13 and the result holiday_pictu....jpeg.
            val availableLen = maxLength - ext.length - 3
            if (availableLen > 0 && nameWithoutExt.length > availableLen) {
                val prefix = nameWithoutExt.take(availableLen)
                shortened = "$prefix....$ext"
            }
        }
        return shortened
    }

    /**
     * Recursive byte total of Files; a directory whose listFiles returns null is skipped and adds
     * nothing.
     */
    private fun sumFileSizes(files: List<File>): Long {
        var total = 0L
        for (f in files) {
            val isDir = f.isDirectory
            val size = if (isDir) {
                val children = f.listFiles() ?: continue
                val childList = children.asList()
                sumFileSizes(childList)
            } else {
                f.length()
            }
            total += size
        }
        return total
    }

    /**
     * Puts the full list back into the adapter, clears the query and closes the search bar. In an
     * empty folder the empty view is shown instead of the search and more icons. searchActive is
     * cleared as well.
     */
    private fun exitSearchMode() {
        adapter?.updateItems(items, true)
        binding.tvTitle.visibility = View.VISIBLE
        binding.llSearchView.visibility = View.GONE
        binding.edtSearch.text?.clear()
        hideKeyboard(binding.edtSearch)

        if (items.isNotEmpty()) {
            binding.ivSearch.visibility = View.VISIBLE
            binding.ivMore.visibility = View.VISIBLE
        } else {
            binding.rvFiles.setEmptyData(getString(R.string.noFilesFound), "", R.drawable.icNoData, false)
            binding.llEmptyView.visibility = View.VISIBLE
        }
        binding.llListOptions.visibility = View.VISIBLE
        searchActive = false
    }

    /**
     * Gathers the name, path, date, size and, for folders, the child counts of the single selected
     * item in coroutineScope, then hands them to ShowResultCoroutine. An item that no longer
     * exists keeps the default values.
     */
    private fun loadSelectedFileInfo() {
        val currentAdapter = adapter ?: return
        if (currentAdapter.selectedItems.size != 1) return


        binding.progressBar.visibility = View.VISIBLE

        if (!coroutineScope.isActive) {
            coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        }

        coroutineScope.launch {
            var name = ""
            var path = ""
            var date = ""
            var size = ""
            var isDir = false
            var filesCount = 0 to 0

            if (storageType == "PRIMARY_SELECTED") {
                val file = currentAdapter.selectedItems[0].file
                if (file != null && file.exists()) {
                    name = file.getName()
                    path = file.absolutePath
                    date = formatDateOrTime(file.lastModified())
                    if (file.isDirectory) {
                        isDir = true
                        val files = file.listFiles()
                        // countFiles and countEntries look only at direct children and return a
                        // pair like the 0 to 0 default; the size is the recursive byte total.
                        filesCount = countFiles(files)
                        val totalSize = files?.let { sumFileSizes(it.asList()) } ?: 0L
                        size = formatSize(totalSize, bytesToUnits(bytes = totalSize))
                    } else {
                        size = formatSize(file.length(), bytesToUnits(file.length()))
                    }
                }
            } else {
                val documentFile = currentAdapter.selectedItems[0].documentFile
                if (documentFile != null && documentFile.exists()) {
                    name = documentFile.name ?: ""

                    // The document's URI path is passed through formatPath for display instead of
                    // being shown raw.
                    path = documentFile.uri.path?.let { formatPath(it) } ?: ""
                    date = formatDateOrTime(documentFile.lastModified())

                    if (documentFile.isDirectory()) {
                        isDir = true
                        val files = documentFile.listFiles()
                        filesCount = countEntries(files)
                        val totalSize = sizeOf(files.asList())
                        size = formatSize(totalSize, bytesToUnits(bytes = totalSize))
                    } else {
                        size = formatSize(documentFile.length(), bytesToUnits(documentFile.length()))
                    }
                }
            }
            // ShowResultCoroutine touches views, so it must run on the main thread.
            withContext(Dispatchers.Main) {
                val refs = listOf(name, path, date, filesCount, size).map { Ref.ObjectRef<Any>().apply { element = it } }
                ShowResultCoroutine(this@FileManagerActivity, refs[0], refs[1], refs[2], refs[3], refs[4], Ref.BooleanRef().apply { element = isDir })()
            }
        }
    }

    /**
     * Total bytes of the selected File models, recursing into folders. Models without a File, and
     * folders that cannot be listed, add nothing.
     */
    private fun sumSelectedFileSizes(items: List<FileManagerModel>): Long {
        var total = 0L
        for (model in items) {
            val file = model.file ?: continue
            val size = if (file.isDirectory) {
                val children = file.listFiles() ?: continue
                sumFileSizes(children.asList())
            } else {
                file.length()
            }
            total += size
        }
        return total
    }

    /**
     * Used when a selection starts during a search. The search bar becomes INVISIBLE rather than
     * GONE, which resetSelectionUi checks, and restoreSearchView later uses searchActive to bring
     * the search bar back.
     */
    private fun enterSearchMode() {
        searchActive = true
        binding.tvTitle.visibility = View.INVISIBLE
        binding.llSearchView.visibility = View.INVISIBLE
        hideKeyboard(binding.edtSearch)
        binding.llListOptions.visibility = View.GONE
    }

    /**
     * The popup receives the current sort key and order, and every choice comes back through
     * handleFilterAction.
     */
    private fun showMoreMenu() {
        showSortPopup(
            anchor = binding.ivMore,
            key = selectedFilter,
            order = selectedFilterOrder,
            onCallBack = ::handleFilterAction
        )
    }

    /**
     * Total bytes of the selected DocumentFile models, using sizeOf for folders; models without a
     * document add nothing.
     */
    private fun sumSelectedDocumentSizes(items: List<FileManagerModel>): Long {
        var total = 0L
        for (model in items) {
            val doc = model.documentFile ?: continue
            val size = if (doc.isDirectory()) {
                val children = doc.listFiles()
                sizeOf(children.asList())
            } else {
                doc.length()
            }
            total += size
        }
        return total
    }

    /**
     * Checks whether the destination lies inside one of the selected items. This only applies when
     * the open storage matches the copy source. targetDir must then be a File or a DocumentFile
     * respectively, or the cast throws.
     */
    private fun isTargetSelected(selection: List<FileManagerModel>, targetDir: Any?): Boolean {
        if (storageType == "PRIMARY_SELECTED" && copyFromPrimaryKey == "IS_COPY_FROM_PRIMARY") {
            return selection.any { model ->
                val srcFile = model.file ?: return@any false
                isWithin(srcFile, targetDir as File)
            }

        } else if (storageType == "SELECTED_USB" && copyFromPrimaryKey == "IS_COPY_FROM_USB") {
            return selection.any { model ->
                val srcDoc = model.documentFile ?: return@any false
                srcDoc.isPathWithin(targetDir as DocumentFile)
            }
        }
        return false
    }

    // True when other's path equals this path or lies below it.
    private fun DocumentFile.isPathWithin(other: DocumentFile): Boolean {
        val parentPath = this.uri.path ?: return false
        val childPath = other.uri.path ?: return false
        if (!childPath.startsWith(parentPath)) return false
        if (childPath.length > parentPath.length) {
            // The separator check stops a sibling with a longer name from matching, for example
            // /usb/Photos2 against /usb/Photos.
            return childPath[parentPath.length] == File.separatorChar
        }
        return true
    }

    /**
     * Common end of a transfer, whether it finished or was cancelled. It stops all work in
     * coroutineScope, clears the popup and install dialog, and leaves selection mode. In copy or
     * move mode the screen finishes with a result before the toast is shown.
     */
    private fun finishOperation() {
        coroutineScope.cancel()
        progressPopup.reset()
        hideInstallDialog()
        adapter?.let { if (it.isSelectionMode) resetListView() }
        val msg = if (copyMode) getString(R.string.copiedSuccessfully) else if (moveMode) {
            getString(R.string.movedSuccessfully)
        } else {
            getString(R.string.operationCompleted)
        }
        if (copyMode || moveMode) finishWithResult()
        busy = false
        showToast(msg, true)
    }

    /**
     * True when any selected item's parent is the destination, comparing absolute paths for Files
     * and URI paths for documents. Like isTargetSelected, it only applies when source and
     * destination are the same storage kind, and the cast throws for the wrong target type.
     */
    private fun isAlreadyInTarget(selection: List<FileManagerModel>, targetDir: Any?): Boolean {
        if (storageType == "PRIMARY_SELECTED" && copyFromPrimaryKey == "IS_COPY_FROM_PRIMARY") {
            return selection.any { model ->
                val srcFile = model.file ?: return@any false
                val srcParent = srcFile.parentFile?.absolutePath
                srcParent == (targetDir as File).absolutePath
            }

        } else if (storageType == "SELECTED_USB" && copyFromPrimaryKey == "IS_COPY_FROM_USB") {
            return selection.any { model ->
                val srcDoc = model.documentFile ?: return@any false
                val srcParent = srcDoc.parentFile?.uri?.path
                srcParent == (targetDir as DocumentFile).uri.path
            }
        }
        return false
    }


    /**
     * Opens the search bar with the keyboard and sets the no-results text for the empty view;
     * searchActive stays false until a selection starts.
     */
    private fun prepareSearchInput() {
        binding.rvFiles.setEmptyData(getString(R.string.noSearchResults), "", R.drawable.icNoData, false, false)
        binding.tvTitle.visibility = View.GONE
        binding.edtSearch.requestFocus()
        showKeyboard(binding.edtSearch)
        searchActive = false
        binding.llSearchView.visibility = View.VISIBLE

        binding.ivMore.visibility = View.GONE
        binding.ivSearch.visibility = View.GONE
        binding.llListOptions.visibility = View.GONE
    }

    /**
     * Checks the type in a fixed order (audio, video, document, APK, archive, image) and opens the
     * file through FileTypeHandler. An APK first asks for confirmation in the install dialog.
     * openedOtherApp is set up front and cleared only when no type matches.
     */
    private fun openFileByType(file: Any?) {
        openedOtherApp = true

        when {
            FileTypeHandler().isAudio(file) -> {
                FileTypeHandler().openAudio(this, file)
            }

            FileTypeHandler().isVideo(file) -> {
                FileTypeHandler().openVideo(this, file)
            }

            FileTypeHandler().isDocument(file) -> {
                FileTypeHandler().openDocument(this, file)
            }

            FileTypeHandler().isApk(file) -> {
                showInstallDialog(
                    context = this,
                    onAccept = { FileTypeHandler().installApk(this, file) }
                )

            }

            FileTypeHandler().isArchive(file) -> {
                FileTypeHandler().openArchive(this, file)
            }

            FileTypeHandler().isImage(file) -> {
                FileTypeHandler().openImage(this, file)
            }
            else -> {
                openedOtherApp = false
                val msg = getString(R.string.cannotOpenFile)
                showToast(msg, true)
            }
        }
    }

    /**
     * Required bytes are counted with the sizer for the source kind. Free bytes come from the
     * target directory on primary storage, or from the USB volume otherwise. The comparison is
     * strict, so a paste that would exactly fill the free space is refused.
     */
    private fun hasEnoughSpace(selection: List<FileManagerModel>, targetDir: Any?): Boolean {
        val requiredBytes = if (copyFromPrimaryKey == "IS_COPY_FROM_PRIMARY") {
            sumSelectedFileSizes(selection)
        } else {
            sumSelectedDocumentSizes(selection)
        }

        val freeBytes = if (storageType == "PRIMARY_SELECTED") {
            getFreeBytes(targetDir as File)
        } else {
            getVolumeFreeBytes()
        }
        return requiredBytes < freeBytes
    }

    private fun resortItems() {
        if (items.isNotEmpty()) {
            binding.progressBar.visibility = View.VISIBLE
            // Any earlier sort is cancelled so only the latest one updates the list.
            sortJob?.cancel()
            // A new Mutex is made on every call, so it can only order work inside this one
            // SortItemsCoroutine and is not shared with earlier sorts.
            val mutex = Mutex()
            if (!coroutineScope.isActive) {
                coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            }

            sortJob = coroutineScope.launch {
                SortItemsCoroutine(mutex, this@FileManagerActivity)()
            }
        }
    }


    /**
     * canonicalPath resolves symlinks and "..", so two spellings of the same folder compare equal.
     * An IOException while resolving is treated as not inside.
     */
    private fun isWithin(parent: File, child: File): Boolean {
        return try {
            val parentPath = parent.canonicalPath
            val childPath = child.canonicalPath
            // The separator test keeps /a/bc from counting as inside /a/b, while an identical path
            // does count.
            childPath.startsWith(parentPath) &&
                    (childPath.length == parentPath.length || childPath[parentPath.length] == File.separatorChar)
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Recursive File-to-File copy that transferFiles uses for folders. Children are copied to
     * matching paths under target, and a folder that cannot be listed counts as done. In move mode
     * each copied file with a matching length is deleted, and each folder is deleted once empty,
     * so a fully moved folder disappears bottom-up.
     */
    private fun copyTreeToFile(file: File, target: File, totalSize: Long, progress: (Long) -> Unit): Boolean {
        try {
            if (file.isDirectory) {
                // Create directory in target
                if (!target.exists()) target.mkdirs()

                val children = file.listFiles() ?: return true
                for (childFile in children) {
                    val nextTarget = File(target, childFile.name)
                    val success = copyTreeToFile(childFile, nextTarget, totalSize, progress)
                    if (!success) return false
                }
            } else {
                // Copy file directly; a failed or cancelled copy fails the whole tree
                if (!copyFileToFile(file, target, false, progress)) return false
            }
            if (moveMode) {
                if (file.exists()) {
                    if (file.isDirectory) {
                        if (file.listFiles()?.size == 0) {
                            file.delete()
                        }
                    } else {
                        if (file.length() == target.length()) {
                            file.delete()
                        }
                    }
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    private fun copyTreeToDocument(
        file: File, directory: DocumentFile, totalSize: Long, progress: (Long) -> Unit
    ): Boolean {
        try {
            if (file.isDirectory) {
                if (!directory.exists()) {
                    directory.getName()?.let { directory.createDirectory(it) }
                }
                val children = file.listFiles() ?: return false
                for (childFile in children) {
                    val newDocFile = if (childFile.isFile) {
                        directory.createFile("*/*", childFile.name ?: "New File")
                    } else {
                        directory.createDirectory(childFile.name ?: "New Folder")
                    }
                    if (newDocFile != null) {
                        val success = copyTreeToDocument(childFile, newDocFile, totalSize, progress)
                        if (!success) return false
                    }
                }
            } else {
                if (!copyFileToDocument(file, directory, false, progress)) return false
            }
            if (moveMode) {
                if (file.exists()) {
                    if (file.isDirectory) {
                        if (file.listFiles()?.size == 0) {
                            file.delete()
                        }
                    } else {
                        if (file.length() == directory.length()) {
                            file.delete()
                        }
                    }
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Recursive document-to-File copy for copyFiles; a child without a name gets a placeholder
     * file name. Move mode deletes each document once its copy matches in length, and each folder
     * once it is empty.
     */
    private fun copyDocumentTreeToFile(directory: DocumentFile, target: File, totalSize: Long, progress: (Long) -> Unit): Boolean {
        try {
            if (directory.isDirectory()) {
                if (!target.exists()) target.mkdirs()
                val children = directory.listFiles() ?: return true
                for (childDoc in children) {
                    val newTarget = File(target, childDoc.getName() ?: "New File")
                    val success = copyDocumentTreeToFile(childDoc, newTarget, totalSize, progress)
                    if (!success) return false
                }
            } else {
                if (!copyDocumentToFile(directory, target, false, progress)) return false
            }
            if (moveMode) {
                if (directory.exists()) {
                    if (directory.isDirectory()) {
                        if (directory.listFiles()?.size == 0) {
                            directory.delete()
                        }
                    } else {
                        if (directory.length() == target.length()) {
                            directory.delete()
                        }
                    }
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    private fun isNotHidden(name: String): Boolean {
        //Filter hidden entries like : .android_secure
        return !(name.startsWith("."))
    }

    private fun highlightRipple(holder: RecyclerView.ViewHolder) {
        holder.itemView.background =
            ContextCompat.getDrawable(this, R.drawable.rippleBackground)

        // Reset back to default after 300ms
        holder.itemView.background?.let { bg ->
            if (bg is RippleDrawable) {
                // The hotspot is placed at the row's centre so the ripple spreads from the middle;
                // setting the pressed state starts the ripple.
                bg.setHotspot(
                    holder.itemView.width / 2f,
                    holder.itemView.height / 2f
                )
                bg.state = intArrayOf(
                    android.R.attr.state_pressed,
                    android.R.attr.state_enabled
                )

                holder.itemView.postDelayed({
                    bg.state = intArrayOf(android.R.attr.state_enabled)
                }, 300)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
    }

    /**
     * Reads the launch extras first and then runs super.setupView with them set. Missing extras
     * fall back to primary storage, plain browsing and a primary source. A USB screen gets
     * SELECTED_PATH as a URI in selectedUri, a primary screen as a path in customPath. After that
     * the adapter and listeners are set up, the current folder is listed and the watcher is
     * started last.
     */
    override fun setupView() {
        storageType = intent.extras?.getString("SELECTED_TYPE") ?: "PRIMARY_SELECTED"
        copyMode = intent.extras?.getBoolean("IS_COME_FOR_COPY") ?: false
        moveMode = intent.extras?.getBoolean("IS_COME_FOR_MOVE") ?: false
        copyFromPrimaryKey = intent.extras?.getString("COPY_FROM") ?: "IS_COPY_FROM_PRIMARY"
        usbUid = intent.extras?.getString("VOLUME_UID") ?: ""
        secondaryUid = intent.extras?.getString("COPY_VOLUME_USB_UID") ?: ""
        currentTitle = intent.extras?.getString("STORAGE_NAME") ?: getString(R.string.defaultStorageName)
        if (storageType == "SELECTED_USB") {
            selectedUri = intent.extras?.getString("SELECTED_PATH")?.let { Uri.parse(it) }
        } else {
            customPath = intent.extras?.getString("SELECTED_PATH")
        }
        super.setupView()
        refreshUi(true)
        setupRecyclerAdapter()
        setClickListeners()
        reloadCurrentDirectory()
        setupSearchTextWatcher()
        setupToolbar()
        startWatchingDirectory()
    }

    /**
     * Called after a listing. It sorts items with the sorter for the storage kind (a sort
     * exception leaves the loaded order), sets the empty view, and pushes items to the adapter
     * with the layout animation.
     */
    override fun updateAdapter(isLoaded: Boolean) {
        binding.run {
            rvFiles.setEmptyData(getString(R.string.noFilesFound), "", false)
            if (items.isNotEmpty()) {
                try {
                    if(storageType == "SELECTED_USB")
                        sortDocumentFiles(items, selectedFilter, selectedFilterOrder)
                    else
                        sortFiles(items, selectedFilter, selectedFilterOrder)
                } catch (_: Exception) {
                }
            }
            // The empty-state icon shows only once the listing has loaded and the folder is empty. In
            // every other case 0 means no icon.
            val emptyIcon = if (isLoaded && items.isEmpty()) R.drawable.emptyStateIcon else 0
            rvFiles.setEmptyData(getString(R.string.noFilesFound), "", emptyIcon, false)
            refreshUi(isLoaded)
            if(adapter != null) {
                // Clearing the recycled view pool drops row views kept from the previous listing,
                // so every row is bound fresh and takes part in the animation.
                rvFiles.recycledViewPool.clear()
                adapter?.updateItems(items, true)
                val controller = AnimationUtils.loadLayoutAnimation(this@FileManagerActivity, R.anim.listLayoutAnimation)
                rvFiles.setLayoutAnimation(controller)
                rvFiles.scheduleLayoutAnimation()
            }
        }
    }

    /**
     * Folders are entered by making them current and listing them; files are opened through
     * openFileByType. Entering a folder closes the search, while opening a file only hides the
     * keyboard, so the results stay.
     */
    override fun onItemOpened(file: Any) {
        if (file is File) {
            if (!file.isDirectory) {
                if (binding.llSearchView.isVisible) hideKeyboard(binding.edtSearch)
                openFileByType(file)
                return
            }
            if (binding.llSearchView.isVisible) exitSearchMode()
            currentFile = file
            currentFile?.let { directory ->
                reloadFiles(directory)
            }
            return
        } else if (file is DocumentFile) {
            if (file.isDirectory()) {
                if (binding.llSearchView.isVisible) exitSearchMode()
                currentDocFile = file
                currentDocFile?.let { directory ->
                    reloadFiles(directory)
                }
                return
            }else{
                if (binding.llSearchView.isVisible) hideKeyboard(binding.edtSearch)
                openFileByType(file)
                return
            }
        }
    }

    /**
     * Fills items from a USB folder listing and skips entries whose name is null or starts with a
     * dot. Folder rows carry their child count minus hidden children; for example, 5 children
     * including .thumbnails give 4. A cancelled listing stops at the next entry.
     */
    override suspend fun onDocumentFileReady(directory: DocumentFile) {
        val dirList = directory.listFiles()
        for (entry in dirList) {
            // A cancelled listing stops here.
            coroutineContext.ensureActive()
            if (entry == null) continue

            if (entry.isDirectory()) {
                val subFiles = entry.listFiles()
                // Count hidden entries so they are left out of the item count
                val dotCount = countDotEntries(entry.listFiles())
                if (entry.getName() != null && !entry.getName()!!.startsWith(".")) {
                    try {
                        items.add(
                            FileManagerModel(
                                entry,
                                "directory",
                                subFiles.size - dotCount
                            )
                        )
                    } catch (e: Exception) {
                        // Entries that cannot be read are skipped
                    }
                }
            } else {
                try {
                    if (entry.getName() != null && !entry.getName()!!.startsWith(".")) {
                        items.add(
                            FileManagerModel(
                                entry,
                                "file"
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Entries that cannot be read are skipped
                }
            }
        }
    }

    /**
     * File version of the listing. A null result from listFiles adds nothing, and hidden entries
     * are skipped as on USB.
     */
    override suspend fun onFileReady(directory: File) {
        val fileList = directory.listFiles()
        if (fileList != null) {
            for (entry in fileList) {
                // A cancelled listing stops here.
                coroutineContext.ensureActive()
                if (entry == null) continue

                if (entry.isDirectory) {
                    val subFiles = entry.listFiles()
                    // Count hidden entries so they are left out of the item count
                    val dotCount = countDotFiles(entry.listFiles())
                    // A subfolder that cannot be listed still gets a row, with a child count of 0.
                    if (subFiles != null && !entry.name.startsWith(".")) {
                        try {
                            items.add(
                                FileManagerModel(
                                    entry,
                                    "directory",
                                    subFiles.size - dotCount,
                                )
                            )
                        } catch (e: Exception) {
                            // Entries that cannot be read are skipped
                        }
                    } else if (!entry.name.startsWith(".")) {
                        try {
                            items.add(
                                FileManagerModel(
                                    entry,
                                    "directory",
                                    0
                                )
                            )
                        } catch (e: Exception) {
                            // Entries that cannot be read are skipped
                        }
                    }
                } else {
                    try {
                        if (!entry.name.startsWith(".")) items.add(
                            FileManagerModel(
                                entry,
                                "file"
                            )
                        )
                    } catch (e: Exception) {
                        // Entries that cannot be read are skipped
                    }
                }
            }
        }
    }

    /**
     * Handles a back press in this order. First, a selection made during a search is cleared and
     * the search bar comes back. Next, an open search is closed. Then a running transfer asks for
     * confirmation before finishOperation, and after that selection mode ends. Otherwise the
     * result of goUpOneLevel decides whether the screen may finish.
     */
    override fun shouldFinishOnBack(): Boolean {
        var shouldFinishOnBackPress = false
        binding.run {
            if (searchActive) {
                cbSelectAll.isChecked = false
                adapter?.clearSelection()
                adapter?.notifyDataSetChanged()
                resetSelectionUi()
                edtSearch.requestFocus()
                searchActive = false
                llSearchView.visibility = View.VISIBLE
            } else if (llSearchView.visibility == View.VISIBLE) {
                exitSearchMode()
                shouldFinishOnBackPress = false
            } else {
                adapter?.also { adapter ->
                    if (progressPopup.isShowing) {
                        showCancelDialog(this@FileManagerActivity, this@FileManagerActivity.getTitleForState()) {
                            // This will only run if a bulk copy is running
                            finishOperation()
                        }
                        shouldFinishOnBackPress = false
                    } else if (adapter.isSelectionMode) {
                        resetListView()
                        shouldFinishOnBackPress = false
                    } else {
                        shouldFinishOnBackPress = goUpOneLevel()
                    }
                } ?: { shouldFinishOnBackPress = true }
            }
        }
        // Any visible toast is cancelled on every back press.
        cancelToast()
        return shouldFinishOnBackPress
    }

    /**
     * Brings the search bar back after a selection made during a search ends, showing the
     * no-results view if the filtered list is empty. It does nothing when searchActive is false.
     */
    internal fun restoreSearchView() {
        binding.run {
            if (searchActive) {
                val adapter = adapter
                if (adapter != null && adapter.items.isEmpty()) {
                    rvFiles.setEmptyData(
                        getString(R.string.noResultsFound),
                        "",
                        R.drawable.emptyStateIcon,
                        false,
                        false
                    )
                }
                edtSearch.requestFocus()
                searchActive = false
                llSearchView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called by the adapter when an item's selection changes. Entering selection mode shows the
     * selection panel and, if a search is open, moves it to the background through
     * enterSearchMode. Then the counter is refreshed: selecting every visible item ticks
     * select-all, unselecting the last item leaves selection mode, and anything in between unticks
     * the checkbox.
     */
    override fun onItemLongClick(file: Any, isSelected: Boolean) {
        binding.run {
            adapter?.let { adapter ->
                if (adapter.isSelectionMode) {
                    if (isSelected || !llSelectionActions.isVisible) {
                        showSelectionPanel()
                        if (llSearchView.visibility == View.VISIBLE) enterSearchMode()
                        adapter.notifyDataSetChanged()
                    }
                }
                tvSelectedCount.text = getString(R.string.selectedCount, adapter.selectedItems.size)
                val selectedCount = adapter.selectedItems.size
                val totalCount = (if (searchActive) adapter.items else items).size
                if (selectedCount == totalCount) {
                    cbSelectAll.isChecked = true
                    resetToolbarAlpha()
                    updateViewVisibility()
                    return
                } else if (selectedCount == 0) {
                    cbSelectAll.isChecked = false
                    this@FileManagerActivity.adapter?.clearSelection()
                    adapter.notifyDataSetChanged()
                    resetSelectionUi()
                    return
                }
                // Handle uncheck when some items are unchecked
                resetToolbarAlpha()
                updateViewVisibility()
                cbSelectAll.isChecked = false
            }
        }
    }

    /**
     * The watcher is stopped under the same conditions that startWatchingDirectory used to create
     * it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (storageType == "PRIMARY_SELECTED") {
            if (!copyMode && !moveMode) {
                directoryWatcher?.stopWatching()
            }
        }
        progressPopup.reset()
        dismissSortPopup()
    }

    /**
     * AdCallback completion: the toolbar is attached again.
     */
    override fun onComplete() {
        setupToolbar()
    }

    override val completionCallback: AdCallback?
        get() = this

    /**
     * Switches the toolbar to selection mode with a count of zero. Passing false for showAction
     * keeps the action row hidden, as EDIT_CLICK does.
     */
    fun showSelectionPanel(showAction:Boolean = true) {
        binding.run {
            if(showAction)
                llSelectionActions.visibility = View.VISIBLE
            llSelectionToolbar.visibility = View.VISIBLE
            tvTitle.visibility = View.GONE
            ivSearch.visibility = View.GONE
            tvSelectedCount.text = getString(R.string.selectedCount, 0)
            tvSelectedCount.visibility = View.VISIBLE
            ivMore.visibility = View.GONE
            ivBack.setImageResource(R.drawable.selectionIcon)
        }
    }

    /**
     * Coming back from an app started by openFileByType or by sharing clears the in-progress flag
     * on BillingBaseActivity before super.onResume runs.
     */
    override fun onResume() {
        if(openedOtherApp){
            openedOtherApp = false
            BillingBaseActivity.setOperationInProgress(false)
        }
        super.onResume()
    }

    companion object {

        /**
         * Casts bg to RippleDrawable, so it may only run on the background set by highlightRipple;
         * any other drawable makes the cast throw.
         */
        private fun resetRippleBackground(
            bg: Drawable,
            holder: RecyclerView.ViewHolder,
            activity: FileManagerActivity
        ) {
            val ripple = bg as RippleDrawable
            ripple.setState(intArrayOf()) // clears stuck selected state

            val normal = ContextCompat.getDrawable(
                activity,
                R.drawable.itemBackground
            )
            holder.itemView.background = normal
        }

        // Adds the copied bytes and reports the overall percentage
        private fun publishProgress(
            currentSize: Ref.LongRef, totalSize: Long, onProgress: (Int) -> Unit, increment: Long
        ) {
            currentSize.element += increment
            val percent = (currentSize.element * 100 / totalSize).toInt()
            onProgress(percent)
        }

        // Handles the result of a screen started from here
        private fun handleActivityResult(
            activity: FileManagerActivity,
            result: ActivityResult
        ) {
            // Only RESULT_OK is handled: the selection is reset, FINISH_SCREEN closes this screen
            // and REFRESH_SCREEN lists the current folder again. Both extras may be set.
            if (result.resultCode == Activity.RESULT_OK) {
                activity.resetListView()

                result.data?.let { data ->
                    if (data.getBooleanExtra("FINISH_SCREEN", false)) {
                        activity.finish()
                    }

                    if (data.getBooleanExtra("REFRESH_SCREEN", false)) {
                        activity.reloadCurrentDirectory()
                    }
                }
            }
        }

        /**
         * Runs on the UI thread, called from deleteRecursive for each deleted top-level item.
         */
        private fun countDeletedItem(activity: FileManagerActivity) {
            activity.progressPopup.incrementCount()
        }

        private fun onPasteClick(activity: FileManagerActivity, view: View) {
            activity.startPasteOperation()
        }

        /**
         * Routes the toolbar back icon through the back dispatcher, so it uses the same back
         * handling as the system button.
         */
        private fun onBackClick(activity: FileManagerActivity, v: View) {
            activity.onBackPressedDispatcher.onBackPressed()
        }

        private fun onSelectAllClick(activity: FileManagerActivity, v: View) {
            activity.updateSelection()
        }

        private fun onCreateFolderClick(activity: FileManagerActivity, v: View) {
            activity.showNameDialog()
        }

        private fun onEmptyClick(v: View) {
        }

        /**
         * Copy and move start only while the button is at full alpha; a dimmed button ignores the
         * tap.
         */
        private fun onCopyToClick(activity: FileManagerActivity, view: View) {
            if (view.alpha == 1.0f)
                activity.startCopyToVolume()
        }

        private fun onMoveClick(activity: FileManagerActivity, v: View) {
            if (v.alpha == 1.0f)
                activity.startMoveToVolume()
        }

        // Adds the newly processed amount and reports the progress in percent
        private fun updateProgress(processed: Ref.LongRef, totalItems: Long, progressCallback: (Int) -> Unit, deletedItems: Long) {
            processed.element += deletedItems
            progressCallback.invoke((processed.element * 100 / totalItems).toInt())
        }
    
    }
}
