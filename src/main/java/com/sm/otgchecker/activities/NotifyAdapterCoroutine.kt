/*
 * Refreshes the file list after a copy or move and reports the outcome in a toast whose text
 * follows the activity's move mode.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import app.dialog.ResultCodes

class NotifyAdapterCoroutine(
    private val activity: FileManagerActivity
) {

    suspend operator fun invoke() {
        with(activity) {
            val fileManager = activity.adapter
            fileManager?.notifyDataSetChanged()
            val msg = getString(
                if (activity.moveMode)
                    R.string.files_moved
                else
                    R.string.files_copied
            )

            // The toast is only shown when not every item was skipped
            if (activity.skippedCount != ResultCodes.items.size) {
                // For example, with ResultCodes.items holding 3 entries and skippedCount 3, no
                // toast appears; with skippedCount 1, it does.
                activity.showToast(msg, true)
            }
        }

    }

}
