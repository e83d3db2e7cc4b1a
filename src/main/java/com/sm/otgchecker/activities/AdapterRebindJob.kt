package com.sm.otgchecker.activities

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class AdapterRebindJob(
    private val activity: FileManagerActivity,
    private val position: Ref.IntRef
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Uses the ref's current value; callers may update it before running.
        activity.statusHelper.setCount(position.element)
    }
}
