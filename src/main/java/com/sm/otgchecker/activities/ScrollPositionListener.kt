/*
 * Waits for a RecyclerView scroll to come to rest, then removes itself. If the shared flag is
 * still set, it clears the flag and hands the holder at the given position to the activity.
 */
package com.sm.otgchecker.activities

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class ScrollPositionListener(
    private val position: Int,
    private val flag: Ref.BooleanRef,
    private val activity: FileManagerActivity
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return
        }

        recyclerView.removeOnScrollListener(this)

        // If that position has no holder, nothing happens, and the listener does not retry because
        // it was already removed.
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) 
            ?: return

        if (flag.element) {
            flag.element = false

            activity.handleViewHolder(viewHolder)
        }
    }
}
