package com.sm.otgchecker.activities

import android.os.Handler
import android.os.Looper
import android.view.View
import app.dialog.ResultCodes
import app.dialog.hideCancelDialog
import app.dialog.hideConflictDialog
import app.dialog.sortDocumentFiles
import app.dialog.sortFiles
import app.listener.AdCallback
import com.sm.otgchecker.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.adapter.FileManagerAdapter

class FileManagerActivity : FileBrowserActivity(), FileManagerAdapter.FileClickListener, AdCallback {

    private var busy = false


    private fun startPasteOperation() {
        // This is cleared only in onTransferFinished.
        busy = true
        binding.pasteOptionsLayout.visibility = View.GONE

        statusHelper.setTitleAndCount(
            getString(if (isCopyMode) R.string.copy_title else R.string.move_title),
            ResultCodes.items.size
        )
        val containerView = binding.rlFileManager
        statusHelper.show(containerView)

        // A cancelled scope starts no new coroutines, so a fresh IO scope is made. SupervisorJob
        // keeps one failed child from cancelling its siblings.
        if (!coroutineScope.isActive) {
            coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        }

        when {
            // Each branch pairs the destination storage (storageTypeName) with the source
            // (copyFlagKey). A null destination returns without launching anything.
            storageTypeName == "PRIMARY_SELECTED" && copyFlagKey == "IS_COPY_FROM_PRIMARY" -> {
                val pasteInPri = navigationTypeLegacy ?: return
                coroutineScope.launch {
                    // The checks run in this order, and the first one that hits shows its status
                    // on the main thread and ends the coroutine before any file is touched.
                    if (ResultCodes.items.containsItem(pasteInPri)) {
                        withContext(Dispatchers.Main) { showStatusAndReloadA() }
                        return@launch
                    }
                    if (ResultCodes.items.matchesFilterList(pasteInPri)) {
                        withContext(Dispatchers.Main) { showStatusAndReloadB() }
                        return@launch
                    }
                    if (!ResultCodes.items.matchesListEntry(pasteInPri)) {
                        withContext(Dispatchers.Main) { showStatusAndReloadC() }
                        return@launch
                    }

                    // The progress callback fires on the IO thread, so the progress view is
                    // updated through runOnUiThread.
                    val ok = ResultCodes.items.copyFilesToDirectory(pasteInPri, { progress ->
                        runOnUiThread { statusHelper.setProgress(progress) }
                    }, loadFileCoroutine()
                    )
                    withContext(Dispatchers.Main) { toggleProgressTask(ok) }
                }
                return
            }

            storageTypeName == "SELECTED_USB" && copyFlagKey == "IS_COPY_FROM_USB" -> {
                val pasteInProUSb = navigationTypeDocument ?: return
                coroutineScope.launch {
                    if (ResultCodes.items.containsItem(pasteInProUSb)) {
                        withContext(Dispatchers.Main) { showStatusAndCloseA() }
                        return@launch
                    }
                    if (ResultCodes.items.matchesFilterList(pasteInProUSb)) {
                        withContext(Dispatchers.Main) { showStatusAndCloseB() }
                        return@launch
                    }
                    if (!ResultCodes.items.matchesListEntry(pasteInProUSb)) {
                        withContext(Dispatchers.Main) { showStatusOnly() }
                        return@launch
                    }

                    val ok = ResultCodes.items.pasteFilesFor(pasteInProUSb, { progress ->
                        runOnUiThread { statusHelper.setProgress(progress) }
                    }, loadEntryCoroutine()
                    )
                    withContext(Dispatchers.Main) { toggleProgressTaskU(ok) }
                }
                return
            }

            // Cross-storage pastes only run the matchesListEntry check. The containsItem and
            // matchesFilterList checks are skipped.
            storageTypeName == "SELECTED_USB" && copyFlagKey == "IS_COPY_FROM_PRIMARY" -> {
                val pasteInProV = navigationTypeDocument ?: return
                coroutineScope.launch {
                    if (!ResultCodes.items.matchesListEntry(pasteInProV)) {
                        withContext(Dispatchers.Main) { showStatusAndReloadV() }
                        return@launch
                    }

                    val ok = ResultCodes.items.copyEntryToDirectory(pasteInProV, { progress ->
                        runOnUiThread { statusHelper.setProgress(progress) }
                    }, loadEntryCoroutineV()
                    )
                    withContext(Dispatchers.Main) { toggleProgressTaskV(ok) }
                }
                return
            }

            storageTypeName == "PRIMARY_SELECTED" && copyFlagKey == "IS_COPY_FROM_USB" -> {
                val pasteInProW = navigationTypeLegacy ?: return
                coroutineScope.launch {
                    if (!ResultCodes.items.matchesListEntry(pasteInProW)) {
                        withContext(Dispatchers.Main) { showStatusAndReloadW() }
                        return@launch
                    }

                    val ok = ResultCodes.items.copyFilesBatch(pasteInProW, { progress ->
                        runOnUiThread { statusHelper.setProgress(progress) }
                    }, loadFileCoroutine()
                    )
                    withContext(Dispatchers.Main) { scanFilesCoroutine(ok) }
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
        statusHelper.reset()
        hideCancelDialog()
        hideConflictDialog()

        // A failed paste skips both the reload and the message, but the flags below are still
        // reset.
        if (pasteSuccessful) {
            if (pasteStartedOk) {
                if (!coroutineScope.isActive) {
                    coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                }
                coroutineScope.launch {
                    // USB listings are sorted as document files; primary storage is sorted as
                    // plain files.
                    if (storageTypeName == "SELECTED_USB") {
                        sortDocumentFiles(dataList, sortedByKey, selectedOrderName)
                    } else {
                        sortFiles(dataList, sortedByKey, selectedOrderName)
                    }
                    // The sort runs on IO, and the adapter is only notified back on the main
                    // thread.
                    withContext(Dispatchers.Main) { notifyAdapterCoroutine() }
                }
            } else {
                val messageResId = if (isCopyMode) R.string.copy_done else R.string.move_done
                showMessage(getString(messageResId), true)
            }
        }

        // These run whatever the outcome, so the next paste can start and the list is reloaded.
        forceRefresh = true
        busy = false
        binding.transferOptionsLayout.visibility = View.GONE

        // Refresh after a short delay when the list is reloaded
        Handler(Looper.getMainLooper()).postDelayed({ updateAfterCopy() }, if (pasteStartedOk) 500L else 0L)
    }


    companion object {

        // Adds the copied bytes and reports the overall percentage
        private fun publishProgress(
            currentSize: Ref.LongRef, totalSize: Long, onProgress: (Int) -> Unit, increment: Long
        ) {
            // The running total lives in a shared Ref.LongRef so that it keeps adding up across
            // calls, one call per copied chunk.
            currentSize.element += increment
            // Multiplying before dividing keeps integer precision: 150 of 400 bytes gives 15000 /
            // 400 = 37. totalSize must be non-zero.
            val percent = (currentSize.element * 100 / totalSize).toInt()
            onProgress(percent)
        }


    }
}
