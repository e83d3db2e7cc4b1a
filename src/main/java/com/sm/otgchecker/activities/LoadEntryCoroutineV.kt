package com.sm.otgchecker.activities

import storage.DocumentUtils

/**
 * Same as LoadEntryCoroutine: a null item goes to loadEntry as is.
 */
internal suspend fun LoadEntryCoroutineV(
    activity: FileManagerActivity,
    item: DocumentUtils?
): Any? {
    return activity.loadEntry(item)
}
