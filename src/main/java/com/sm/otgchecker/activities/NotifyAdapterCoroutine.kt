package com.sm.otgchecker.activities

import res.StringResources
import utils.getItemList

class NotifyAdapterCoroutine(
    private val activity: FileManagerActivity
) {

    suspend operator fun invoke() {
        with(activity) {
            val fileManager = activity.adapter
            // With no adapter, the refresh is skipped but the toast check still runs.
            fileManager?.notifyDataSetChanged()
            // Move mode picks the "moved" text; otherwise the "copied" text.
            val msg = getString(
                if (activity.isMoveMode())
                    StringResources.files_moved
                else
                    StringResources.files_copied
            )

            // The toast is only shown when the item count changed
            if (activity.itemCount != getItemList().size) {
                activity.showToast(msg, true)
            }
        }

    }

}
