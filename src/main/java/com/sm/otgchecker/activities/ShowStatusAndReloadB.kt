package com.sm.otgchecker.activities

import resources.StringResources

/**
 * Same order as the A variant, with secondaryStatusMessage as the status text.
 */
internal suspend fun ShowStatusAndReloadB(activity: FileManagerActivity) {
    activity.showStatus(activity.getString(StringResources.secondaryStatusMessage), true)
    activity.refreshList()
}
