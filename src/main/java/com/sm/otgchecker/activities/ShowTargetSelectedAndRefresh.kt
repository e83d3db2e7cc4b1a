package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Tells that the destination lies inside the selection, then RefreshFileListAction resets the selection views.
 */
internal suspend fun ShowTargetSelectedAndRefresh(activity: FileManagerActivity) {
    activity.showToast(activity.getString(R.string.statusMessage), true)
    RefreshFileListAction(activity)
}
