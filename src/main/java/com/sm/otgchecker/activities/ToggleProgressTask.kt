package com.sm.otgchecker.activities

/**
 * The first argument is always true here; only enable varies by caller.
 */
internal fun ToggleProgressTask(activity: FileManagerActivity, enable: Boolean){
    activity.onTransferFinished(true, enable)
}
