package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Same steps as ShowStatusAndReloadA: statusMessage is shown, then the list reloads.
 */
internal suspend fun ShowStatusAndCloseA( activity: FileManagerActivity){
    activity.showToast(activity.getString(R.string.statusMessage), true)
    RefreshFileListAction(activity)
}
