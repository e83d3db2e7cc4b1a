/*
 * Turns incoming Firebase pushes into local notifications that open SplashActivity.
 * onMessageReceived first fills the channel and notification id fields, then sendNotification
 * reads them. Data-only messages, messages lacking a title or body, and users with REMOVE_ADS_KEY
 * set to true produce no notification.
 */
package com.sm.otgchecker.notification.push.service

import android.content.Intent
import android.content.SharedPreferences
import app.dialog.showNotification
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sm.otgchecker.activities.SplashActivity
import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {
    private var channelId: String?= null
    /**
     * Seconds-based, so messages arriving within the same second get the same id.
     */
    private var notificationId = 0
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Must be set before sendNotification, which reads this field.
        channelId = "${packageName}PUSH"
        // Seconds since the epoch, wrapped into the Int range
        notificationId = try {
            (Date().time / 1000 % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // nextInt(8999) gives 0..8998, so the fallback id lies in 10..9008.
            Random().nextInt(8999) + 10
        }
        sendNotification(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    private fun sendNotification(message: RemoteMessage) {
        // Messages carrying only a data payload stop here.
        if (message.notification == null) return
        val title =
            if (message.notification == null) null else message.notification!!.title
        val body = if (message.notification == null) null else message.notification!!.body
        val intent = Intent(applicationContext, SplashActivity::class.java)
        val sharedPreferences: SharedPreferences = AppPref.getInstance().sharedPreferences
        // A missing key defaults to false, so notifications are shown.
        val isPrimeEnabled = sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (!isPrimeEnabled) {
            // The local copy lets the mutable field smart-cast to non-null in the check below.
            val channelId = channelId
            if (channelId != null && title != null && body != null) showNotification(channelId,
                notificationId, title, body, intent)
        }
    }
}
