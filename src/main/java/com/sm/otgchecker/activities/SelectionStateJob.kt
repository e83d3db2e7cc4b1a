package com.sm.otgchecker.activities

import android.view.View
import databinding.FileManagerBinding
import kotlinx.coroutines.CoroutineScope
import resources.StringResources

class SelectionStateJob(
    private val activity: FileManagerActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val binding = activity.binding as FileManagerBinding
        val adapter = FileManagerActivity.findAdapter(activity)

        // Total comes from currentFiles without selection mode, else from adapter items.
        if (!FileManagerActivity.isSelectionActive(activity)) {
            // Throws if no adapter is found.
            binding.cbSelectAll.isChecked = adapter!!.selectedItems.size == activity.currentFiles().size
        } else {
            val selectedCount = adapter!!.selectedItems.size
            val totalCount = FileManagerActivity.findAdapter(activity)!!.items.size

            // An empty list with nothing selected counts as fully selected.
            val isFullySelected = selectedCount == totalCount
            binding.cbSelectAll.isChecked = isFullySelected
        }

        FileManagerActivity.updateSelectionUi(activity)
        FileManagerActivity.refreshList(activity)
        FileManagerActivity.refreshSelectionInfo(activity)
        
        // Adapter is looked up again after the refresh calls above.
        val adapter2 = FileManagerActivity.findAdapter(activity)
        if (adapter2 != null) {
            binding.tvSelectedCount.text = activity.getString(StringResources.selectedItemsCount, adapter2.selectedItems.size)
        }
        adapter2?.notifyDataSetChanged()
        
        binding.loadingLayout.visibility = View.GONE
    }
}
