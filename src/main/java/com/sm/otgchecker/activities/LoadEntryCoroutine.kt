package com.sm.otgchecker.activities

import androidx.documentfile.provider.DocumentFile

/**
 * A null item goes to awaitUserDecision as is, and the Any? result is returned unchanged.
 */
internal suspend fun LoadEntryCoroutine(
    activity: FileManagerActivity,
    item: DocumentFile?
): Any? {
    return activity.awaitUserDecision(item)
}
