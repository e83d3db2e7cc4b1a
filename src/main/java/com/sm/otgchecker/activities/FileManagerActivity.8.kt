package com.sm.otgchecker.activities

import ui.adapter.FileManagerAdapter
import android.content.Context
import android.os.Build
import android.os.FileObserver
import android.os.StatFs
import android.os.storage.StorageVolume
import android.view.View
import androidx.core.view.isVisible
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.sm.otgchecker.R
import com.sm.otgchecker.datalayers.model.FileManagerModel
import interfaces.AdCallback
import j2.Z_2
import j2.x0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import observers.FileDirectoryWatcher
import app.dialog.ProgressPopup
import utils.getAvailableBytes
import utils.getVolumePath
import utils.showDeleteConfirm
import utils.sortDocumentFiles
import utils.sortFiles
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

class FileManagerActivity : FileBrowserActivity(), FileManagerAdapter.FileClickListener, AdCallback {

    private val lazyDelegate = lazy { ProgressPopup(this@FileManagerActivity) }

    private var adapter: FileManagerAdapter? = null

    private var searchActive: Boolean = false

    private var dialogHelper: FileDirectoryWatcher? = null

    private var busy: Boolean = false

    // Mirrors changes inside the watched directory into the list.
    private fun onFileEvent(event: Int, path: File) {
        // Events are dropped during copy/move and while a delete runs, so the operation's own
        // changes are not mirrored into the list a second time.
        if (isCopyMode || isMoveMode || busy) return
        val parentPath = path.parentFile?.absolutePath
        // Only direct children of the shown directory count. With no current directory, the path
        // is compared against "", so no real parent matches.
        if (parentPath != (getCurrentFile()?.absolutePath ?: "")) return
        when (event) {
            // FileObserver reports events on its own thread, so list and view changes are posted
            // to the UI thread.
            FileObserver.MOVED_TO, FileObserver.CREATE -> synchronized(this) { runOnUiThread { onFileCreated(path) } }
            FileObserver.MOVED_FROM, FileObserver.DELETE, FileObserver.DELETE_SELF -> synchronized(this) { runOnUiThread { onFileDeleted(path) } }
        }
    }

    private fun onFileCreated(file: File?) {
        if (adapter != null) {
            // Any outside change ends selection and search, so the list is not reshuffled under a
            // selection or a filtered view.
            if (adapter!!.isSelectionMode) {
                resetListView()
            }
            if (binding.llSearchView.isVisible) {
                exitSearchMode()
            }
        }
        if (file != null) {
            addModel(FileManagerModel(file, if (file.isDirectory) "directory" else "file", -1), true)
        }
    }

    private fun onFileDeleted(file: File?) {
        if (adapter != null) {
            if (adapter!!.isSelectionMode) {
                resetListView()
            }
            if (binding.llSearchView.isVisible) {
                exitSearchMode()
            }
        }
        removeFileFromList(file!!)
        // When the last entry goes, the selection toolbars are reset and the empty state is shown.
        if (getItems().isEmpty()) {
            binding.llSelectionActions.visibility = View.GONE
            binding.llDefaultToolbar.visibility = View.VISIBLE
            binding.llSelectionToolbar.visibility = View.GONE
            binding.rvFileList.setEmptyData(getString(R.string.no_file_or_folder), "", R.drawable.no_data_found, false)
        }
    }

    private fun dismissStatusHelper() {
        getStatusHelper().dismiss()
    }

    private fun onDeleteClick(view: View) {
        // Alpha 1 is the enabled state set by resetToolbarAlpha. Dimmed buttons ignore clicks.
        if (view.alpha == 1f) beginCopyOperation()
    }

    private fun beginCopyOperation() {
        // Set before the confirmation dialog, so watcher events are ignored from this point on.
        busy = true
        showDeleteConfirm(this@FileManagerActivity, getSelectionSummary(), positiveAction = { showSelectionSummary() })
    }

    private fun showSelectionSummary() {
        getStatusHelper().setTitleAndCount(getString(R.string.select_item_process), adapter?.selectedItems?.size ?: 0)
        getStatusHelper().show(binding.rlFileManager)
        adapter?.let { selectionAdapter ->
            if (!coroutineScope.isActive) {
                coroutineScope = CoroutineScope(Z_2.b() + x0_2.b(null, 1, null))
            }
            coroutineScope.launch(block = FileOperationJob(this@FileManagerActivity, selectionAdapter, null))
        }
    }

