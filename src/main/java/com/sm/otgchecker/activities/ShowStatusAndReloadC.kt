package com.sm.otgchecker.activities

import resources.StringResources

/**
 * Same order as the A variant, with commonStatusMessage as the status text.
 */
internal suspend fun ShowStatusAndReloadC(activity: FileManagerActivity) {
    activity.showStatus(activity.getString(StringResources.commonStatusMessage), true)
    activity.refreshList()
}
