package com.sm.otgchecker.activities

import ui.adapter.FileManagerAdapter
import android.app.Activity
import android.app.Dialog
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.documentfile.provider.DocumentFile
import com.sm.otgchecker.datalayers.model.FileManagerModel
import databinding.FileManagerBinding
import databinding.InputDialogBinding
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.isActive
import listeners.AdCallback
import resources.StringResources
import utils.showInputDialog
import utils.sortFiles

class FileManagerActivity : FileBrowserActivity(), FileManagerAdapter.ItemListener, AdCallback {

    private var adapter: FileManagerAdapter? = null
    private var busy = false
    private var searchActive = false

    private var skippedCount = 0

    private fun setClickListeners() {
        (binding as FileManagerBinding).ivBack.setOnClickListener { view -> onBackClick(this, view) }
        (binding as FileManagerBinding).ivUp.setOnClickListener { view -> onUpClick(this, view) }
        (binding as FileManagerBinding).btnCreateFolder.setOnClickListener { view -> onCreateFolderClick(this, view) }
        (binding as FileManagerBinding).selectionLayout.setOnClickListener { view -> onEmptyClick(view) }
        (binding as FileManagerBinding).btnCopyTo.setOnClickListener { view -> onFilterClick(this, view) }
        (binding as FileManagerBinding).btnMoveTo.setOnClickListener { view -> onMoveClick(this, view) }
        (binding as FileManagerBinding).btnOptions.setOnClickListener { view -> onOptionsClick(this, view) }
        (binding as FileManagerBinding).btnDelete.setOnClickListener { view -> onDeleteClick(this, view) }
        (binding as FileManagerBinding).ivClose.setOnClickListener { view -> onCloseClick(this, view) }
        (binding as FileManagerBinding).ivSearch.setOnClickListener { view -> onSearchClick(this, view) }
        (binding as FileManagerBinding).ivMenu.setOnClickListener { view -> onMenuClick(this, view) }
        (binding as FileManagerBinding).ivSort.setOnClickListener { view -> onSortClick(this, view) }
        (binding as FileManagerBinding).loadingOverlay.setOnClickListener { view -> onLoadingOverlayClick(view) }
        (binding as FileManagerBinding).progressOverlay.setOnClickListener { view -> onProgressOverlayClick(view) }
        (binding as FileManagerBinding).selectionLayout.setOnClickListener { view -> onSelectionLayoutClick(this, view) }
        (binding as FileManagerBinding).ivSelectAll.setOnClickListener { view -> onSelectAllClick(this, view) }
    }

