package com.sm.otgchecker.activities

import resources.StringResources

/**
 * Unlike the other status helpers, this one never calls refreshList afterwards.
 */
internal suspend fun ShowStatusOnly( activity: FileManagerActivity){
    activity.showStatus(activity.getString(StringResources.commonStatusMessage), true)
}
