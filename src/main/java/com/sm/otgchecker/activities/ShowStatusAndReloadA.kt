package com.sm.otgchecker.activities

import resources.StringResources

/**
 * Shows statusMessage first, then suspends until refreshList completes.
 */
internal suspend fun ShowStatusAndReloadA(activity: FileManagerActivity) {
    activity.showStatus(activity.getString(StringResources.statusMessage), true)
    activity.refreshList()
}
