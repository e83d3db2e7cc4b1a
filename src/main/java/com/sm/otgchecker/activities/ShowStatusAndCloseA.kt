package com.sm.otgchecker.activities

import resources.StringResources

/**
 * Same steps as ShowStatusAndReloadA: statusMessage is shown, then the list reloads.
 */
internal suspend fun ShowStatusAndCloseA( activity: FileManagerActivity){
    activity.showStatus(activity.getString(StringResources.statusMessage), true)
    activity.refreshList()
}
