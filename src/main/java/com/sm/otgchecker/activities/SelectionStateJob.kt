/*
 * Refreshes the selection UI. It sets the select-all box by comparing the selected count with the
 * relevant total, then shows the selection panel and resets the toolbar and view visibility.
 * Finally it shows the selected count, redraws the list and hides the progress bar.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import android.view.View
import kotlinx.coroutines.CoroutineScope

class SelectionStateJob(
    private val activity: FileManagerActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val binding = activity.binding
        val adapter = activity.adapter

        // Without a search the total is the whole listing; while searching, the filtered adapter items.
        if (!activity.searchActive) {
            // For example, with 3 of 5 items selected the box is unchecked, and with 5 of 5 it is
            // checked.
            binding.cbSelectAll.isChecked = adapter!!.selectedItems.size == activity.items.size
        } else {
            val selectedCount = adapter!!.selectedItems.size
            val totalCount = adapter.items.size

            val isFullySelected = selectedCount == totalCount
            binding.cbSelectAll.isChecked = isFullySelected
        }

        activity.showSelectionPanel()
        activity.resetToolbarAlpha()
        activity.updateViewVisibility()

        // The count shown is the adapter's selection size, whether or not a search is active.
        binding.tvSelectedCount.text = activity.getString(R.string.selectedItemsCount, adapter.selectedItems.size)
        adapter.notifyDataSetChanged()
        
        binding.progressBar.visibility = View.GONE
    }
}
