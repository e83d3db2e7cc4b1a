/*
 * Runs after a delete finishes. It clears the progress popup and the cancel dialog, and it shows a
 * success or failure toast. On success it also leaves selection mode and refreshes either the list
 * or the empty view. Both branches end by clearing the activity's busy flag.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import app.dialog.hideCancelDialog

class ResultHandlingJob(
    private val activity: FileManagerActivity,
    private val progress: Ref.IntRef,
    private val succeeded: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val binding = activity.binding

        activity.progressPopup.reset()

        hideCancelDialog()

        // 100 is full progress
        if (progress.element == 100 && succeeded) {
            // Success needs both the returned flag and a final progress of exactly 100. A run that
            // returned true but stopped at 99 takes the failure branch.
            val message = activity.getString(R.string.operationCompleted)
            activity.showToast(message, true)
            
            activity.dismissProgressPopup()
            
            binding.llSelectionActions.visibility = View.GONE
            // The deleted entries leave the selection, and selection mode ends.
            activity.resetListView()

            // The listing is read after resetListView, so emptiness here reflects the state after
            // the reset.
            val files = activity.items
            
            if (files.isEmpty()) {
                binding.llListContainer.visibility = View.GONE
                binding.llEmptyView.visibility = View.VISIBLE
                binding.llListOptions.visibility = View.GONE
                binding.rvFiles.setEmptyData(
                    activity.getString(R.string.emptyFolder),
                    "",
                    R.drawable.emptyFolder,
                    false
                )
                
                // Search mode is restored whether or not the folder is now empty.
                if (activity.searchActive) {
                    activity.restoreSearchView()
                }
            } else if (activity.searchActive) {
                activity.restoreSearchView()
            }
            
            val adapter = activity.adapter
            adapter?.notifyDataSetChanged()
        } else {
            val message = activity.getString(R.string.operationFailed)
            activity.showToast(message, true)
            
            activity.dismissProgressPopup()
        }

        activity.busy = false
    }
}
