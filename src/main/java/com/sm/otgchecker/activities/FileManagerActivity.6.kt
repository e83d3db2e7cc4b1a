package com.sm.otgchecker.activities

import androidx.documentfile.provider.DocumentFile
import com.sm.otgchecker.datalayers.model.FileManagerModel
import databinding.FileManagerBinding
import interfaces.AdCallback
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.adapter.FileManagerAdapter

class FileManagerActivity : FileBrowserActivity(), FileManagerAdapter.FileClickListener, AdCallback {

    private var skippedCount = 0
    private var adapter: FileManagerAdapter? = null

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
                        // Once the user chooses to remember a choice, later conflicts reuse the
                        // last action without calling onConflict again.
                        if (!remember) {
                            val result = onConflict(existingFile)
                            action = result.first
                            remember = result.second
                        }
                        // Skipped items still advance processedItems, so the item counter keeps
                        // pace with the list.
                        if (action == "SKIP_FILE") {
                            skippedCount++
                            processedItems++
                            withContext(Dispatchers.Main) {
                                ItemChangedJob(this@FileManagerActivity, processedItems)
                            }
                            continue
                        }
                        // Any action other than SKIP_FILE or RENAME_FILE writes over existingFile.
                        // If no unique copy can be made, a rename also falls back to writing over
                        // the existing file.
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
                        // A failed create aborts the whole paste, and items already copied stay in
                        // place.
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
                            // Percent of all selected bytes. For example, 512 of 2048 bytes copied
                            // gives 25.
                            onProgress((copiedBytes * 100 / totalSize).toInt())
                        }
                    } else {
                        copyDocumentToDocument(child, destFile, true) { copied: Long ->
                            copiedBytes += copied
                            onProgress((copiedBytes * 100 / totalSize).toInt())
                        }
                    }
                    // Stops at the first failed copy, before the original is touched, so a move
                    // never deletes a source that was not copied.
                    if (!copyResult) return false
                    // If MOVE, delete only after successful copy
                    if (isMoveMode() && child.exists()) { // delete the original
                        if (child.isDirectory) {
                            val remaining = child.listFiles()
                            // A directory original is removed only when it is left empty after the
                            // copy.
                            if (remaining != null && remaining.isEmpty() && child.delete()) {
                                removeFileFromList(child)
                            }
                        } else {
                            val copiedFile = existingFile
                            // A file original is deleted only when the copy has the same length.
                            if (copiedFile != null && child.length() == copiedFile.length() && child.delete()) {
                                removeFileFromList(child)
                            }
                        }
                    }
                }
                processedItems++
                withContext(Dispatchers.Main) {
                    ItemInsertJob(this@FileManagerActivity, processedItems)
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    private fun reportProgress(
        copied: Ref.LongRef,
        total: Long,
        onProgress: (progress: Int) -> Unit,
        bytes: Long
    ) {
        // The LongRef keeps the running total across calls, so each call adds only the new bytes.
        copied.element += bytes
        onProgress((copied.element * 100 / total).toInt())
    }

    private fun resetListView() {
        adapter?.clearSelection()
        resetSelectionUi()
        (binding as FileManagerBinding).rvFiles.setEmptyData("", "", 0, false)
        adapter?.notifyDataSetChanged()
    }
}
