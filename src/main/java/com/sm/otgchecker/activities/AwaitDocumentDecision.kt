package com.sm.otgchecker.activities

import androidx.documentfile.provider.DocumentFile

/**
 * Asks what to do with a document that already exists in the destination; a null item goes to
 * awaitUserDecision as is.
 */
internal suspend fun AwaitDocumentDecision(
    activity: FileManagerActivity,
    item: DocumentFile?
): Pair<String, Boolean> {
    return activity.awaitUserDecision(item)
}
