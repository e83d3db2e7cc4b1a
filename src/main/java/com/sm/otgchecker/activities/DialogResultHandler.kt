/*
 * Resumes a suspended coroutine with the conflict dialog's result.
 */
package com.sm.otgchecker.activities

import android.app.Dialog
import com.sm.otgchecker.databinding.ConflictDialogBinding
import kotlinx.coroutines.CancellableContinuation
import kotlin.Result

class DialogResultHandler(
    private val continuation: CancellableContinuation<Pair<String, Boolean>>
) : (Pair<String, Boolean>, Dialog, ConflictDialogBinding) -> Unit {
    override fun invoke(actionPair: Pair<String, Boolean>, dialog: Dialog, binding: ConflictDialogBinding) {
        // The dialog is dismissed first, then the waiting continuation resumes with the chosen
        // action pair, which is the value the suspended caller gets.
        dialog.dismiss()
        
        continuation.resumeWith(Result.success(actionPair))
    }
}
