package com.sm.otgchecker.activities

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class AdapterUpdateJob(
    private val activity: FileManagerActivity,
    private val position: Ref.IntRef
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Ref is dereferenced on each run, so updates before invocation apply.
        activity.statusHelper.setCount(position.element)
    }
}