    // Deletes the item (and its children) while the scope is active and returns the running count of deleted items
    private fun deleteRecursive(
        item: Any?,
        deletedCount: Int,
        totalCount: Int,
        onProgress: (Int) -> Unit,
        isTopLevel: Boolean = true
    ): Int {
        // When the scope is no longer active, deletion stops and the count reached so far is
        // returned, so a cancelled run reports partial progress.
        if (!coroutineScope.isActive) return deletedCount
        var deleted = deletedCount

        when (item) {
            is File -> {
                if (item.isDirectory) {
                    // If the children cannot be listed, the directory is neither deleted nor
                    // counted, and the count passed in is returned unchanged.
                    val children = item.listFiles() ?: return deletedCount
                    for (child in children) {
                        if (!coroutineScope.isActive) return deletedCount
                        // The running count is threaded through each call so progress keeps rising
                        // across the whole tree, not just within one folder.
                        deleted = deleteRecursive(child, deleted, totalCount, onProgress, false)
                    }
                }

                // A directory is deleted only after the loop above has emptied it, because
                // deleting a non-empty directory fails and leaves it in place.
                if (item.exists() && item.delete()) {
                    // Only the top-level item is removed from the list; nested children were never
                    // list entries.
                    if (isTopLevel) {
                        runOnUiThread { cancelOperation(this) }
                        removeFileFromList(item)
                    }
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

                // As with plain files, the directory itself is deleted last, after all of its
                // children have been handled.
                if (item.exists() && item.delete()) {
                    if (isTopLevel) {
                        runOnUiThread { dismissLoading(this) }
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

    private fun showNameDialog(isRenameMode: Boolean = false) {
        val callback: (String, Dialog, InputDialogBinding) -> Unit = { paletteName, dialog, bindingSaveDialog ->
            onSaveDialogResult(isRenameMode, paletteName, dialog, bindingSaveDialog)
        }

        if (isRenameMode) {
            adapter?.let { adapterItem ->
                val isPrimarySelected =
                    storageTypeName == "PRIMARY_SELECTED"
                val isDirectory: Boolean
                val defaultName: String

                if (isPrimarySelected) {
                    // Rename always acts on the first selected item, so at least one item must be
                    // selected.
                    val file = adapterItem.selectedItems[0].file
                    isDirectory = file?.isDirectory == true
                    defaultName = file?.name ?: ""
                } else {
                    isDirectory = adapterItem.selectedItems[0].file?.isDirectory == true
                    val docUtil = adapterItem.selectedItems[0].documentFile
                    defaultName = docUtil?.getName() ?: ""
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
        paletteName: String,
        dialog: Dialog,
        bindingSaveDialog: InputDialogBinding
    ) {
        if (isRenameMode)
            renameFile(paletteName, bindingSaveDialog, dialog)
        else
            createFolder(paletteName, bindingSaveDialog, dialog)
    }

    private fun renameFile(paletteName: String, bindingSaveDialog: InputDialogBinding, dialog: Dialog) {
        // busy stays set while the rename is being validated and carried out.
        busy = true
        val forbiddenCharacters = charArrayOf('\\', '/', ':', '*', '?', '\"', '<', '>', '|')
        adapter?.let { adapter ->
            if (storageTypeName == "PRIMARY_SELECTED") {
                val currentFile: File? = adapter.selectedItems[0].file
                val isFolder: String = if (currentFile?.isDirectory == true) "directory" else "file"
                // The new name is resolved in the activity's current directory, not inside the
                // selected item.
                var newFile = File(this.currentFile, paletteName)

                // "." and ".." would resolve to the current or parent directory, so they are
                // rejected before any other check.
                if (!paletteName.equals(".") && !paletteName.equals("..")) {
                    // The existence check runs first, so a name that is already taken shows that
                    // error even when the name is also invalid.
                    if(newFile.exists()) {
                        val fileMessage = if(newFile.isDirectory) StringResources.name_taken_by_folder else StringResources.name_taken_by_file
                        bindingSaveDialog.tvError.setText(getString(fileMessage))
                        return
                    }

                    if (!isValidName(paletteName)) {
                        val fileMessage = if(currentFile?.isDirectory == true) StringResources.invalid_folder_name else StringResources.invalid_file_name
                        bindingSaveDialog.tvError.setText(getString(fileMessage))
                        return
                    }else {
                        for (s in forbiddenCharacters) {
                            if (paletteName.contains(s)) {
                                val fileMessage = if(currentFile?.isDirectory == true) StringResources.folder_name_has_forbidden_chars else StringResources.file_name_has_forbidden_chars
                                bindingSaveDialog.tvError.setText(getString(fileMessage))
                                return
                            }
                        }
                    }
                } else {
                    val fileMessage = if(currentFile?.isDirectory == true) StringResources.invalid_folder_name else StringResources.invalid_file_name
                    bindingSaveDialog.tvError.setText(getString(fileMessage))
                    return
                }

                bindingSaveDialog.tvError.text = ""

                // renameTo reports failure by returning false rather than throwing, so the else
                // branch handles a failed rename.
                if (currentFile?.renameTo(newFile) == true) {
                    var message = getString(StringResources.rename_success)
                    showMessage(message, true)

                    if (!searchActive) {
                        val oldIndex = items.indexOfFirst { it.file == currentFile }
                        if (oldIndex != -1) items.removeAt(oldIndex)
                        // The child count comes from listFiles, which is null for a plain file, so
                        // files get 0.
                        items.add(
                            FileManagerModel(newFile, isFolder, newFile.listFiles()?.size ?: 0)
                        )

                        sortFiles(items ,filterKey, selectedFilterOrderName)

                        adapter.clearSelection()
                        adapter.updateItems(items, true)

                    } else {
                        // While searching, the renamed entry stays in the adapter's filtered list
                        // only if its new name still matches the query, ignoring case.
                        if (newFile.name.contains((binding as FileManagerBinding).etSearch.text ?: "", ignoreCase = true)) {
                            adapter.let { adapterItem ->
                                val oldIndex = items.indexOfFirst { it.file == currentFile }
                                if (oldIndex != -1) {
                                    items.removeAt(oldIndex)
                                    val originalIndex = adapterItem.items.indexOfFirst { it.file == currentFile }
                                    if (originalIndex != -1 && adapterItem.items.isNotEmpty()) {
                                        adapterItem.items.removeAt(originalIndex)
                                    }
                                    adapterItem.items.add((FileManagerModel(newFile, isFolder, newFile.listFiles()?.size ?: 0)))

                                    sortFiles(adapterItem.items,filterKey, selectedFilterOrderName)

                                    items.add(
                                        FileManagerModel(newFile, isFolder, newFile.listFiles()?.size ?: 0)
                                    )

                                    sortFiles(items,filterKey, selectedFilterOrderName)
                                }
                            }
                        } else {
                            // The new name no longer matches the query, so the entry is removed
                            // from both lists and added back only to items. It therefore drops out
                            // of the filtered view.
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

                            sortFiles(items,filterKey, selectedFilterOrderName)
                        }
                        refreshList()
                        adapter.clearSelection()
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    adapter.clearSelection()
                    adapter.notifyDataSetChanged()
                    val error = getString(StringResources.rename_failed)
                    showMessage(error, true)
                }
                // The dialog closes whether the rename succeeded or failed. Only validation errors
                // return early and keep it open.
                resetSelectionUi()
                dialog.dismiss()
                busy = false
            } else {
                var currentFile: DocumentFile? = adapter.selectedItems[0].documentFile
                // For DocumentFile storage, a name collision is found by looking the name up in
                // the current document folder.
                val existingFile = currentDocFile?.findFile(paletteName)
                if (existingFile != null) {
                    val fileMessage =
                        if (existingFile.isDirectory()) StringResources.name_taken_by_folder else StringResources.name_taken_by_file
                    bindingSaveDialog.tvError.setText(getString(fileMessage))
                    return
                } else if (!isValidName(paletteName)) {
                    val fileMessage =
                        if (currentFile?.isDirectory() == true) StringResources.invalid_folder_name else StringResources.invalid_file_name
                    bindingSaveDialog.tvError.setText(getString(fileMessage))
                    return
                }

                bindingSaveDialog.tvError.text = ""

                // The document is renamed in place. The entry in items is not replaced here; the
                // list is only re-sorted.
                if (currentFile?.renameTo(paletteName) == true) {
                    val message = getString(StringResources.rename_success)
                    showMessage(message, true)

                    sortFiles(items, filterKey, selectedFilterOrderName)

                    adapter.clearSelection()
                    adapter.updateItems(items, true)
                } else {
                    adapter.clearSelection()
                    adapter.notifyDataSetChanged()
                    val error = getString(StringResources.rename_failed)
                    showMessage(error, true)
                }
                resetSelectionUi()
                dialog.dismiss()
                busy = false
            }
        } ?: run {
            busy = false
            dialog.dismiss()
        }
    }

    private fun createFolder(paletteName: String, bindingSaveDialog: InputDialogBinding, dialog: Dialog) {
        // busy stays set while the folder is being created and the UI updated.
        busy = true
        var error: String
        var hasError = false // Track if an error occurred

        var folder: FileManagerModel? = null

        if (storageTypeName == "PRIMARY_SELECTED") {
            val newFolder = File(currentFile, paletteName)
            // Validity is checked before existence, so an invalid name never reaches the file
            // system.
            if (!isValidName(paletteName)) {
                error = getString(StringResources.invalid_folder_name)
                bindingSaveDialog.tvError.setText(error)
                hasError = true
            } else if (newFolder.exists() && newFolder.isDirectory) {
                error = getString(StringResources.folder_already_exists)
                bindingSaveDialog.tvError.setText(error)
                hasError = true
            } else {
                bindingSaveDialog.tvError.text = ""
                try {
                    // mkdir creates a single level, so the current directory must already exist.
                    if (newFolder.mkdir()) {
                        folder = FileManagerModel(newFolder, "directory")
                    } else {
                        error = getString(StringResources.create_folder_failed)
                        showMessage(error, true)
                    }
                } catch (e: Exception) {
                    error = getString(StringResources.create_folder_error)
                    showMessage(error, true)
                    e.printStackTrace()
                }
            }
        } else {
            var existingFolder: DocumentFile? = currentDocFile?.findFile(paletteName)
            if (!isValidName(paletteName)) {
                error = getString(StringResources.invalid_folder_name)
                bindingSaveDialog.tvError.setText(error)
                hasError = true
            } else if (existingFolder != null && existingFolder.isDirectory()) {
                error = getString(StringResources.folder_already_exists)
                bindingSaveDialog.tvError.setText(error)
                hasError = true
            } else {
                bindingSaveDialog.tvError.text = ""
                try {
                    // createDirectory returns null on failure instead of throwing, so that case is
                    // handled by the else branch.
                    val newFolder: DocumentFile? = currentDocFile?.createDirectory(paletteName)
                    if (newFolder != null) {
                        folder = FileManagerModel(newFolder, "directory")
                    } else {
                        error = getString(StringResources.create_folder_failed)
                        showMessage(error, true)
                    }
                } catch (e: Exception) {
                    error = getString(StringResources.create_folder_error)
                    showMessage(error, true)
                    e.printStackTrace()
                }
            }
        }

        // Update the UI once the folder was created
        if (folder != null) {
            addModel(folder, true)
            error = getString(StringResources.folder_created)
            showMessage(error, true)

            // Show the search icon again if it is hidden
            if ((binding as FileManagerBinding).ivSearch.visibility != View.VISIBLE) {
                adapter?.let { adapterItem ->
                    if (!adapterItem.isSelectionMode && !isCopyMode && !isMoveMode) {
                        (binding as FileManagerBinding).ivSearch.visibility =
                            View.VISIBLE
                    }
                    (binding as FileManagerBinding).ivSort.visibility = View.VISIBLE
                    (binding as FileManagerBinding).btnCreateFolder.visibility = View.GONE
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

    companion object {

        // Handles the result of a screen started from here
        private fun handleActivityResult(
            activity: FileManagerActivity,
            result: ActivityResult
        ) {
            // Extras are acted on only when the result is RESULT_OK, and the list is reset before
            // they are read.
            if (result.resultCode == Activity.RESULT_OK) {
                activity.resetListView()

                result.data?.let { data ->
                    if (data.getBooleanExtra("FINISH_SCREEN", false)) {
                        activity.finish()
                    }

                    if (data.getBooleanExtra("REFRESH_SCREEN", false)) {
                        activity.openSelectedLocation()
                    }
                }
            }
        }

        private fun cancelOperation(activity: FileManagerActivity) {
            activity.statusHelper().incrementCount()
        }

        private fun onOptionsClick(activity: FileManagerActivity, view: View) {
            activity.startTransfer()
        }

        private fun onBackClick(activity: FileManagerActivity, v: View) {
            activity.onBackPressedDispatcher.onBackPressed()
        }

        private fun onUpClick(activity: FileManagerActivity, v: View) {
            activity.updateSelection()
        }

        private fun onCreateFolderClick(activity: FileManagerActivity, v: View) {
            activity.showNameDialog()
        }

        private fun onEmptyClick(v: View) {
        }

        private fun onFilterClick(activity: FileManagerActivity, view: View) {
            // A button's alpha doubles as its enabled state: taps on a dimmed button are ignored.
            if (view.alpha == 1.0f)
                activity.startCopyToVolume()
        }

        private fun onMoveClick(activity: FileManagerActivity, v: View) {
            if (v.alpha == 1.0f)
                activity.startMoveToVolume()
        }

        // Adds the newly processed amount and reports the progress in percent
        private fun updateProgress(processed: Ref.LongRef, totalItems: Long, progressCallback: (Int) -> Unit, deletedItems: Long) {
            // Ref.LongRef lets several callers share one running total. With 40 already processed,
            // 10 more and 200 in total, this reports 25.
            processed.element += deletedItems
            // The percentage is computed in Long before toInt, so a large processed count cannot
            // overflow the multiplication by 100.
            progressCallback.invoke((processed.element * 100 / totalItems).toInt())
        }
    }
}
