package com.sm.otgchecker.activities

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class AdapterNotifyJob(
    private val activity: FileManagerActivity,
    private val position: Ref.IntRef
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Index is taken from the shared ref when invoked, not when constructed.
        activity.statusHelper.setCount(position.element)
    }
}