    private fun setupRecyclerAdapter() {
        // The first flag is true only for primary storage. Copy/move mode is passed so the adapter
        // can act as a target picker.
        adapter = FileManagerAdapter(storageTypeName == "PRIMARY_SELECTED", getItems(), this, this@FileManagerActivity, isMoveMode || isCopyMode)
        binding.rvFileList.setEmptyView(findViewById(R.id.txtNoData))
        binding.rvFileList.setEmptyData("", "", true)
        binding.rvFileList.setAdapter(adapter)
    }

    private fun resetToolbarAlpha() {
        binding.ivDelete.alpha = 1f
        binding.ivShare.alpha = 1f
        binding.ivSelectAll.alpha = 1f
    }

    private fun onSearchHideClick(v: View) = exitSearchMode()

    private fun refreshOnClick(view: View) = prepareSearchInput()

    private fun onRefreshClick(view: View) = loadSelectedFileInfo()

    private fun onSearchSelectClick(v: View) = showMoreMenu()

    private fun getTitleForState(): String {
        return when {
            isCopyMode -> getString(R.string.copy_)
            isMoveMode -> getString(R.string.move_)
            else -> getString(R.string.file_manager)
        }
    }

    private fun onViewActionClick(view: View) {
        if (view.alpha == 1f) shareSelectedFiles()
    }

    private fun reloadCurrentDirectory() {
        // USB storage is browsed through DocumentFile. Every other storage type uses File paths.
        if (storageTypeName == "SELECTED_USB") {
            val documentDirectory = getCurrentDocumentFile()
            if (documentDirectory != null) {
                loadDirectory(documentDirectory)
            }
        } else {
            val directory = getCurrentFile()
            if (directory != null) {
                loadDirectory(directory)
            }
        }
    }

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

        // Mixed cases are checked before single-kind ones. For example, 2 files and 1 folder give
        // selected_files_one_folder. With nothing selected, the mixed text is used.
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

    private fun onEnableSelectClick(view: View) = showNameDialog(true)

    private fun startWatchingDirectory() {
        // Watching runs only for primary storage outside copy/move. Other storage types never get
        // a watcher.
        if (storageTypeName != "PRIMARY_SELECTED" || isCopyMode || isMoveMode) return
        dialogHelper = FileDirectoryWatcher(customPath) { event, path -> onFileEvent(event, path) }
        dialogHelper?.startWatching()
    }

    private fun addModel(model: FileManagerModel, notify: Boolean = false) {
        // Locked because watcher events and other callers add to the same list. Sorting happens
        // before the lookup, so indexOf returns the position after sorting.
        synchronized(getItems()) {
            getItems().add(model)
            if (notify) {
                if (storageTypeName == "SELECTED_USB") {
                    sortDocumentFiles(getItems(), sortType, sortOrder)
                } else {
                    sortFiles(getItems(), sortType, sortOrder)
                }
                val position = getItems().indexOf(model)
                if (position != -1) {
                    runOnUiThread { onModelAdded(position) }
                }
            }
        }
    }

    private fun onModelAdded(position: Int) {
        adapter?.updateList(getItems() as ArrayList<FileManagerModel>, true)
        binding.rvFileList.post { scrollToPosition(position) }
    }

    private fun scrollToPosition(position: Int) {
        // Shared with the scroll listener so the holder is handled once: right away if already
        // laid out, otherwise when scrolling goes idle.
        val flag = Ref.BooleanRef()
        flag.element = true
        val recyclerFiles = binding.rvFileList
        recyclerFiles.addOnScrollListener(ScrollPositionListener(position, flag, this@FileManagerActivity))

        val viewHolder: RecyclerView.ViewHolder? = recyclerFiles.findViewHolderForAdapterPosition(position)
        if (viewHolder != null && flag.element) {
            flag.element = false
            handleViewHolder(viewHolder)
        }
        recyclerFiles.smoothScrollToPosition(position)
    }

