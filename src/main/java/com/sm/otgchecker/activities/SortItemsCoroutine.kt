/*
 * Sorts the file manager's items under a shared Mutex, so sorts run one at a time, and then
 * refreshes the list on the main thread. USB-selected storage uses the document-file sorter, and
 * any other storage uses the plain file sorter. Both sorters use the chosen filter and order.
 */
package com.sm.otgchecker.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.dialog.sortDocumentFiles
import app.dialog.sortFiles

class SortItemsCoroutine(
    private val lock: Mutex,
    private val activity: FileManagerActivity
) {

    suspend operator fun invoke() {
        lock.withLock {
            try {
                if (activity.storageType == "SELECTED_USB") sortDocumentFiles(
                    activity.items,
                    activity.selectedFilter,
                    activity.selectedFilterOrder
                ) else sortFiles(
                    activity.items,
                    activity.selectedFilter,
                    activity.selectedFilterOrder
                )
                // Views and the adapter are touched only on the main thread, so the refresh
                // switches dispatcher while still holding the lock.
                withContext(Dispatchers.Main) {
                    ClearRecyclerCoroutine(activity).invoke()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    HideProgressCoroutine(activity).invoke()
                }
            }
        }
    }

}
