package com.sm.otgchecker.activities

import ui.adapter.FileManagerAdapter
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.sm.otgchecker.datalayers.model.FileManagerModel
import documents.DocumentUtils
import listeners.AdCallback
import res.AnimResources
import res.DrawableResources
import res.StringResources
import utils.dismissSortPopup
import utils.hideKeyboard
import utils.showCancelDialog
import utils.sortDocumentFiles
import utils.sortFiles
import watcher.DirectoryWatcher
import java.io.File
import java.io.IOException

class FileManagerActivity() : FileBrowserActivity(), FileManagerAdapter.FileClickListener, AdCallback {
    private var adapter: FileManagerAdapter? = null
    private var searchActive = false
    private var dialogHelper: DirectoryWatcher? = null
    private var isMoving = false

    /**
     * A plain prefix test is not enough: "/a/bc" starts with "/a/b", so the character after the
     * prefix must be a separator, or the paths must be equal. Any IOException while resolving
     * canonical paths counts as not within.
     */
    private fun isWithin(parent: File, child: File): Boolean {
        return try {
            val parentPath = parent.canonicalPath
            val childPath = child.canonicalPath
            childPath.startsWith(parentPath) &&
                    (childPath.length == parentPath.length || childPath[parentPath.length] == File.separatorChar)
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    private fun copyTreeToFile(file: File, target: File, totalSize: Long, progress: (Long) -> Unit): Boolean {
        try {
            if (file.isDirectory) {
                // Create directory in target
                if (!target.exists()) target.mkdirs()

                // A directory that cannot be listed counts as copied successfully, so the rest of
                // the tree keeps going.
                val children = file.listFiles() ?: return true
                for (childFile in children) {
                    val nextTarget = File(target, childFile.name)
                    val success = copyTreeToFile(childFile, nextTarget, totalSize, progress)
                    if (!success) return false
                }
            } else {
                // Copy file directly
                copyFileToFile(file, target, false, progress)
            }
            // In move mode the source is removed only after its children have been handled.
            // Children are deleted before the parent, so a fully moved directory is empty by now
            // and can be deleted. A file is deleted only when its length matches the copy's
            // length.
            if (isMoveMode) {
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
        file: File, directory: DocumentUtils, totalSize: Long, progress: (Long) -> Unit
    ): Boolean {
        try {
            if (file.isDirectory) {
                if (!directory.exists()) {
                    directory.getName()?.let { directory.createDirectory(it) }
                }
                // Unlike the File-to-File copy, a directory that cannot be listed here fails the
                // whole copy.
                val children = file.listFiles() ?: return false
                for (childFile in children) {
                    // The target document is created before recursing into it. A child whose
                    // document cannot be created is skipped without failing the copy.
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
                copyFileToDocument(file, directory, false, progress)
            }
            // The move clean-up follows the same rules as the File-to-File copy: empty directories
            // are deleted, and a file is deleted only when its length equals the target document's
            // length.
            if (isMoveMode) {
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

    private fun copyDocumentTreeToFile(directory: DocumentUtils, target: File, totalSize: Long, progress: (Long) -> Unit): Boolean {
        try {
            if (directory.isDirectory()) {
                if (!target.exists()) target.mkdirs()
                // An unlistable source document directory counts as success, matching the
                // File-to-File copy.
                val children = directory.listFiles() ?: return true
                for (childDoc in children) {
                    val newTarget = File(target, childDoc.getName() ?: "New File")
                    val success = copyDocumentTreeToFile(childDoc, newTarget, totalSize, progress)
                    if (!success) return false
                }
            } else {
                copyDocumentToFile(directory, target, false, progress)
            }
            // Source documents are removed under the same rules: an emptied directory, or a file
            // whose length matches the copied file.
            if (isMoveMode) {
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

    /**
     * Returns false for any name starting with ".", which hides entries such as ".android_secure".
     */
    private fun isNotCurrentDir(it: String): Boolean {
        //Filter hidden entries like : .android_secure
        return !(it.startsWith("."))
    }

    private fun highlightRipple(holder: RecyclerView.ViewHolder) {
        holder.itemView.background =
            ContextCompat.getDrawable(this, DrawableResources.rippleBackground)

        // Reset back to default after 300ms
        holder.itemView.background?.let { bg ->
            if (bg is RippleDrawable) {
                // The ripple is centred on the row and forced into the pressed state. After 300 ms
                // it drops back to enabled only, so the highlight fades out.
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

    override fun setupView() {
        // Every field is filled from the intent before super.setupView() and the steps after it
        // run, so they all see these values. Missing extras fall back to primary storage in browse
        // mode.
        storageTypeName = intent.extras?.getString("SELECTED_TYPE") ?: "PRIMARY_SELECTED"
        isCopyMode = intent.extras?.getBoolean("IS_COME_FOR_COPY") ?: false
        isMoveMode = intent.extras?.getBoolean("IS_COME_FOR_MOVE") ?: false
        filterKey = intent.extras?.getString("COPY_FROM") ?: "IS_COPY_FROM_PRIMARY"
        usbUid = intent.extras?.getString("VOLUME_UID") ?: ""
        newUsbUid = intent.extras?.getString("COPY_VOLUME_USB_UID") ?: ""
        currentTitle = intent.extras?.getString("STORAGE_NAME") ?: getString(StringResources.defaultStorageName)
        // For USB, the selected path is a content Uri. For other storage it is a plain filesystem
        // path.
        if (storageTypeName == "SELECTED_USB") {
            selectedUri = intent.extras?.getString("SELECTED_PATH")?.let { Uri.parse(it) }
        } else {
            customPath = intent.extras?.getString("SELECTED_PATH")
        }
        super.setupView()
        refreshUi(true)
        setupRecyclerAdapter()
        setupClickListeners()
        openSelectedLocation()
        setupSearchTextWatcher()
        setupToolbar()
        startWatchingDirectory()
    }

    override fun updateAdapter(isFromLaunch: Boolean) {
        binding.run {
            cubeSwipeRefreshLayout.setEmptyData(getString(StringResources.noFilesFound), "", false)
            if (items.isNotEmpty()) {
                // A sort failure is swallowed, and the items stay in their current order.
                try {
                    if(storageTypeName == "SELECTED_USB")
                        sortDocumentFiles(items, selectedFilterName, selectedFilterOrderName)
                    else
                        sortFiles(items, selectedFilterName, selectedFilterOrderName)
                } catch (_: Exception) {
                }
            }
            // The empty-state icon shows only on the first load of an empty folder. In every other
            // case 0 means no icon.
            val emptyIcon = if (isFromLaunch && items.isEmpty()) DrawableResources.emptyStateIcon else 0
            cubeSwipeRefreshLayout.setEmptyData(getString(StringResources.noFilesFound), "", emptyIcon, false)
            refreshUi(isFromLaunch)
            if(adapter != null) {
                // The pool is cleared so that holders recycled from the previous listing are not
                // rebound to the new items.
                cubeSwipeRefreshLayout.recycledViewPool.clear()
                adapter?.updateItems(items, true)
                val controller = AnimationUtils.loadLayoutAnimation(this@FileManagerActivity, AnimResources.listLayoutAnimation)
                cubeSwipeRefreshLayout.setLayoutAnimation(controller)
                cubeSwipeRefreshLayout.scheduleLayoutAnimation()
            }
        }
    }

    override fun onItemOpened(file: Any) {
        if (file is File) {
            // Files are opened and search mode stays on, with only the keyboard hidden.
            // Directories leave search mode before their contents are loaded.
            if (!file.isDirectory) {
                if (binding.llSearchView.isVisible) hideKeyboard(this, binding.searchEditText)
                openFileByType(file)
                return
            }
            if (binding.llSearchView.isVisible) exitSearchMode()
            currentFile = file
            currentFile?.let { nonNullFileList ->
                reloadFiles(nonNullFileList)
            }
            return
        } else if (file is DocumentUtils) {
            // Document entries follow the same rules as File entries.
            if (file.isDirectory()) {
                if (binding.llSearchView.isVisible) exitSearchMode()
                currentDocFile = file
                currentDocFile?.let { nonNullFileList ->
                    reloadFiles(nonNullFileList)
                }
                return
            }else{
                if (binding.llSearchView.isVisible) hideKeyboard(this, binding.searchEditText)
                openFileByType(file)
                return
            }
        }
    }

    override fun onDocumentFileReady(directory: DocumentUtils) {
        val dirList = directory.listFiles()
        for (files in dirList) {
            // Entries whose name is null or starts with "." are never listed. The child count
            // leaves hidden entries out: 5 children with 2 dot entries shows 3.
            if (files == null) continue

            if (files.isDirectory()) {
                val subFiles = files.listFiles()
                // Count hidden entries so they are left out of the item count
                val dotCount = countDotEntries(files.listFiles())
                if (files.getName() != null && !files.getName()!!.startsWith(".")) {
                    try {
                        items.add(
                            FileManagerModel(
                                files,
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
                    if (files.getName() != null && !files.getName()!!.startsWith(".")) {
                        items.add(
                            FileManagerModel(
                                files,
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

    override fun onFileReady(directory: File) {
        val fileList = directory.listFiles()
        if (fileList != null) {
            for (files in fileList) {
                if (files == null) continue

                // An unreadable directory (listFiles() returns null) is still listed, with a child
                // count of 0.
                if (files.isDirectory) {
                    val subFiles = files.listFiles()
                    // Count hidden entries so they are left out of the item count
                    val dotCount = countDotFiles(files.listFiles())
                    if (subFiles != null && !files.name.startsWith(".")) {
                        try {
                            items.add(
                                FileManagerModel(
                                    files,
                                    "directory",
                                    subFiles.size - dotCount,
                                )
                            )
                        } catch (e: Exception) {
                            // Entries that cannot be read are skipped
                        }
                    } else if (!files.name.startsWith(".")) {
                        try {
                            items.add(
                                FileManagerModel(
                                    files,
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
                        if (!files.name.startsWith(".")) items.add(
                            FileManagerModel(
                                files,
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

    override fun shouldFinishOnBack(): Boolean {
        var shouldFinishOnBackPress = false
        binding.run {
            // Back is handled in priority order: leave all-selected search state, close the search
            // bar, confirm cancelling a running operation, leave selection mode, and only then go
            // up a level. Only going up can finish the activity.
            if (searchActive) {
                searchToggle.isChecked = false
                adapter?.clearSelection()
                adapter?.notifyDataSetChanged()
                resetSelectionUi()
                searchEditText.requestFocus()
                searchActive = false
                llSearchView.visibility = View.VISIBLE
            } else if (llSearchView.visibility == View.VISIBLE) {
                exitSearchMode()
                shouldFinishOnBackPress = false
            } else {
                adapter?.also { adapter ->
                    if (statusHelper.isRunning()) {
                        // Cancelling runs only if the user confirms the dialog. Back does not
                        // finish the activity while the operation runs.
                        showCancelDialog(this@FileManagerActivity, this@FileManagerActivity.getTitleForState()) {
                            // This will only run if a bulk copy is running
                            statusHelper.cancel()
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
        cancelToast()
        return shouldFinishOnBackPress
    }

    private fun restoreSearchView() {
        binding.run {
            if (searchActive) {
                val adapter = adapter
                // An empty filtered list shows the "no results" state instead of "no files".
                if (adapter != null && adapter.items.isEmpty()) {
                    cubeSwipeRefreshLayout.setEmptyData(
                        getString(StringResources.noResultsFound),
                        "",
                        DrawableResources.emptyStateIcon,
                        false,
                        false
                    )
                }
                searchEditText.requestFocus()
                searchActive = false
                llSearchView.visibility = View.VISIBLE
            }
        }
    }

    override fun onItemSelectionChanged(file: Any, isSelected: Boolean) {
        binding.run {
            adapter?.let { adapter ->
                if (adapter.isSelectionMode) {
                    // The action panel is shown on the first selection, or whenever it is hidden.
                    if (isSelected || !rlAction.isVisible) {
                        showProgressPanel()
                        if (llSearchView.visibility == View.VISIBLE) enterSearchMode()
                        adapter.notifyDataSetChanged()
                    }
                }
                selectCount.text = getString(StringResources.selectedCount, adapter.getSelectedItems().size)
                val selectedCount = adapter.getSelectedItems().size
                // While searching, "all selected" is measured against the filtered adapter items.
                // Otherwise it is measured against the full folder listing.
                val totalCount = (if (searchActive) adapter.items else items).size
                if (selectedCount == totalCount) {
                    searchToggle.isChecked = true
                    resetToolbarAlpha()
                    updateViewVisibility()
                    return
                } else if (selectedCount == 0) {
                    searchToggle.isChecked = false
                    this@FileManagerActivity.adapter?.clearSelection()
                    adapter.notifyDataSetChanged()
                    resetSelectionUi()
                    return
                }
                // Handle uncheck when some items are unchecked
                resetToolbarAlpha()
                updateViewVisibility()
                searchToggle.isChecked = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The directory watcher is stopped only for primary storage in plain browse mode. Pending
        // status work is cancelled in every case.
        if (storageTypeName == "PRIMARY_SELECTED") {
            if (!isCopyMode && !isMoveMode) {
                dialogHelper?.stopWatching()
            }
        }
        statusHelper.cancel()
        dismissSortPopup()
    }

    override fun onComplete() {
        // Once the ad callback completes, the toolbar is rebuilt.
        return setupToolbar()
    }

    override fun getCompletionCallback(): AdCallback {
        return this
    }

    fun showProgressPanel(showAction:Boolean = true) {
        binding.run {
            if(showAction)
                rlAction.visibility = View.VISIBLE
            progressContainer.visibility = View.VISIBLE
            statusContainer.visibility = View.GONE
            bottomContainer.visibility = View.GONE
            // The panel always opens with a selected count of 0. Callers update the count
            // afterwards.
            selectCount.text = getString(StringResources.selectedCount, 0)
            selectCount.visibility = View.VISIBLE
            selectIcon.visibility = View.GONE
            selectToggle.setImageResource(DrawableResources.selectionIcon)
        }
    }

    override fun onResume() {
        // The move flag and the global operation-in-progress flag are cleared before
        // super.onResume() runs, so the resumed screen does not see a stale in-progress state.
        if(isMoving){
            isMoving = false
            BillingBaseActivity.setOperationInProgress(false)
        }
        super.onResume()
    }
}
