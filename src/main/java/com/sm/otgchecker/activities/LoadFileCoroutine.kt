package com.sm.otgchecker.activities

import java.io.File

/**
 * Passes loadFile's nullable, untyped result straight back; callers must check and cast it.
 */
internal suspend fun LoadFileCoroutine(activity: FileManagerActivity, file: File): Any? {
    return activity.loadFile(file)
}
