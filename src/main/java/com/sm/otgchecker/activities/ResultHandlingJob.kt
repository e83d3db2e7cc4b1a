package com.sm.otgchecker.activities

import android.view.View
import databinding.FileManagerBinding
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import resources.DrawableResources
import resources.StringResources
import utils.hideCancelDialog

class ResultHandlingJob(
    private val activity: FileManagerActivity,
    private val position: Ref.IntRef,
    private val succeeded: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val binding = activity.binding as FileManagerBinding

        // Cleared on both the success and the failure path.
        FileManagerActivity.adapterOf(activity).finishLoading()

        hideCancelDialog()

        // 100 is full progress
        if (position.element == 100 && succeeded) {
            val message = activity.getString(StringResources.operationCompleted)
            showToast(activity, message, true)
            
            FileManagerActivity.dismissLoading(activity)
            
            binding.operationLayout.visibility = View.GONE

            val files = activity.currentFiles()
            
            // An emptied folder shows the empty view and hides the list and header.
            if (files.isEmpty()) {
                binding.filesLayout.visibility = View.GONE
                binding.emptyLayout.visibility = View.VISIBLE
                binding.filesHeader.visibility = View.GONE
                binding.emptyView.setEmptyData(
                    activity.getString(StringResources.emptyFolder),
                    "",
                    DrawableResources.emptyFolder,
                    false
                )
                
                if (FileManagerActivity.isSelectionActive(activity)) {
                    FileManagerActivity.showEmptyState(activity)
                }
            } else if (FileManagerActivity.isSelectionActive(activity)) {
                FileManagerActivity.showContent(activity)
            }
            
            val adapter = FileManagerActivity.findAdapter(activity)
            // No adapter means no refresh.
            adapter?.notifyDataSetChanged()
        } else {
            // Also reached when the call returned true but progress stopped below 100.
            val message = activity.getString(StringResources.operationFailed)
            showToast(activity, message, true)
            
            FileManagerActivity.dismissLoading(activity)
        }

        // Loading flag is reset on every path.
        FileManagerActivity.setLoading(activity, false)
    }
}
