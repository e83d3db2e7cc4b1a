package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Tells that the destination lacks free space, then RefreshFileListAction resets the selection views.
 */
internal suspend fun ShowNoSpaceAndRefresh(activity: FileManagerActivity) {
    activity.showToast(activity.getString(R.string.commonStatusMessage), true)
    RefreshFileListAction(activity)
}
