package com.sm.otgchecker.activities

/**
 * The first argument is always true here; only the transfer's result varies by caller.
 */
internal fun FinishTransferTask(activity: FileManagerActivity, succeeded: Boolean){
    activity.onTransferFinished(true, succeeded)
}
