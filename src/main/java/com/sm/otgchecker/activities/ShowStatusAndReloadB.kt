package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Same order as the A variant, with secondaryStatusMessage as the status text.
 */
internal suspend fun ShowStatusAndReloadB(activity: FileManagerActivity) {
    activity.showToast(activity.getString(R.string.secondaryStatusMessage), true)
    RefreshFileListAction(activity)
}
