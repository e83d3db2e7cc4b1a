/*
 * Hides the file manager's progress bar; SortItemsCoroutine calls it on the main thread when
 * sorting fails.
 */
package com.sm.otgchecker.activities

import android.view.View

class HideProgressCoroutine(
    private val activity : FileManagerActivity
) {

    suspend operator fun invoke() {
        activity.binding.progressBar.visibility = View.GONE
    }

}
