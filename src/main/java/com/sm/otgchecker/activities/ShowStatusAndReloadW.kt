package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Same as ShowStatusAndReloadC: commonStatusMessage is shown, then RefreshFileListAction resets the list.
 */
internal suspend fun ShowStatusAndReloadW( activity: FileManagerActivity){
    activity.showToast(activity.getString(R.string.commonStatusMessage), true)
    RefreshFileListAction(activity)
}
