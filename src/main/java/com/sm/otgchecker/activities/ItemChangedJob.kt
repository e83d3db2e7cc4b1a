package com.sm.otgchecker.activities

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class ItemChangedJob(
    private val activity: FileManagerActivity,
    private val position: Ref.IntRef
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the IntRef lazily; the value at run time is notified.
        activity.statusHelper.setCount(position.element)
    }
}
