package com.sm.otgchecker.activities

import android.view.View
import resources.StringResources

/**
 * Resets the selection display to zero and unchecked before the adapter redraws, so stale counts
 * never show.
 */
internal fun RefreshFileListAction(activity: FileManagerActivity) {
    activity.binding.countText.text = activity.getString(StringResources.countFormat, 0)
    activity.binding.checkBox.isChecked = false
    activity.listAdapter?.notifyDataSetChanged()
    activity.updateHeader()
    // Only when searching: focus moves off the search field before search mode ends and the header
    // reappears.
    if (activity.isSearchActive()) {
        activity.binding.focusView.requestFocus()
        activity.setSearchMode(false)
        activity.binding.headerLayout.visibility = View.VISIBLE
    }
    activity.updateFooter()
    activity.binding.loadingView.visibility = View.GONE
}
