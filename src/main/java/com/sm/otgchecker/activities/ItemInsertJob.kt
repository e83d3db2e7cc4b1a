package com.sm.otgchecker.activities

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class ItemInsertJob(
    private val activity: FileManagerActivity,
    private val position: Ref.IntRef
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Position is taken from the ref at run time, not at creation.
        activity.statusHelper.setCount(position.element)
    }
}
