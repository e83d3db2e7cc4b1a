package com.sm.otgchecker.activities

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class ProcessedCountJob(
    private val activity: FileManagerActivity,
    private val count: Ref.IntRef
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The progress popup shows how many of the picked items have been handled so far.
        activity.progressPopup.setCount(count.element)
    }
}
