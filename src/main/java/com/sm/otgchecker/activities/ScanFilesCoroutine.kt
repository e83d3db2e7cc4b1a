package com.sm.otgchecker.activities

class ScanFilesCoroutine(
    private val activity: FileManagerActivity,
    private val flag: Boolean
) {

    suspend operator fun invoke() {
        // The first argument is always true; only the second comes from the caller.
        activity.onTransferFinished(true, flag)
    }

}
