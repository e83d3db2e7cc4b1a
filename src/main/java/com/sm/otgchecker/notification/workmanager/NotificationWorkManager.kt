/*
 * Runs as a WorkManager Worker that posts one notification and then reports success. The title and
 * message come from string resources, and the tap intent comes from createSplashIntent.
 */
package com.sm.otgchecker.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dialog.createSplashIntent
import app.dialog.showNotification
import com.sm.otgchecker.R
import com.sm.otgchecker.application.BaseApplication

/**
 * Scheduled by MainActivity every 6 hours: posts a reminder notification that opens the app.
 */
class NotificationWorkManager(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // The channel id is the package name with REMINDER appended. The notification id is
        // requested from BaseApplication.instance on every run.
        applicationContext.showNotification(
            "${applicationContext.packageName}REMINDER",
            BaseApplication.instance.generateNotificationId(),
            applicationContext.getString(R.string.notification_title),
            applicationContext.getString(R.string.notification_message),
            applicationContext.createSplashIntent()
        )
        // Success is returned once showNotification returns, so WorkManager does not retry this
        // run.
        return Result.success()
    }
}
