package com.sm.otgchecker.activities

import java.io.File

/**
 * Passes awaitUserDecision's result straight back; callers must check and cast it.
 */
internal suspend fun LoadFileCoroutine(activity: FileManagerActivity, file: File): Any? {
    return activity.awaitUserDecision(file)
}

class LoadFileCoroutine(
    private val activity: FileManagerActivity
) {

    suspend operator fun invoke(file: File): Any? {
        // Returns whatever awaitUserDecision gives back, which may be null, uncast.
        return activity.awaitUserDecision(file)
    }

}
