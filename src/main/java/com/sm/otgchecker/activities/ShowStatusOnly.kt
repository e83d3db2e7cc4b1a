package com.sm.otgchecker.activities

import com.sm.otgchecker.R

/**
 * Unlike the other status helpers, this one never calls RefreshFileListAction afterwards.
 */
internal suspend fun ShowStatusOnly( activity: FileManagerActivity){
    activity.showToast(activity.getString(R.string.commonStatusMessage), true)
}
