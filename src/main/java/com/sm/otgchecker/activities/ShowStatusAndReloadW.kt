package com.sm.otgchecker.activities

import resources.StringResources

/**
 * Same as ShowStatusAndReloadC: commonStatusMessage is shown, then refreshList is awaited.
 */
internal suspend fun ShowStatusAndReloadW( activity: FileManagerActivity){
    activity.showStatus(activity.getString(StringResources.commonStatusMessage), true)
    activity.refreshList()
}
