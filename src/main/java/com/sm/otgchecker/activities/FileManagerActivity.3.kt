package com.sm.otgchecker.activities

import D1.FileManagerAdapter
import F1.FileManagerBinding
import H1.AdCallback
import L.a_2
import android.view.View
import com.sm.otgchecker.datalayers.model.FileManagerModel
import j2.K_2
import j2.Z_2
import j2.g_2
import j2.x0_2
import java.io.IOException

class FileManagerActivity :
        FileBrowserActivity(),
        FileManagerAdapter.FileClickListener,
        AdCallback {

        private var skippedCount = 0

        private suspend fun processFiles(
                items: List<FileManagerModel>,
                targetDir: a_2,
                progressUpdater: (Int) -> Unit,
                onConflict: suspend (a_2) -> Pair<String, Boolean>,
        ): Boolean {
                try {
                        // choice and applyToAll carry over between items. Once the user answers
                        // with "apply to all", later conflicts reuse that answer without calling
                        // onConflict again.
                        var choice = "SKIP_FILE"
                        var applyToAll = false
                        // skippedCount is a field and is reset here, so after the call it holds
                        // the skips of this batch only.
                        skippedCount = 0
                        var processedCount = 0
                        val totalBytes = sumSelectedFileSizes(items)
                        var copiedBytes = 0L

                        for (item in items) {
                                // Items without a file are passed over and are not added to
                                // processedCount.
                                val sourceFile = item.file ?: continue
                                // A missing source name is looked up as an empty name.
                                var target = targetDir.e(sourceFile.name ?: "")
                                if (target == null) {
                                        target =
                                                try {
                                                        when {
                                                                sourceFile.isFile ->
                                                                        targetDir.b("*/*", sourceFile.name ?: "New File")
                                                                else -> targetDir.a(sourceFile.name ?: "New Folder")
                                                        }
                                                } catch (e: Exception) {
                                                        // A creation failure ends the whole batch with
                                                        // false. Items already copied stay in place, and
                                                        // later items are not tried.
                                                        return false
                                                }
                                } else if (target.d()) {
                                        // The last answer is reused while "apply to all" is set
                                        if (!applyToAll) {
                                                // onConflict suspends, so the batch waits for the
                                                // answer before touching this item.
                                                val (selected, forAll) = onConflict(target)
                                                choice = selected
                                                applyToAll = forAll
                                        }
                                        // A skip still counts as processed, so the shown count
                                        // reaches the number of items handled.
                                        if (choice == "SKIP_FILE") {
                                                skippedCount++ // count skip
                                                processedCount++
                                                g_2.g(Z_2.c()) { showProcessedCount(processedCount) }
                                                continue
                                        }
                                        // A choice other than "SKIP_FILE" or "RENAME_FILE" copies
                                        // into the existing target. So does a failed rename,
                                        // because target is kept when createRenamedDocument
                                        // returns null.
                                        if (choice == "RENAME_FILE") {
                                                val renamed = createRenamedDocument(target)
                                                if (renamed != null) {
                                                        target = renamed
                                                }
                                        }
                                }

                                val copyTarget = target
                                if (copyTarget != null) {
                                        when {
                                                sourceFile.isDirectory -> {
                                                        if (!copyTarget.k() &&
                                                                        !copyTarget.d()
                                                        ) {
                                                                val dirName = targetDir.g()
                                                                val newDoc =
                                                                        if (dirName != null) targetDir.a(dirName)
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
                                                        // A failed copy returns false at once, so this
                                                        // source is never deleted and later items are left
                                                        // untouched.
                                                        if (!copyEntryToDirectory(
                                                                        sourceFile,
                                                                        copyTarget,
                                                                        totalBytes
                                                                ) { size: Long ->
                                                                        copiedBytes += size
                                                                        // Progress is a whole percentage of the selected
                                                                        // total; 512 of 2048 bytes gives 25. copiedBytes
                                                                        // only grows, so the value never goes down within
                                                                        // one call.
                                                                        progressUpdater((copiedBytes * 100 / totalBytes).toInt())
                                                                }
                                                        )
                                                                return false
                                                }
                                                else ->
                                                        if (!copyFileToDocument(sourceFile, copyTarget, true) { size: Long ->
                                                                        copiedBytes += size
                                                                        // Same percentage as for directories; both share
                                                                        // copiedBytes against one totalBytes.
                                                                        progressUpdater((copiedBytes * 100 / totalBytes).toInt())
                                                                }
                                                        )
                                                                return false
                                        }

                                        // After a successful copy the source is deleted when isSearchActive() holds.
                                        if (isSearchActive() && sourceFile.exists()) {
                                                if (sourceFile.isDirectory) {
                                                        // A directory is only deleted once it is empty.
                                                        val children = sourceFile.listFiles()
                                                        // listFiles() returning null also keeps the
                                                        // directory.
                                                        if (children != null && children.isEmpty()) {
                                                                if (sourceFile.delete()) {
                                                                        removeFileFromList(sourceFile)
                                                                }
                                                        }
                                                } else { // It's a file
                                                        // Compare the size of the original source file with the size of the newly copied
                                                        // document.
                                                        if (sourceFile.length() ==
                                                                        copyTarget.n()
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
                                // Items whose target stayed null are counted here too, even though
                                // nothing was copied.
                                processedCount++
                                g_2.g(Z_2.c()) { showProcessedCount(processedCount) }
                        }
                        return true
                } catch (e: IOException) {
                        // Only IOException is caught here; it ends the batch with false. Other
                        // exceptions leave this method.
                        e.printStackTrace()
                        return false
                }
        }

        private fun updateSelection() {
                with(binding as FileManagerBinding) {
                        // The bar is shown before the work starts and is hidden only from inside
                        // the launched block, after the adapter call. When adapter is null it is
                        // still hidden.
                        progressBar.visibility = View.VISIBLE
                        if (cbSelectAll.isChecked) {
                                if (!K_2.f(
                                                coroutineScope
                                        )
                                ) {
                                        coroutineScope =
                                                K_2.a(
                                                        Z_2.b().s0(
                                                                x0_2.b()
                                                        )
                                                )
                                }
                                // The adapter call runs in coroutineScope. Hiding the bar is
                                // posted through g_2.g on Z_2.c(), the same context
                                // showProcessedCount uses.
                                g_2.d(coroutineScope) {
                                        adapter?.s()
                                        g_2.g(Z_2.c()) {
                                                progressBar.visibility = View.GONE
                                        }
                                }
                        } else {
                                if (!K_2.f(
                                                coroutineScope
                                        )
                                ) {
                                        coroutineScope =
                                                K_2.a(
                                                        Z_2.b().s0(
                                                                x0_2.b()
                                                        )
                                                )
                                }
                                g_2.d(coroutineScope) {
                                        adapter?.r()

                                        g_2.g(Z_2.c()) {
                                                progressBar.visibility = View.GONE
                                        }
                                }
                        }
                }
        }
}