    class ScrollPositionListener(
        private val position: Int,
        private val pending: Ref.BooleanRef,
        private val activity: FileManagerActivity
    ) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Only the first idle state that finds the holder acts; later scrolls see the flag
            // cleared.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && pending.element) {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                if (viewHolder != null) {
                    pending.element = false
                    activity.handleViewHolder(viewHolder)
                }
            }
        }
    }

    private fun getVolumeFreeBytes(): Long {
        val volume = findVolumeByUuid(this, usbUid) ?: return 0L
        // StorageVolume.directory exists only from API 30; older versions use the path helper.
        val volumePath: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volume.directory?.absolutePath
        } else {
            volume.getVolumePath()
        }
        return if (volumePath != null) {
            try {
                val statFs = StatFs(volumePath)
                // For example, 1,000 free blocks of 4,096 bytes give 4,096,000 bytes. If StatFs
                // throws, the lookup by uuid is used instead.
                statFs.availableBlocksLong * statFs.blockSizeLong
            } catch (e: Exception) {
                val str = volume.uuid ?: ""
                getAvailableBytes(this, str)
            }
        } else {
            // No volume or no path gives 0 rather than an error.
            0L
        }
    }

    private fun getFreeBytes(file: File): Long {
        val statFs = StatFs(file.path)
        return statFs.availableBlocksLong * statFs.blockSizeLong
    }

    private fun findVolumeByUuid(context: Context, uuid: String?): StorageVolume? {
        // Below API 26 no volume is ever found, so free space reads as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val storageVolumes = storageManager.storageVolumes
            for (volume in storageVolumes) {
                // Volumes without a uuid never match, even when the requested uuid is null.
                if (volume.uuid != null && volume.uuid == uuid) {
                    return volume
                }
            }
        }
        return null
    }

    private fun getStatusHelper(): ProgressPopup {
        return lazyDelegate.value
    }

    // Appends "(n)" to the name until no sibling with that name exists.
    private fun makeUniqueDocument(documentFile: DocumentFile): DocumentFile? {
        // Returns null when there is no parent or no name. Unlike makeUniqueFile, this creates the
        // entry.
        val parent = documentFile.parentFile ?: return null
        var uniqueName = documentFile.name ?: return null
        val isDirectory = documentFile.isDirectory
        val substringBeforeLast = documentFile.name?.substringBeforeLast(".") ?: ""
        val substringAfterLast = documentFile.name?.substringAfterLast(".", "") ?: ""
        var count = 1
        // For example, if "a.txt" exists, it tries "a(1).txt", then "a(2).txt", until findFile
        // returns null.
        while (parent.findFile(uniqueName) != null) {
            uniqueName = if (isDirectory) "$substringBeforeLast($count)" else "$substringBeforeLast($count).$substringAfterLast"
            count++
        }
        return if (isDirectory) parent.createDirectory(uniqueName) else parent.createFile(documentFile.type ?: "", uniqueName)
    }

    /**
     * Only picks a free name and creates nothing. It returns the source itself when it does not
     * exist yet. For example, "report.pdf" becomes "report(1).pdf", and the directory "docs"
     * becomes "docs(1)".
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

    private suspend fun deleteFilesSuspend(files: List<FileManagerModel>, onProgress: (Int) -> Unit): Boolean = suspendCoroutine { continuation ->
        val totalItems = files.sumOf { model ->
            val item: Any? = if (storageTypeName == "PRIMARY_SELECTED") model.file else model.documentFile as Any
            if (item != null) countItems(item) else 0
        }
        // The work runs on the calling thread inside suspendCoroutine. Each path resumes exactly
        // once and returns right after.
        try {
            if (storageTypeName == "PRIMARY_SELECTED") {
                var processed = 0
                for (model in files) {
                    // Cancellation is only checked between top-level entries, so an entry already
                    // started finishes first.
                    if (!coroutineScope.isActive) {
                        continuation.resume(false)
                        return@suspendCoroutine
                    }
                    val file = model.file
                    if (file != null) {
                        processed = accumulateEntry(file, processed, totalItems, onProgress)
                        // Reaching the total ends early with success. Entries that are skipped or
                        // null still end with success after the loop.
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
                        processed = accumulateEntry(documentFile, processed, totalItems, onProgress)
                        if (processed == totalItems) {
                            break
                        }
                    }
                }
            }
            continuation.resume(true)
        } catch (e: Exception) {
            // Any exception ends the whole run as a failure, with no further entries processed.
            continuation.resume(false)
        }
    }

    private fun removeFileFromList(file: Any) {
        synchronized(file) {
            val fileAdapter = adapter
            if (fileAdapter != null) {
                // Primary storage entries match on File, USB entries on DocumentFile. Any other
                // type removes nothing.
                val index = when (file) {
                    is File -> getItems().indexOfFirst { it.file == file }
                    is DocumentFile -> getItems().indexOfFirst { it.documentFile == file }
                    else -> -1
                }
                if (index != -1) {
                    getItems().removeAt(index)
                    // The adapter's list is searched on its own, and only when the entry was found
                    // in the activity's list.
                    val adapterIndex = when (file) {
                        is File -> fileAdapter.getItems().indexOfFirst { it.file == file }
                        is DocumentFile -> fileAdapter.getItems().indexOfFirst { it.documentFile == file }
                        else -> -1
                    }
                    if (adapterIndex != -1 && fileAdapter.getItems().isNotEmpty()) {
                        fileAdapter.getItems().removeAt(adapterIndex)
                    }
                }
            }
        }
    }

    private fun savePreference(key: String, value: String) {
        AppPref.getInstance().setValue(key, value)
    }
}
