package com.sm.otgchecker.activities

import ui.adapter.FileManagerAdapter
import com.sm.otgchecker.datalayers.model.FileManagerModel
import interfaces.AdCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class FileManagerActivity : FileBrowserActivity(), FileManagerAdapter.FileClickListener, AdCallback {

    private var skippedCount = 0

    // Copies the given models into destDir. For a target that already exists, onConflictCallback
    // yields the choice ("SKIP_FILE", "RENAME_FILE" or overwrite) and whether it applies to all.
    private suspend fun copyFiles(
        files: List<FileManagerModel>,
        destDir: File,
        onProgress: (Int) -> Unit,
        onConflictCallback: suspend (File) -> Pair<String, Boolean>
    ): Boolean {
        try {
            var conflictChoice = "SKIP_FILE"
            var applyToAll = false
            // Reset on each call so the count covers only this batch.
            skippedCount = 0
            var processedCount = 0

            val totalSize = sumSelectedDocumentSizes(files)

            var processedSize = 0L

            for (fileModel in files) {
                // Models without a documentFile are passed over without counting as processed or
                // skipped.
                val sourceFile = fileModel.documentFile ?: continue
                var destFile = File(destDir, sourceFile.name.orEmpty())

                if (destFile.exists()) {
                    // Once applyToAll is true, the last choice is reused for every later conflict
                    // without calling onConflictCallback again.
                    if (!applyToAll) {
                        val result = onConflictCallback(destFile)
                        conflictChoice = result.first
                        applyToAll = result.second
                    }

                    // Skipped items still advance processedCount but add nothing to processedSize,
                    // so the percentage can finish below 100.
                    if (conflictChoice == "SKIP_FILE") {
                        skippedCount++
                        val itemCount = ++processedCount
                        withContext(Dispatchers.Main) {
                            ItemRangeUpdateJob(this@FileManagerActivity, itemCount)
                        }
                        continue
                    }

                    if (conflictChoice == "RENAME_FILE") {
                        destFile = makeUniqueFile(destFile)
                    }

                    // Overwrite logic is implicit
                }

                if (sourceFile.isDirectory) {
                    // An existing destination directory is copied into rather than replaced, and a
                    // model is added only when mkdirs succeeds.
                    if (!destFile.exists()) {
                        if (destFile.mkdirs()) {
                            addModel(
                                FileManagerModel(
                                    destFile,
                                    "directory", sourceFile.listFiles().size
                                )
                            )
                        }
                    }
                    val success = copyDirectory(sourceFile, destFile, totalSize) { fileProcessedBytes ->
                        processedSize += fileProcessedBytes
                        // Percent of total bytes; for example, 512 of 2048 bytes gives 25.
                        onProgress((processedSize * 100 / totalSize).toInt())
                    }
                    // The first failed copy ends the whole batch, and items copied before it stay
                    // in place.
                    if (!success) return false
                } else {
                    val success = copyDocumentToFile(sourceFile, destFile, true) { fileProcessedBytes ->
                        processedSize += fileProcessedBytes
                        onProgress((processedSize * 100 / totalSize).toInt())
                    }
                    if (!success) return false
                }
                // In move mode the source leaves the list only if it is an emptied directory or a
                // file whose length matches the copy.
                if (isMoveMode() && sourceFile.exists()) {
                    if (sourceFile.isDirectory) {
                        val sourceFiles = sourceFile.listFiles()
                        if (sourceFiles.isEmpty() && sourceFile.canDelete()) {
                            removeFileFromList(sourceFile)
                        }
                    } else if (sourceFile.length() == destFile.length() && sourceFile.canDelete()) {
                        removeFileFromList(sourceFile)
                    }

                }

                val itemCount = ++processedCount
                withContext(Dispatchers.Main) {
                    ItemRangeUpdateJob(this@FileManagerActivity, itemCount)
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }


}
