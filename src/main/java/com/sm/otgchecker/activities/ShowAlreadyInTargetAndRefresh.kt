package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Tells that the selection is already in this folder, then RefreshFileListAction resets the selection views.
 */
internal suspend fun ShowAlreadyInTargetAndRefresh(activity: FileManagerActivity) {
    activity.showToast(activity.getString(R.string.secondaryStatusMessage), true)
    RefreshFileListAction(activity)
}
