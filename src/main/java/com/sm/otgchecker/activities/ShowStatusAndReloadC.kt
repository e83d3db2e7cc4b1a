package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Same order as the A variant, with commonStatusMessage as the status text.
 */
internal suspend fun ShowStatusAndReloadC(activity: FileManagerActivity) {
    activity.showToast(activity.getString(R.string.commonStatusMessage), true)
    RefreshFileListAction(activity)
}
