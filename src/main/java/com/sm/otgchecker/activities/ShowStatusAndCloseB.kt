package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Same steps as ShowStatusAndReloadB: secondaryStatusMessage is shown, then the list reloads.
 */
internal suspend fun ShowStatusAndCloseB( activity: FileManagerActivity){
    activity.showToast(activity.getString(R.string.secondaryStatusMessage), true)
    RefreshFileListAction(activity)
}
