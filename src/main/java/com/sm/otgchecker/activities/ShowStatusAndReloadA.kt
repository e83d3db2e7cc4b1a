package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Shows statusMessage first, then RefreshFileListAction resets the list.
 */
internal suspend fun ShowStatusAndReloadA(activity: FileManagerActivity) {
    activity.showToast(activity.getString(R.string.statusMessage), true)
    RefreshFileListAction(activity)
}
