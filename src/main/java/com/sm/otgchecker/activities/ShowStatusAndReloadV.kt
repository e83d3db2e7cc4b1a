package com.sm.otgchecker.activities

import resources.StringResources

/**
 * Same as ShowStatusAndReloadC: commonStatusMessage is shown, then the list reloads.
 */
internal suspend fun ShowStatusAndReloadV( activity: FileManagerActivity){
    activity.showStatus(activity.getString(StringResources.commonStatusMessage), true)
    activity.refreshList()
}
