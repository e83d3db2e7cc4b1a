package com.sm.otgchecker.activities

import ui.adapter.FileManagerAdapter
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.sm.otgchecker.datalayers.model.FileManagerModel
import databinding.FileManagerBinding
import handlers.FileTypeHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import listeners.AdCallback
import res.DrawableResources
import res.StringResources
import utils.bytesToUnits
import utils.countEntries
import utils.countFiles
import utils.formatDateOrTime
import utils.formatSize
import utils.hideInstallDialog
import utils.hideKeyboard
import utils.showInstallDialog
import utils.showKeyboard
import utils.showSortPopup
import java.io.File
import kotlin.coroutines.resume

/**
 * Browser screen for primary storage and USB volumes. It handles selection, search, sharing,
 * opening by type, copy and move checks, and reports back to the caller when it closes.
 */
class FileManagerActivity : FileBrowserActivity<FileManagerBinding>(), FileManagerAdapter.FileClickListener,
    AdCallback {
    private var adapter: FileManagerAdapter? = null

    private var searchActive = false

    private var busy = false
    private var isMoving: Boolean = false
    private var sizeJob: Job? = null

    private var detachVolume: Boolean = false

    /**
     * The caller reads FINISH_SCREEN and DETACH_VOLUME. The scope is cancelled before finish() so
     * size and info jobs stop with the screen.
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
    private suspend fun awaitUserDecision(item: Any?): Any? = suspendCancellableCoroutine { continuation ->
        val onResult: (Any?) -> Unit = { result -> continuation.resume(result) }
        // The dialog must be built on the main thread, while the caller may be suspended on an IO
        // dispatcher.
        runOnUiThread { showConflictDialog(item, onResult) }
    }

    private fun shareSelectedFiles() {
        val fileUris = arrayListOf<Uri>()

        // Primary-storage files are plain paths, so they are wrapped as FileProvider content URIs
        // to be readable by other apps. USB items already carry content URIs.
        if (storageTypeName == "PRIMARY_SELECTED") {
            adapter?.getSelectedItems()?.forEach { fileModel ->
                fileModel.file?.let { file ->
                    val uri = FileProvider.getUriForFile(this, "com.sm.otgchecker.provider", file)
                    fileUris.add(uri)
                }
            }
        } else {
            adapter?.getSelectedItems()?.forEach { fileModel ->
                fileModel.documentFile?.let { docFile ->
                    fileUris.add(docFile.uri)
                }
            }
        }
        // An empty selection shows a toast instead of opening an empty chooser.
        if (fileUris.isNotEmpty()) {
            try {
                isMoving = true
                val shareIntent = Intent("android.intent.action.SEND_MULTIPLE").apply {
                    // Without this grant the receiving app cannot read the content URIs.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "*/*"
                    putParcelableArrayListExtra("android.intent.extra.STREAM", fileUris)
                }
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        "Share"
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
                val msg = getString(StringResources.somethingWentWrong)
                showToast(msg, true)
            }
        } else {
            val msg = getString(StringResources.noFileSelected)
            showToast(msg, true)
        }
    }

    /**
     * Recursive total. A directory counts as the sum of everything below it, so deep trees cost
     * one call per level.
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

    private fun resetSelectionUi() {
        binding.cbSelectAll.isChecked = false
        binding.selectionActions.visibility = View.GONE
        binding.primaryStorageActions.visibility = View.GONE
        binding.usbItemActions.visibility = View.GONE

        // While enterSearchMode has left the search layout INVISIBLE, the search and more icons
        // stay hidden.
        if (binding.searchLayout.visibility != View.INVISIBLE) {
            binding.ivMore.visibility = View.VISIBLE
            binding.ivSearch.visibility = View.VISIBLE
        }
        binding.tvSelectedCount.text = getString(StringResources.selectedCount, 0)
        binding.tvSelectedCount.visibility = View.GONE
        binding.tvTitle.visibility = View.VISIBLE
        binding.ivBack.setImageResource(DrawableResources.icBack)
    }


    // Cuts the base name so that name, "...." and extension fit into maxLength.
    private fun shortenFileName(name: String, maxLength: Int): String {
        var fn = name
        if (fn.length > maxLength) {
            val ext = fn.substringAfterLast(".", "")
            val nameWithoutExt = fn.substringBeforeLast(".")
            // Three characters are reserved for the dots. Example: "report_final_version.pdf" with
            // maxLength 12 gives ext "pdf", availableLen 6 and the result "report....pdf". A name
            // without a dot gets an empty ext. If availableLen is 0 or less, the name is returned
            // unchanged.
            val availableLen = maxLength - ext.length - 3
            if (availableLen > 0 && nameWithoutExt.length > availableLen) {
                val prefixLen = availableLen
                val prefix = nameWithoutExt.take(prefixLen)
                fn = "$prefix....$ext"
            }
        }
        return fn
    }

    private fun sumFileSizes(files: List<File>): Long {
        var total = 0L
        for (f in files) {
            val isDir = f.isDirectory
            val sz = if (isDir) {
                // An unreadable directory returns null from listFiles() and is skipped, so it adds
                // nothing to the total.
                val children = f.listFiles() ?: continue
                val childList = children.asList()
                sumFileSizes(childList)
            } else {
                f.length()
            }
            total += sz
        }
        return total
    }

    private fun exitSearchMode() {
        adapter?.updateItems(items, true)
        binding.tvTitle.visibility = View.VISIBLE
        binding.searchLayout.visibility = View.GONE
        binding.edtSearch.text?.clear()
        hideKeyboard(binding.edtSearch)

        if (items.isNotEmpty()) {
            binding.ivSearch.visibility = View.VISIBLE
            binding.ivMore.visibility = View.VISIBLE
        } else {
            binding.emptyView.setEmptyData(getString(StringResources.noFilesFound), "", DrawableResources.icNoData, false)
            binding.emptyContainer.visibility = View.VISIBLE
        }
        binding.infoLayout.visibility = View.VISIBLE
        searchActive = false
    }

    private fun loadSelectedFileInfo() {
        val currentAdapter = adapter ?: return
        // Details are only shown for exactly one selected item.
        if (currentAdapter.getSelectedItems().size != 1) return


        binding.progressBar.visibility = View.VISIBLE

        // The scope is cancelled by finishOperation and finishWithResult. A cancelled scope would
        // silently ignore launch, so a fresh one is made.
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

            if (storageTypeName == "PRIMARY_SELECTED") {
                val file = currentAdapter.getSelectedItems()[0].file
                // If the item no longer exists, the empty defaults are shown.
                if (file != null && file.exists()) {
                    name = file.getName()
                    path = file.absolutePath
                    date = formatDateOrTime(file.lastModified())
                    if (file.isDirectory) {
                        isDir = true
                        val files = file.listFiles()
                        filesCount = countFiles(files)
                        val totalSize = files?.let { sumFileSizes(it.asList()) } ?: 0L
                        size = formatSize(totalSize, bytesToUnits(bytes = totalSize))
                    } else {
                        size = formatSize(file.length(), bytesToUnits(file.length()))
                    }
                }
            } else {
                val documentFile = currentAdapter.getSelectedItems()[0].documentFile
                if (documentFile != null && documentFile.exists()) {
                    name = documentFile.name ?: ""

                    path = documentFile.uri.path?.formatPath() ?: ""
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
            // showResult touches views, so it must run on the main thread.
            withContext(Dispatchers.Main) {
                showResult(name, path, date, size, filesCount, isDir)
            }
        }
    }

    private fun sumSelectedFileSizes(items: List<FileManagerModel>): Long {
        var total = 0L
        for (model in items) {
            // Models without a File, and directories that cannot be listed, add nothing.
            val file = model.file ?: continue
            val sz = if (file.isDirectory) {
                val children = file.listFiles() ?: continue
                sumFileSizes(children.asList())
            } else {
                file.length()
            }
            total += sz
        }
        return total
    }

    private fun enterSearchMode() {
        searchActive = true
        binding.tvTitle.visibility = View.INVISIBLE
        // INVISIBLE rather than GONE is the marker resetSelectionUi reads to keep the toolbar
        // icons hidden.
        binding.searchLayout.visibility = View.INVISIBLE
        hideKeyboard(binding.edtSearch)
        binding.infoLayout.visibility = View.GONE
    }

    private fun showMoreMenu() {
        val ivMore = binding.ivMore
        showSortPopup(
            anchor = ivMore,
            key = filterKey,
            order = selectedFilterOrderName,
            onCallBack = ::filterCallback
        )
    }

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
     * the open storage matches the copy source. sourcePath must then be a File or a DocumentFile
     * respectively, or the cast throws.
     */
    private fun isTargetSelected(result: ArrayList<*>, sourcePath: Any?): Boolean {
        if (storageTypeName == "PRIMARY_SELECTED" && copyFlagKey == "IS_COPY_FROM_PRIMARY") {
            return result.any { model ->
                val srcFile = (model as FileManagerModel).file ?: return@any false
                srcFile.isFileWithin(sourcePath as File)
            }

        } else if (storageTypeName == "SELECTED_USB" && copyFlagKey == "IS_COPY_FROM_USB") {
            return result.any { model ->
                val srcDoc = (model as FileManagerModel).documentFile ?: return@any false
                srcDoc.isPathWithin(sourcePath as DocumentFile)
            }
        }
        return false
    }

    // True when other's path equals this path or lies below it.
    private fun DocumentFile.isPathWithin(other: DocumentFile): Boolean {
        val parentPath = this.uri.path ?: return false
        val childPath = other.uri.path ?: return false
        if (!childPath.startsWith(parentPath)) return false
        // The separator check keeps "/a/bc" from counting as inside "/a/b".
        if (childPath.length > parentPath.length) {
            return childPath[parentPath.length] == File.separatorChar
        }
        return true
    }

    private fun finishOperation() {
        coroutineScope.cancel()
        statusHelper.clear()
        hideInstallDialog()
        // Selection mode is left before the toast so the list is back to normal if the screen
        // stays open.
        adapter?.let { if (it.isSelectionMode) resetListView() }
        val msg = if (isCopyMode) getString(StringResources.copiedSuccessfully) else if (isMoveMode) {
            getString(StringResources.movedSuccessfully)
        } else {
            getString(StringResources.operationCompleted)
        }
        // Only copy and move close the screen with a result. Other operations stay here.
        if (isCopyMode || isMoveMode) finishWithResult()
        busy = false
        showToast(msg, true)
    }

    /**
     * Checks whether any selected item's parent is already the destination folder. Paths are
     * compared as exact strings.
     */
    private fun isAlreadyInTarget(result: ArrayList<*>, sourcePath: Any?): Boolean {
        if (storageTypeName == "PRIMARY_SELECTED" && copyFlagKey == "IS_COPY_FROM_PRIMARY") {
            return result.any { model ->
                val srcFile = (model as FileManagerModel).file ?: return@any false
                val srcParent = srcFile.parentFile?.absolutePath
                srcParent == (sourcePath as File).absolutePath
            }

        } else if (storageTypeName == "SELECTED_USB" && copyFlagKey == "IS_COPY_FROM_USB") {
            return result.any { model ->
                val srcDoc = (model as FileManagerModel).documentFile ?: return@any false
                val srcParent = srcDoc.parentFile?.uri?.path
                srcParent == (sourcePath as DocumentFile).uri.path
            }
        }
        return false
    }


    private fun prepareSearchInput() {
        binding.emptyView.setEmptyData(getString(StringResources.noSearchResults), "", DrawableResources.icNoData, false, false)
        binding.tvTitle.visibility = View.GONE
        binding.edtSearch.requestFocus()
        showKeyboard(binding.edtSearch)
        // The flag stays false until enterSearchMode sets it. Showing the input alone does not
        // count as an active search.
        searchActive = false
        binding.searchLayout.visibility = View.VISIBLE

        binding.ivMore.visibility = View.GONE
        binding.ivSearch.visibility = View.GONE
        binding.infoLayout.visibility = View.GONE
    }

    private fun openFileByType(file: Any?) {
        isMoving = true

        // Checks run in this order and the first match wins, so a file matching several types
        // opens as the earlier one.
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
                // APKs are not installed directly; the user must accept the dialog first.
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
                // Nothing was opened, so the flag set above is cleared again.
                isMoving = false
                val msg = getString(StringResources.cannotOpenFile)
                showToast(msg, true)
            }
        }
    }

    private fun hasEnoughSpace(result: List<Any?>, targetDir: Any?): Boolean {
        // The required size is measured on the copy source. The free space is measured on the open
        // storage, which is the destination.
        val requiredBytes = if (copyFlagKey == "IS_COPY_FROM_PRIMARY") {
            sumSelectedFileSizes(result as List<FileManagerModel>)
        } else {
            sumSelectedDocumentSizes(result as List<FileManagerModel>)
        }

        val freeBytes = if (storageTypeName == "PRIMARY_SELECTED") {
            (targetDir as File).getFreeBytes()
        } else {
            getVolumeFreeBytes()
        }
        // Strict comparison: a copy needing exactly the free space is refused.
        return requiredBytes < freeBytes
    }

    private fun restartSizeCalculation() {
        if (items.isNotEmpty()) {
            binding.progressBar.visibility = View.VISIBLE
            // Any earlier calculation is cancelled so only the latest one updates the totals.
            sizeJob?.cancel()
            val mutex = Mutex()
            // The scope may have been cancelled by an earlier finish, so it is recreated before
            // launching.
            if (!coroutineScope.isActive) {
                coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            }

            sizeJob = coroutineScope.launch {
                mutex.withLock {
                    getTotalSizes()
                }
            }
        }
    }
}
