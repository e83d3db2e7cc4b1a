/*
 * Builds the arguments for a name-conflict dialog from one item and shows it over the activity's
 * file manager layout and dimming view. The callback given to this runnable receives the dialog's
 * result, and a ReloadCallback bound to the same activity is passed along with it.
 */
package com.sm.otgchecker.activities

import android.app.Dialog
import androidx.documentfile.provider.DocumentFile
import com.sm.otgchecker.databinding.ConflictDialogBinding
import app.dialog.showConflictDialog
import java.io.File

class ConflictDialogRunnable(
    private val item: Any?,
    private val activity: FileManagerActivity,
    private val callback: (Pair<String, Boolean>, Dialog, ConflictDialogBinding) -> Unit
) : Runnable {
    override fun run() {
        // A DocumentFile can report a null name, so that case becomes an empty string, as does any
        // item of another kind.
        val name = when (item) {
            is File -> item.name
            is DocumentFile -> item.name ?: ""
            else -> ""
        }

        // Anything that is not a File or DocumentFile is treated as a file.
        val type = when {
            // isFile is false for anything that is not a regular file, including a path that does
            // not exist, so those cases are labelled directory.
            item is File -> if (item.isFile) "file" else "directory"
            item is DocumentFile -> if (item.isFile) "file" else "directory"
            else -> "file"
        }

        // The pair holds the type first, then the name passed through the activity's
        // shortenFileName with a limit of 20.
        val actionPair = Pair(type, activity.shortenFileName(name, 20))

        val binding = activity.binding

        val contentLayout = binding.rlFileManager
        val dullView = binding.vwDullView

        showConflictDialog(
            activity,
            actionPair,
            contentLayout,
            dullView,
            callback,
            ReloadCallback(activity)
        )
    }
}
