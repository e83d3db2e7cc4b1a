/*
 * Refreshes the file list by clearing the RecyclerView's recycled views, handing the activity's
 * items back to the adapter, and then hiding the progress bar.
 */
package com.sm.otgchecker.activities

import android.view.View

class ClearRecyclerCoroutine (
    private val activity: FileManagerActivity
) {

    suspend operator fun invoke() {
        with(activity) {
            val fileManagerAdapter = activity.adapter
            if (fileManagerAdapter != null) {
                binding.rvFiles.recycledViewPool.clear()

                fileManagerAdapter.updateItems(activity.items, true)
            }
            // Runs whether or not an adapter exists, so the progress bar is hidden in both cases.
            binding.progressBar.visibility = View.GONE
        }


    }

}
