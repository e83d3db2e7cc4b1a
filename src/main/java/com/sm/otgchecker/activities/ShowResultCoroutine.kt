package com.sm.otgchecker.activities

import android.view.View
import kotlin.jvm.internal.Ref
import app.dialog.showFileInfoDialog

class ShowResultCoroutine(
    private val activity: FileManagerActivity,
    private val first: Ref.ObjectRef<*>,
    private val second: Ref.ObjectRef<*>,
    private val third: Ref.ObjectRef<*>,
    private val fourth: Ref.ObjectRef<*>,
    private val fifth: Ref.ObjectRef<*>,
    private val flag: Ref.BooleanRef
) {


    suspend operator fun invoke() {
        with(activity) {
            // The progress layout is hidden before the dialog opens.
            binding.progressBar.visibility = View.GONE
            // Unchecked casts: the first, second, third and fifth refs must hold Strings and the
            // fourth a Pair, or this throws.
            showFileInfoDialog(
                first.element as String,
                second.element as String,
                third.element as String,
                fourth.element as Pair<Int, Int>,
                fifth.element as String,
                flag.element
            )
        }
    }

}
