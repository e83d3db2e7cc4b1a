package com.sm.otgchecker.activities

import android.app.Dialog
import databinding.ConflictDialogBinding
import databinding.FileManagerBinding
import utils.showConflictDialog
import java.io.File

class FileActionRunnable(
    private val item: Any?,
    private val activity: FileManagerActivity,
    private val callback: (Pair<String, String>, Dialog, ConflictDialogBinding) -> Unit
) : Runnable {
    override fun run() {
        // A null item, an unknown type or a null name yields an empty string.
        val name = when (item) {
            is File -> item.name
            is L.a_2 -> item.g() ?: ""
            else -> ""
        }

        // Anything that is not a File or L.a_2 is treated as a file.
        val type = when {
            item is File -> if (item.isFile) "file" else "directory"
            item is L.a_2 -> if (item.l()) "file" else "directory"
            else -> "file"
        }

        // Name is shortened with a limit of 20 before going to the dialog.
        val actionPair = Pair(type, FileManagerActivity.truncateName(activity, name, 20))

        val binding = activity.binding as FileManagerBinding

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
