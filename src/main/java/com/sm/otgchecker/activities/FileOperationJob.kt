/*
 * Deletes the adapter's selected items through the activity and copies each progress value into
 * the popup on the UI thread. It then passes the last progress value and the success flag to
 * ResultHandlingJob on the main dispatcher.
 */
package com.sm.otgchecker.activities

import ui.adapter.FileManagerAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class FileOperationJob(
    private val activity: FileManagerActivity,
    private val adapter: FileManagerAdapter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Keeps the most recent progress value so ResultHandlingJob can check whether it reached
        // 100.
        val progressRef = Ref.IntRef()
        val selected = adapter.selectedItems

        val result = activity.deleteFilesSuspend(selected) { value ->
            progressRef.element = value
            activity.runOnUiThread {
                activity.progressPopup.setProgress(value)
            }
        }

        withContext(Dispatchers.Main, ResultHandlingJob(activity, progressRef, result))
    }
}
