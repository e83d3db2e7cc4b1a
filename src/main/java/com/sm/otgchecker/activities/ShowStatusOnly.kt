package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Same as ShowStatusAndReloadC: commonStatusMessage is shown, then the list reloads.
 */
internal suspend fun ShowStatusOnly( activity: FileManagerActivity){
    activity.showToast(activity.getString(R.string.commonStatusMessage), true)
    RefreshFileListAction(activity)
}
