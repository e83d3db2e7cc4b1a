package com.sm.otgchecker.activities

import android.view.View
import kotlin.jvm.internal.Ref
import app.dialog.showFileInfoDialog

class ShowResultCoroutine(
    private val activity: FileManagerActivity,
    private val name: Ref.ObjectRef<*>,
    private val path: Ref.ObjectRef<*>,
    private val date: Ref.ObjectRef<*>,
    private val fileCounts: Ref.ObjectRef<*>,
    private val size: Ref.ObjectRef<*>,
    private val isDirectory: Ref.BooleanRef
) {


    suspend operator fun invoke() {
        with(activity) {
            // The progress layout is hidden before the dialog opens.
            binding.progressBar.visibility = View.GONE
            // Unchecked casts: the name, path, date and size refs must hold Strings and the
            // fileCounts a Pair, or this throws.
            showFileInfoDialog(
                name.element as String,
                path.element as String,
                date.element as String,
                fileCounts.element as Pair<Int, Int>,
                size.element as String,
                isDirectory.element
            )
        }
    }

}
