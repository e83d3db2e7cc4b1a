/*
 * Resets the file list's selection state after an action: the count shows zero, select-all is
 * unchecked, the list is redrawn, any open search is closed and the progress views are hidden.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import android.view.View

internal fun RefreshFileListAction(activity: FileManagerActivity) {
    activity.binding.tvSelectedCount.text = activity.getString(R.string.countFormat, 0)
    activity.binding.cbSelectAll.isChecked = false
    activity.adapter?.notifyDataSetChanged()
    activity.resetSelectionUi()
    // Ending search moves focus to the path view and shows the list options row again.
    if (activity.searchActive) {
        activity.binding.tvPath.requestFocus()
        activity.searchActive = false
        activity.binding.llListOptions.visibility = View.VISIBLE
    }
    activity.dismissProgressPopup()
    activity.binding.progressBar.visibility = View.GONE
}
