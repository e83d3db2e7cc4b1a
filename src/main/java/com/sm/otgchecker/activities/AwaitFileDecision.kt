package com.sm.otgchecker.activities

import java.io.File

/**
 * Asks what to do with a file that already exists in the destination.
 */
internal suspend fun AwaitFileDecision(activity: FileManagerActivity, file: File): Pair<String, Boolean> {
    return activity.awaitUserDecision(file)
}
