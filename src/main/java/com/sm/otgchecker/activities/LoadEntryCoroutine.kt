package com.sm.otgchecker.activities

import storage.DocumentUtils

/**
 * A null item goes to loadEntry as is, and the Any? result is returned unchanged.
 */
internal suspend fun LoadEntryCoroutine(
    activity: FileManagerActivity,
    item: DocumentUtils?
): Any? {
    return activity.loadEntry(item)
}
