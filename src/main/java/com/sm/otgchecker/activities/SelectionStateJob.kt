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

        // Total comes from currentFiles without selection mode, else from adapter items.
        if (!activity.searchActive) {
            // Throws if no adapter is found.
            binding.cbSelectAll.isChecked = adapter!!.selectedItems.size == activity.items.size
        } else {
            val selectedCount = adapter!!.selectedItems.size
            val totalCount = activity.adapter!!.items.size

            // An empty list with nothing selected counts as fully selected.
            val isFullySelected = selectedCount == totalCount
            binding.cbSelectAll.isChecked = isFullySelected
        }

        activity.showProgressPanel()
        activity.resetToolbarAlpha()
        activity.updateViewVisibility()
        
        // Adapter is looked up again after the refresh calls above.
        val adapter2 = activity.adapter
        if (adapter2 != null) {
            binding.tvSelectedCount.text = activity.getString(R.string.selectedItemsCount, adapter2.selectedItems.size)
        }
        adapter2?.notifyDataSetChanged()
        
        binding.progressBar.visibility = View.GONE
    }
}
