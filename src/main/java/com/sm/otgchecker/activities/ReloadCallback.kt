/*
 * Lets dialog code ask the activity to reload its current directory.
 */
package com.sm.otgchecker.activities

class ReloadCallback(
    private val activity: FileManagerActivity
) : () -> Unit {
    override fun invoke() {
        activity.reloadCurrentDirectory()
    }
}
