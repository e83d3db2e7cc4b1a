package com.sm.otgchecker.activities

import androidx.documentfile.provider.DocumentFile

/**
 * Same as LoadEntryCoroutine: a null item goes to awaitUserDecision as is.
 */
internal suspend fun LoadEntryCoroutineV(
    activity: FileManagerActivity,
    item: DocumentFile?
): Any? {
    return activity.awaitUserDecision(item)
}
