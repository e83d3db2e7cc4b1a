package com.sm.otgchecker.activities

import resources.StringResources

/**
 * Same steps as ShowStatusAndReloadB: secondaryStatusMessage is shown, then the list reloads.
 */
internal suspend fun ShowStatusAndCloseB( activity: FileManagerActivity){
    activity.showStatus(activity.getString(StringResources.secondaryStatusMessage), true)
    activity.refreshList()
}
