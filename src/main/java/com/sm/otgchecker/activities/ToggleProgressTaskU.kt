package com.sm.otgchecker.activities

/**
 * Same call as ToggleProgressTask: true is fixed, and enable is passed through.
 */
internal fun ToggleProgressTaskU(activity: FileManagerActivity, enable: Boolean){
    activity.onTransferFinished(true, enable)
}
