package com.sm.otgchecker.activities

import ui.adapter.FileManagerAdapter
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.sm.otgchecker.datalayers.model.FileManagerModel
import databinding.FileManagerBinding
import dialog.DialogHelper
import interfaces.AdCallback
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import resources.DrawableResources
import app.dialog.ResultCodes
import utils.attachToolbar
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class FileManagerActivity : FileBrowserActivity(), FileManagerAdapter.FileClickListener, AdCallback {

    private var adapter: FileManagerAdapter? = null

    private var skippedCount: Int = 0
    private var isMoving =false


    private var searchActive: Boolean = false
    private var detachVolume: Boolean = false
    private var sizeJob: Job? = null

    private var dialogHelper: DialogHelper? = null

    private var busy: Boolean = false
    private val dullOverlay by lazy { createDullOverlay(this@FileManagerActivity) }



    private var volumeLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleVolumeResult(this, result)
    }


    /**
     * Recursively copies a document tree into target and reports each written chunk through
     * progress. It returns false when a nested copy returns false or an IOException escapes.
     * totalSize is only passed down unchanged.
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

                    // A child whose target could not be created is skipped rather than failing the
                    // whole tree. Unnamed children get "New File" or "New Folder".
                    if (nextTarget != null) {
                        if (!copyDirectoryTree(child, nextTarget, totalSize, progress)) {
                            return false
                        }
                    }
                }

            } else {
                // Copy single file
                copyDocToDocTwo(source, target, false, progress)
            }

            // After a successful copy, delete the source when moving
            if (isMoveMode && source.exists()) {
                // Children are handled before this check, so in move mode a folder is deleted only
                // after all its children are gone. A file is deleted only when its lastModified
                // equals the target's.
                if (source.isDirectory) {
                    val children = source.listFiles()
                    if (children != null && children.isEmpty()) {
                        source.delete()
                    }
                } else if (source.lastModified() == target.lastModified()) {
                    source.delete()
                }
            }

            return true

        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }


    private fun copyFileToFile(
        source: File,
        target: File,
        doCopy: Boolean,
        progress: (Long) -> Unit
    ): Boolean {
        // The same 16 KiB size is used for both buffered streams and the read buffer. The other
        // copy methods read 1024 bytes at a time.
        val bufferSize = 16 * 1024
        // The streams are opened outside the try, so a failure to open them propagates to the
        // caller instead of returning false.
        val bis = BufferedInputStream(FileInputStream(source), bufferSize)
        val bos = BufferedOutputStream(FileOutputStream(target), bufferSize)
        try {
            val buffer = ByteArray(bufferSize)
            var bytesRead: Int
            if (!target.exists()) return false
            if (!source.exists()) return false

            // Every chunk checks that coroutineScope is still active, so a cancel stops the copy
            // between chunks. For example, a 40000-byte file with 16384-byte chunks reports 16384,
            // 16384 and then 7232.
            while ((bis.read(buffer).also { bytesRead = it }) != -1) {
                if (!coroutineScope.isActive) {
                    return false
                }
                bos.write(buffer, 0, bytesRead)
                progress.invoke(bytesRead.toLong())
            }
            // The streams are closed before the model is added, so the target is complete when it
            // is listed. The finally block closes them again, and errors from that second close
            // are only printed.
            bis.close()
            bos.close()

            // With doCopy true, the written file is added to the shown list as a "file" model.
            if (doCopy) {
                val cr = FileManagerModel(target, "file")
                addModel(cr)
            }
        } catch (e: Exception) {
            // Any failure during the copy sets detachVolume.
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

    private fun copyFileToDocument(
        src: File,
        dst: DocumentFile,
        doCopy: Boolean,
        progress: (Long) -> Unit
    ): Boolean {
        // Open input stream from source file
        val inputStream = FileInputStream(src)
        // Open output stream from the target document URI
        val outputStream = contentResolver.openOutputStream(dst.uri) ?: return false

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

            if (doCopy) {
                val cr = FileManagerModel(dst, "file")
                addModel(cr)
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
     * starts with currentPath, the item is missing, or it has no parent. Returns false after the
     * parent has been loaded.
     */
    private fun goUpOneLevel(): Boolean {
        // Primary storage navigates java.io.File paths. Any other storage navigates DocumentFile
        // URIs.
        if (storageTypeName == "PRIMARY_SELECTED") {
            var parent: File?
            val currentFile = currentFile
            if (currentFile == null || currentFile.absolutePath.startsWith(
                    currentPath,
                    true
                )
            ) {
                return true
            }
            val path = File(currentFile.absolutePath)
            parent = path.parentFile
            if (!path.exists() || parent == null) {
                return true
            }
            setCurrentFileValue(parent)
            reloadFiles(this.currentFile ?: return false)
            return false
        }
        val currentDoc = currentDocFile ?: return true
        // The URI prefix check ignores case, like the path check above.
        if (currentDoc.uri.toString().startsWith(currentPath, true)) {
            return true
        }
        val parentFile = currentDoc.parentFile
        if (!currentDoc.exists() || parentFile == null) {
            return true
        }
        setCurrentDocFileValue(parentFile)
        reloadFiles(currentDocFile ?: return false)
        return false
    }

    @Suppress("SameParameterValue")
    private fun copyDocumentToFile(
        src: DocumentFile,
        dst: File,
        doCopy: Boolean,
        progress: (Long) -> Unit
    ): Boolean {
        val inputStream: InputStream? = contentResolver.openInputStream(src.uri)
        val outputStream: OutputStream = FileOutputStream(dst)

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
                val cr = FileManagerModel(dst, "file")
                addModel(cr)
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
     * Filter and order changes are saved to preferences before restartSizeCalculation runs, so the
     * saved choice matches what is applied.
     */
    private fun handleFilterAction(action: String) {
        when (action) {
            "SIZE_WISE_FILTER",
            "NAME_WISE_FILTER",
            "TIME_WISE_FILTER" -> {
                filterKey = action
                saveStringPref("SELECTED_FILTER", filterKey)
                restartSizeCalculation()
            }

            "NEW_CLICK" -> {
                updateSelectionUi()
            }

            "EDIT_CLICK" -> {
                // Selection mode is not entered when there are no items.
                if (items.isEmpty()) return
                adapter?.startSelection()
                updateSelectionUi(false)
            }

            "FORWARD_ORDER",
            "REVERSE_ORDER" -> {
                selectedFilterOrder = action
                // This stores selectedFilterOrderName, not the action string itself.
                saveStringPref("SELECTED_FILTER_ORDER", selectedFilterOrderName)
                restartSizeCalculation()
            }

        }
    }

    private fun copyDocToDocTwo(
        src: DocumentFile,
        dst: DocumentFile,
        doCopy: Boolean,
        progress: (Long) -> Unit
    ): Boolean {
        // Both documents must already exist. The destination is overwritten through its URI.
        if (!src.exists() || !dst.exists()) {
            return false
        }
        val inputStream: InputStream? = contentResolver.openInputStream(src.uri)
        val outputStream: OutputStream? = contentResolver.openOutputStream(dst.uri)

        try {
            // A null stream returns false, and the finally block still closes whichever stream did
            // open.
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
                val cr = FileManagerModel(dst, "file")
                addModel(cr)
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


    private fun updateViewVisibility() {
        val currentAdapter = adapter ?: return
        when {
            // Share is hidden as soon as any folder is selected.
            currentAdapter.selectedFolderCount>0 -> (binding as FileManagerBinding).shareAction.visibility = View.GONE
            else -> (binding as FileManagerBinding).shareAction.visibility = View.VISIBLE
        }

        // Rename and details are offered only for exactly one selected item.
        if (currentAdapter.selectedItems.size == 1) {
            (binding as FileManagerBinding).renameAction.visibility = View.VISIBLE
            (binding as FileManagerBinding).detailsAction.visibility = View.VISIBLE
        } else {
            (binding as FileManagerBinding).renameAction.visibility = View.GONE
            (binding as FileManagerBinding).detailsAction.visibility = View.GONE
        }
    }

    private fun startCopyToVolume() {
        val currentAdapter = adapter ?: return

        // The selection reaches VolumeActivity through the shared ResultCodes.selection list, not
        // through the intent. It is cleared first so an earlier pick does not carry over. The
        // result goes to handleVolumeResult.
        ResultCodes.selection.clear()
        ResultCodes.selection.addAll(currentAdapter.selectedItems)

        val intent = Intent(this, VolumeActivity::class.java).apply {
            putExtra("COPY_VOLUME_USB_UID", usbUid)
            putExtra("IS_COME_FOR_COPY", true)

            // COPY_FROM tells VolumeActivity whether the source is primary storage or USB.
            if (storageTypeName == "PRIMARY_SELECTED") {
                putExtra("COPY_FROM", "IS_COPY_FROM_PRIMARY")
            } else {
                putExtra("COPY_FROM", "IS_COPY_FROM_USB")
            }
        }
        volumeLauncher.launch(intent)
    }

    private fun startMoveToVolume() {
        val currentAdapter = adapter ?: return

        ResultCodes.selection.clear()
        ResultCodes.selection.addAll(currentAdapter.selectedItems)

        val intent = Intent(this, VolumeActivity::class.java).apply {
            putExtra("IS_COME_FOR_MOVE", true)
            putExtra("COPY_VOLUME_USB_UID", usbUid)

            if (storageTypeName == "PRIMARY_SELECTED") {
                putExtra("COPY_FROM", "IS_COPY_FROM_PRIMARY")
            } else {
                putExtra("COPY_FROM", "IS_COPY_FROM_USB")
            }
        }
        volumeLauncher.launch(intent)
    }


    private fun setupToolbar() {
        attachToolbar(this, (binding as FileManagerBinding).toolbarLayout.toolbar)
    }

    companion object {

        private fun resetRippleBackground(
            bg: Drawable,
            holder: RecyclerView.ViewHolder,
            activity: FileManagerActivity
        ) {
            // bg must be a RippleDrawable, otherwise the cast throws ClassCastException. An empty
            // state array clears pressed and selected states before the plain item background
            // replaces the ripple.
            val ripple = bg as RippleDrawable
            ripple.setState(intArrayOf()) // clears stuck selected state

            val normal = ContextCompat.getDrawable(
                activity,
                DrawableResources.itemBackground
            )
            holder.itemView.background = normal
        }

    }

}
